package y.graph;

import java.util.Map;

import app.cursor.GraphCopier;

/**
 * The plain copy factory: copies nodes and edges without any data, into a new {@link Graph} when
 * one is needed.
 */
public class DefaultCopyFactory implements GraphCopier.CopyFactory {

	public void copyStructure(Graph g, Graph target) {
	}

	public void copyWithMaps(Graph g, Graph target, Map nodeMap, Map edgeMap) {
	}

	public Node copyNode(Graph target, Node v) {
		return target.createNode();
	}

	public Edge copyEdge(Graph target, Node source, Node target1, Edge edge) {
		return target.createEdge(source, target1);
	}

	public Graph createGraph() {
		return new Graph();
	}
}
