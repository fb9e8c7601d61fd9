package y.graph;

/**
 * What an algorithm notes at a node: the edges registered there, such as the tree edges of a
 * depth-first search that leave the node, in the order they were registered.
 */
public class NodeRecord {

	private final EdgeList edges = new EdgeList();

	/** Registers the edge at the node. */
	public void register(Edge e) {
		edges.add(e);
	}
}
