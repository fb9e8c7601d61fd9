package app.collections;

import y.graph.Node;

/**
 * A queue of graph nodes keyed by double values. getValue reads back a node's stored value.
 */
public interface WeightedNodeQueue
{
	boolean isEmpty();

	boolean contains( Node n );

	void put( Node n, double d );

	Node poll();

	Node peek();

	void update( Node n, double d );

	void clear();

	double getValue( Node n );

	void reset();

	/** Raises the priority value of a queued node. */
	void increaseKey( Node n, double d );

	/** Sets the priority value of a queued node. */
	void setPriority( Node n, double d );

	/** Removes the node from the queue. */
	void remove( Node n );

	/** Returns the smallest priority value. */
	double minPriority();

	int size();
}
