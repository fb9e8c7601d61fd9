package org.routing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.layout.LayoutGraph;
import app.tree.model.NodeMapper;
import app.tree.model.TreeNode;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;

/**
 * Engine of the layered run of {@link app.tree.view.HierarchicLayouter}. It keeps the graph and
 * its node hierarchy, the edges that take part in the layering, and the routes: the chains of
 * edges through a dummy node that stand for an edge between a node and its own ancestor while the
 * layout runs.
 */
public class LayoutEngine {

    private final LayoutGraph graph;
    private final NodeMapper nodeInfo;
    private final Set layered = new HashSet();
    private final Map routes = new HashMap();

    public LayoutEngine(LayoutGraph graph, NodeMapper nodeInfo) {
        this.graph = graph;
        this.nodeInfo = nodeInfo;
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    public NodeMapper getNodeInfo() {
        return nodeInfo;
    }

    /** Lets the edge take part in the layering. */
    public void addRoutedEdge(Edge edge) {
        layered.add(edge);
    }

    /** Takes the edge out of the layering; it is drawn straight once its ends are placed. */
    public void removeEdgeFromLayer(Edge edge) {
        layered.remove(edge);
    }

    /** Whether the edge takes part in the layering. */
    public boolean isLayered(Edge edge) {
        return layered.contains(edge);
    }

    /**
     * Lets the route stand for the edge: its edges take the edge's place in the layering. The
     * caller removes the edge from the graph; {@link #restoreEdges()} puts it back.
     */
    public void replaceEdge(Edge edge, EdgeList route) {
        routes.put(edge, route);
        layered.remove(edge);
        for (EdgeCursor ec = route.edges(); ec.ok(); ec.next()) {
            layered.add(ec.edge());
        }
    }

    /** The route that stands for the edge, or <code>null</code>. */
    public EdgeList getRoute(Edge edge) {
        return (EdgeList) routes.get(edge);
    }

    /** Puts the edges that routes stand for back into the graph. */
    public void restoreEdges() {
        for (Iterator it = routes.keySet().iterator(); it.hasNext();) {
            Edge edge = (Edge) it.next();
            if (edge.getGraph() == null) {
                graph.reInsertEdge(edge);
            }
        }
    }

    /**
     * The edge that the engine split into segments and that this edge is one of. The layout routes
     * long edges in one piece with bends, so the engine splits no edge and this is always
     * <code>null</code>.
     */
    public Edge getOriginalEdge(Edge edge) {
        return null;
    }

    /** The segments the engine split the edge into, or <code>null</code> when it is not split. */
    public EdgeList getSegments(Edge edge) {
        return null;
    }

    /** Whether the engine made the edge between two of its dummy nodes. */
    public boolean isDummy(Edge edge) {
        return false;
    }

    /** The edges whose both ends lie inside the given node of the hierarchy. */
    public EdgeList getNodeEdges(Node node) {
        EdgeList result = new EdgeList();
        TreeNode inner = nodeInfo.lookup(node);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.source() != node && e.target() != node
                    && inside(nodeInfo.lookup(e.source()), inner) && inside(nodeInfo.lookup(e.target()), inner)) {
                result.add(e);
            }
        }
        return result;
    }

    private static boolean inside(TreeNode node, TreeNode ancestor) {
        for (TreeNode n = node; n != null; n = n.getParent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the layering and the routes once the run is over. */
    public void finish() {
        layered.clear();
        routes.clear();
    }
}
