package y.graph;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends NodeIterator {

	/** Returns the node the cursor points to. */
	Node node();

}
