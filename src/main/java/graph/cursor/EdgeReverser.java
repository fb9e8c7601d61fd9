/*
 * Runs a depth-first traversal that collects non-back edges, then has the embedded graph add a
 * reversed edge for each graph edge, complete the reversal and select one reverse edge.
 */
package graph.cursor;

import graph.algorithms.DepthFirstSearch;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import app.cursor.Logger2;

class EdgeReverser extends DepthFirstSearch implements GraphAlgorithm {

	private EdgeList edges = new EdgeList();

	private Graph graph = null;

	@Override
	public void createReversedEdges(EmbeddedGraph ginst) {
		// The stop flag is read once here, so changes made during the loop are not seen.
		boolean flag=ControlFlags.stopped;
		graph = ginst.getGraph();

		traverse(graph);

		Logger2.log(0, "  Create reversed edges ...");

		// add a reversed edge for every edge of the graph
		EdgeCursor ec = graph.edges();
		ec.toFirst();
		Edge last = null;

		while (ec.ok()) {
			last = ec.edge();
			ginst.addReversedEdge(last);
			ec.next();

			// When the flag is set, only the first reversed edge is added, and completeReversal
			// and the selection are skipped.
			if(flag) return;
			if(flag) break;
		}

		ginst.completeReversal();
		// last stays null for a graph without edges, so nothing is selected.
		if (last != null) {
			ginst.select(ginst.reverseOf(last));
		}

	}

	public EdgeList getEdges() {
		return edges;
	}

	@Override
	protected void onEdgeDiscovered(Edge edge, Node fromNode, boolean isBackEdge) {
		// Only non-back edges are kept and registered on the record of the node they leave.
		if (!isBackEdge) {
			edges.add(edge);
			fromNode.getRecord().register(edge);
		}
	}

}
