package app.collections;

import y.graph.Node;

/**
 * Queue of graph nodes ordered by objects given with them: the node that comes out first is the
 * one with the smallest object.
 */
public interface ObjectNodeQueue {

	/** Inserts the node with the given object. */
	void put(Node node, Object value);

	/** Changes the object of a queued node, moving it up or down. */
	void update(Node node, Object value);

	/** Changes the object of a queued node to a larger one. */
	void setKey(Node node, Object value);

	/** Changes the object of a queued node to a smaller one. */
	void increaseKey(Node node, Object value);

	/** Removes and returns the node with the smallest object. */
	Node poll();

	/** Returns the node with the smallest object. */
	Node peek();

	int size();

	/** Removes the node from the queue. */
	void remove(Node node);

	void clear();

	boolean contains(Node node);

	boolean isEmpty();

	/** Returns the smallest object. */
	Object peekValue();

	/** Returns the object of a queued node. */
	Object get(Node node);
}
