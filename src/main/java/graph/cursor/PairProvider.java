/*
 * Extends node iteration with writing an edge pair into an array.
 */
package graph.cursor;

import y.graph.Edge;
import y.graph.NodeIterator;

public interface PairProvider extends NodeIterator
{
	void fillPair(Edge[] elements);
}
