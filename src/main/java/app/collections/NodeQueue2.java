/*
 * A queue of graph nodes, each stored together with an associated object value.
 */
package app.collections;

import y.graph.Node;

public interface NodeQueue2
{
	void put( Node n, Object o );

	void update( Node n, Object o );

	Node peek();

	Node poll();

	void clear();

	boolean contains( Node n );

	Object get( Node n );

	boolean isEmpty();

	int size();
}
