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
}
