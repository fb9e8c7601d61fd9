package y.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * Shows a graph one part at a time: the parts are the values of a node map (such as component
 * numbers). {@link #reset()} hides every node, {@link #put(Object)} shows the nodes of a part with
 * the edges among the shown nodes, {@link #remove(Object)} hides them again and {@link #clear()}
 * puts the whole graph back.
 */
public class OrderTracker {

    private final Graph graph;
    private final DataMap parts;
    private final List nodes = new ArrayList();
    private final List edges = new ArrayList();
    private final Set shown = new HashSet();

    public OrderTracker(Graph graph, DataMap parts) {
        this.graph = graph;
        this.parts = parts;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            nodes.add(nc.node());
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            edges.add(ec.edge());
        }
    }

    /** Hides every node and edge. */
    public void reset() {
        shown.clear();
        update();
    }

    /** Shows the nodes whose part is the given value. */
    public void put(Object part) {
        shown.add(part);
        update();
    }

    /** Hides the nodes whose part is the given value. */
    public void remove(Object part) {
        shown.remove(part);
        update();
    }

    /** Shows the whole graph again. */
    public void clear() {
        shown.clear();
        for (int i = 0; i < nodes.size(); i++) {
            show((Node) nodes.get(i));
        }
        showEdges();
    }

    private boolean isShown(Node v) {
        return shown.contains(parts.get(v));
    }

    private void update() {
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            if (e.getGraph() == graph && !(isShown(e.source()) && isShown(e.target()))) {
                graph.removeEdge(e);
            }
        }
        for (int i = 0; i < nodes.size(); i++) {
            Node v = (Node) nodes.get(i);
            if (isShown(v)) {
                show(v);
            } else if (v.getGraph() == graph) {
                graph.removeNode(v);
            }
        }
        showEdges();
    }

    private void show(Node v) {
        if (v.getGraph() == null) {
            graph.reInsertNode(v);
        }
    }

    private void showEdges() {
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            if (e.getGraph() == null && e.source().getGraph() == graph && e.target().getGraph() == graph) {
                graph.reInsertEdge(e);
            }
        }
    }
}
