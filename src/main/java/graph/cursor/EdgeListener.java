package graph.cursor;

import y.graph.Edge;

/**
 * Listens to changes of the edges of an {@link EmbeddedGraph}.
 */
public interface EdgeListener {

	/**
	 * The edge was replaced by the given edges, which take over its role.
	 */
	void updateEdgeFlags(Edge edge, Edge[] changed);

	/**
	 * The edge is about to be inserted into the embedding; faces holds the face it will split.
	 */
	void beforeEdgeChange(Edge edge, Bend[] faces, Bend[] newFaces);

	/**
	 * The edges of the path were replaced by the new edge.
	 */
	void reverseEdge(Edge[] path, Edge newEdge);

	/**
	 * The edge was inserted into the embedding; faces holds the face it split and newFaces the two
	 * faces it was split into.
	 */
	void afterEdgeChange(Edge edge, Bend[] faces, Bend[] newFaces);
}
