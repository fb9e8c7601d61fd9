package graph.algorithms;

import y.graph.Graph;
import y.graph.NodeCursor;

/**
 * Implementations decide which nodes of the graph the cursor yields and in what order.
 */
public interface NodeIteratorSource {
	/**
	 * Returns a cursor over nodes of the given graph.
	 */
	public NodeCursor nodeIterator(Graph universe);
}
