package app.layout.tree.view.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.tree.model.NodeMapper;
import app.tree.model.TreeNode;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;

/**
 * Picks the edges at inner nodes of a node hierarchy, whose boxes follow from their contents
 * rather than from the layering.
 */
public class EdgeOrdering {

    /**
     * The edges with an end at an inner node of the hierarchy, the deepest inner ends first.
     */
    public static EdgeList sortedEdges(Graph graph, final NodeMapper nodeInfo) {
        ArrayList edges = new ArrayList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (innerDepth(nodeInfo, ec.edge()) >= 0) {
                edges.add(ec.edge());
            }
        }
        Collections.sort(edges, new Comparator() {
            public int compare(Object a, Object b) {
                return innerDepth(nodeInfo, (Edge) b) - innerDepth(nodeInfo, (Edge) a);
            }
        });
        return new EdgeList(edges);
    }

    /** The depth of the deeper inner end of the edge, or -1 when neither end is inner. */
    private static int innerDepth(NodeMapper nodeInfo, Edge edge) {
        return Math.max(depth(nodeInfo, edge.source()), depth(nodeInfo, edge.target()));
    }

    private static int depth(NodeMapper nodeInfo, Node node) {
        TreeNode n = nodeInfo.lookup(node);
        if (n == null || n.isLeaf()) {
            return -1;
        }
        int depth = 0;
        for (TreeNode p = n.getParent(); p != null; p = p.getParent()) {
            depth++;
        }
        return depth;
    }
}
