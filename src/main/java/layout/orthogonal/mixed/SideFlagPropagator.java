package layout.orthogonal.mixed;

import graph.cursor.Bend;
import graph.cursor.EdgeListener;
import graph.cursor.EmbeddedGraph;
import y.graph.Edge;
import y.graph.EdgeSet;

/**
 * Keeps the flags of the edges of an embedding (top side, bottom side, fixed shape, bend weight)
 * when an edge is replaced: the new edges take the flags of the edge they replace.
 */
class SideFlagPropagator implements EdgeListener {

	private final EdgeSet[] flags;

	SideFlagPropagator(EmbeddedGraph graph, EdgeSet top, EdgeSet bottom, EdgeSet fixed, EdgeSet weights) {
		flags = new EdgeSet[]{top, bottom, fixed, weights};
	}

	public void updateEdgeFlags(Edge edge, Edge[] changed) {
		for (int i = 0; i < changed.length; i++) {
			copy(edge, changed[i]);
		}
	}

	public void reverseEdge(Edge[] path, Edge newEdge) {
		if (path.length > 0) {
			copy(path[0], newEdge);
		}
	}

	/** Faces change no edge's flags. */
	public void beforeEdgeChange(Edge edge, Bend[] faces, Bend[] newFaces) {
	}

	/** Faces change no edge's flags. */
	public void afterEdgeChange(Edge edge, Bend[] faces, Bend[] newFaces) {
	}

	private void copy(Edge from, Edge to) {
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] != null) {
				flags[i].set(to, flags[i].get(from));
			}
		}
	}
}
