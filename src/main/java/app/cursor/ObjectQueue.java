package app.cursor;

import java.util.LinkedList;

/**
 * A first-in first-out queue of objects, such as the work list of a breadth-first search. It
 * takes null too, which searches use to separate their layers.
 */
public class ObjectQueue {

    private final LinkedList elements;

    public ObjectQueue() {
        elements = new LinkedList();
    }

    /** Creates a queue with room for the given number of elements; it grows when needed. */
    public ObjectQueue(int capacity) {
        elements = new LinkedList();
    }

    /** Puts the element at the end. */
    public void add(Object o) {
        elements.addLast(o);
    }

    /** Same as {@link #add(Object)}. */
    public void append(Object o) {
        elements.addLast(o);
    }

    /** Removes and returns the first element. */
    public Object removeFirst() {
        return elements.removeFirst();
    }

    /** Returns the first element without removing it. */
    public Object peek() {
        return elements.getFirst();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public int size() {
        return elements.size();
    }

    /** Same as {@link #size()}: the number of elements still queued. */
    public int remaining() {
        return elements.size();
    }

    public void clear() {
        elements.clear();
    }
}
