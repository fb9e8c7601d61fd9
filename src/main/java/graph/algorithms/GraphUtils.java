package graph.algorithms;

import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Small queries on graphs and their components.
 */
public class GraphUtils {

    private GraphUtils() {
    }

    /**
     * Returns the edges of each component: entry i holds the edges whose source lies in
     * components[i], in the order of the out-edges of its nodes.
     */
    public static EdgeList[] getComponentEdges(Graph graph, NodeList[] components) {
        EdgeList[] result = new EdgeList[components.length];
        for (int i = 0; i < components.length; i++) {
            result[i] = new EdgeList();
            for (NodeCursor nc = components[i].nodes(); nc.ok(); nc.next()) {
                for (Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    result[i].add(e);
                }
            }
        }
        return result;
    }

    /**
     * Whether some node has exactly one edge.
     */
    public static boolean hasLeafNodes(Graph graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            if (v.degree() == 1) {
                return true;
            }
        }
        return false;
    }
}
