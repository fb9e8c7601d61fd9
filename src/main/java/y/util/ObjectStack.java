package y.util;

import java.util.ArrayList;

import y.graph.Node;

/**
 * A last-in first-out stack of objects, such as the work stack of a depth-first search.
 */
public class ObjectStack {

    private final ArrayList elements;

    /** Creates a stack with room for the given number of elements; it grows when needed. */
    public ObjectStack(int capacity) {
        elements = new ArrayList(Math.max(capacity, 1));
    }

    public void push(Object o) {
        elements.add(o);
    }

    /** Removes and returns the top element. */
    public Object pop() {
        return elements.remove(elements.size() - 1);
    }

    /** Same as {@link #pop()}, for stacks of nodes. */
    public Node popNode() {
        return (Node) pop();
    }

    /** Returns the top element without removing it. */
    public Object peek() {
        return elements.get(elements.size() - 1);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }
}
