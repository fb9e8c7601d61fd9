package graph.cursor;

/**
 * An algorithm that works on an {@link EmbeddedGraph} and first gives each of its edges a reverse
 * edge.
 */
public interface GraphAlgorithm {

	/**
	 * Gives every edge of the embedded graph a reverse edge.
	 */
	void createReversedEdges(EmbeddedGraph graph);
}
