package graph.algorithms;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeList;

/**
 * The biconnected components of a graph as lists of nodes.
 */
public class Biconnectivity {

	private Biconnectivity() {
	}

	/**
	 * One list per biconnected component with the nodes of its edges. Each list starts with the
	 * node that a depth-first search reaches first: the cut vertex that joins the component to
	 * the part nearer the search's root, or the root itself.
	 */
	public static NodeList[] findBiconnected(Graph graph) {
		final int[] preorder = new int[graph.nodeCount()];
		DepthFirstSearch dfs = new DepthFirstSearch() {
			protected void onNodeDiscovered(Node discovered, int preorderNum) {
				preorder[discovered.index()] = preorderNum;
			}
		};
		dfs.traverse(graph);
		EdgeList[] blocks = Connectivity.biconnectedComponents(graph);
		NodeList[] result = new NodeList[blocks.length];
		for (int i = 0; i < blocks.length; i++) {
			result[i] = new NodeList();
			boolean[] seen = new boolean[graph.nodeCount()];
			Node first = null;
			for (EdgeCursor ec = blocks[i].edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				Node[] ends = { e.source(), e.target() };
				for (int j = 0; j < 2; j++) {
					if (!seen[ends[j].index()]) {
						seen[ends[j].index()] = true;
						result[i].add(ends[j]);
						if (first == null || preorder[ends[j].index()] < preorder[first.index()])
							first = ends[j];
					}
				}
			}
			if (first != null) {
				result[i].remove(first);
				result[i].addFirst(first);
			}
		}
		return result;
	}
}
