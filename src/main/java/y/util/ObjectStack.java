package y.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

import y.graph.Node;

/**
 * A last-in first-out stack of objects, backed by an array that grows when needed.
 */
public class ObjectStack {

    private final ArrayList elements;

    public ObjectStack() {
        elements = new ArrayList();
    }

    /** Creates a stack with room for the given number of elements. */
    public ObjectStack(int capacity) {
        elements = new ArrayList(Math.max(capacity, 1));
    }

    /** Puts the element on top. */
    public void push(Object o) {
        elements.add(o);
    }

    /** Removes and returns the top element. */
    public Object pop() {
        if (elements.isEmpty()) {
            throw new EmptyStackException();
        }
        return elements.remove(elements.size() - 1);
    }

    /** Removes and returns the top element, which must be a node. */
    public Node popNode() {
        return (Node) pop();
    }

    /** Returns the top element without removing it. */
    public Object peek() {
        if (elements.isEmpty()) {
            throw new EmptyStackException();
        }
        return elements.get(elements.size() - 1);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public int size() {
        return elements.size();
    }

    public void clear() {
        elements.clear();
    }
}
