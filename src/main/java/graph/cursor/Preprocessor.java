package graph.cursor;

import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.Graph;

/**
 * Prepares the graph of an {@link EmbeddedGraph} for embedding: {@link #execute()} hides its
 * self-loops, which no st-ordering can direct, and {@link #finish()} puts them back into the
 * embedding, each with its reverse, as a face of its own at its node.
 */
public class Preprocessor {

	private final EmbeddedGraph graph;

	private final EdgeList loops = new EdgeList();

	public Preprocessor(EmbeddedGraph graph) {
		this.graph = graph;
	}

	public void execute() {
		Graph g = graph.getGraph();
		Edge[] edges = g.getEdgeArray();
		for (int i = 0; i < edges.length; i++) {
			Edge e = edges[i];
			if (e.isSelfLoop() && !graph.isReversed(e)) {
				Edge r = graph.getReverse(e);
				g.hideEdge(e);
				if (r != null) {
					g.hideEdge(r);
				}
				loops.add(e);
			}
		}
	}

	public void finish() {
		Graph g = graph.getGraph();
		if (loops.isEmpty()) {
			return;
		}
		while (!loops.isEmpty()) {
			Edge e = loops.popEdge();
			g.reInsertEdge(e);
			Edge r = graph.getReverse(e);
			if (r != null) {
				g.reInsertEdge(r);
			} else {
				r = g.createEdge(e.source(), e, e.target(), e, Graph.BEFORE, Graph.AFTER);
				graph.setReverse(e, r);
				graph.markReversed(r);
			}
			// the reverse leaves its node just before the loop, so the loop alone bounds a face
			g.changeEdge(r, e, (Edge) null, Graph.BEFORE, Graph.AFTER);
		}
		Bend outer = graph.getOuterFace();
		Edge onOuter = outer != null && outer.edges().ok() ? outer.edges().edge() : null;
		graph.calcFaces();
		if (onOuter != null) {
			graph.setOuterFace(graph.getFace(onOuter));
		}
	}
}
