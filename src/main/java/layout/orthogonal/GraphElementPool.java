/*
 * Recycles graph edges and nodes. The recycle methods remove an element from the graph and push it
 * on a stack, and the obtain methods pop the most recent one and reinsert it. A fresh element is
 * created through the graph only when the stack is empty.
 */
package layout.orthogonal;

import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;

class GraphElementPool {

	Edge[] edges;

	int edgeCount;

	Node[] nodes;

	int nodeCount;

	private Graph factory;

	public GraphElementPool(Graph factory) {
		this.factory = factory;
		edges = new Edge[200];
		edgeCount = 0;
		nodes = new Node[200];
		nodeCount = 0;
	}

	public Edge obtainEdge(Node source, Node target) {
		if (edgeCount == 0)
			return factory.createEdge(source, target);
		// The popped edge is rewired to the requested endpoints before it is reinserted.
		Edge e = edges[--edgeCount];
		factory.changeEdge(e, source, target);
		factory.reInsertEdge(e);
		return e;
	}

	public void recycleEdge(Edge edge) {
		factory.removeEdge(edge);
		// The stack doubles when full, for example from 200 slots to 400.
		if (edgeCount >= edges.length) {
			Edge newArray[] = new Edge[2 * edgeCount];
			System.arraycopy(edges, 0, newArray, 0, edges.length);
			edges = newArray;
		}
		edges[edgeCount++] = edge;
	}

	public Node obtainNode() {
		if (nodeCount == 0)
			return factory.createNode();
		Node n = nodes[--nodeCount];
		factory.reInsertNode(n);
		return n;
	}

	public void recycleNode(Node node) {
		// Incident edges go into the edge pool first, so the node is removed with no edges left.
		while (node.inDegree() > 0)
			recycleEdge(node.firstInEdge());
		while (node.outDegree() > 0)
			recycleEdge(node.firstOutEdge());
		factory.removeNode(node);
		if (nodeCount >= nodes.length) {
			Node newArray[] = new Node[2 * nodeCount];
			System.arraycopy(nodes, 0, newArray, 0, nodes.length);
			nodes = newArray;
		}
		nodes[nodeCount++] = node;
	}
}
