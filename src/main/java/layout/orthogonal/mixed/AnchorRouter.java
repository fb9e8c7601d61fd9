package layout.orthogonal.mixed;

import app.layout.flow.EdgeChain;
import app.mirira.PortAssigner;
import graph.cursor.EmbeddedGraph;
import orthogonal.general.FlowGraph;
import y.graph.Config;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Gives every node the corners the orthogonalizer should aim for: for each two edges that follow
 * each other clockwise around the node, a quarter turn between them if they attach to the same
 * side, a half turn if not.
 */
class AnchorRouter {

	private FlowGraph context;
	private PortAssigner anchors;

	void setContext(FlowGraph context) {
		this.context = context;
	}

	void setAnchors(PortAssigner anchors) {
		this.anchors = anchors;
	}

	/**
	 * Puts a list of {@link EdgeChain}s for each node into the map.
	 */
	void routeEdges(NodeMap corners) {
		EmbeddedGraph embedding = context.getEmbeddedGraph();
		for (NodeCursor nc = context.getGraph().nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			Config chains = new Config();
			for (Edge r = v.firstOutEdge(); r != null; r = r.nextOutEdge()) {
				Edge reverse = embedding.getReverse(r);
				Edge next = reverse == null ? null : embedding.getNextEdge(reverse);
				if (next == null || next == r) {
					continue;
				}
				EdgeChain chain = new EdgeChain();
				chain.addNode(context.getOriginalEdge(r));
				chain.addNode(context.getOriginalEdge(next));
				chain.setIndex(anchors.getEdgeSide(r) == anchors.getEdgeSide(next) ? 0 : 1);
				chains.add(chain);
			}
			corners.set(v, chains);
		}
	}
}
