package y.cursor;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Hides and shows the parts of a graph. A data map assigns each node the id of its partition;
 * the nodes and edges present at construction are the ones managed. A partition is shown with
 * the edges between the visible nodes; {@link #restoreAll()} puts back the whole graph.
 */
public class PartitionManager {
    private final Graph graph;
    private final DataMap partitionIds;
    private final NodeList nodes;
    private final EdgeList edges;

    public PartitionManager(Graph graph, DataMap partitionIds) {
        this.graph = graph;
        this.partitionIds = partitionIds;
        this.nodes = new NodeList(graph.nodes());
        this.edges = new EdgeList(graph.edges());
    }

    /** Hides every managed node and edge. */
    public void hideAll() {
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            if (graph.contains(nc.node())) {
                graph.removeNode(nc.node());
            }
        }
    }

    /** Shows the nodes of the given partition only, with the edges between the visible nodes. */
    public void showPartition(Object id) {
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            boolean inPartition = equal(id, partitionIds.get(v));
            if (inPartition && !graph.contains(v)) {
                graph.reInsertNode(v);
            } else if (!inPartition && graph.contains(v)) {
                graph.removeNode(v);
            }
        }
        showEdges();
    }

    /** Hides the nodes of the given partition and their edges. */
    public void hidePartition(Object id) {
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            if (graph.contains(v) && equal(id, partitionIds.get(v))) {
                graph.removeNode(v);
            }
        }
    }

    /** Puts back every managed node and edge. */
    public void restoreAll() {
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            if (!graph.contains(nc.node())) {
                graph.reInsertNode(nc.node());
            }
        }
        showEdges();
    }

    private void showEdges() {
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (!graph.contains(e) && graph.contains(e.source()) && graph.contains(e.target())) {
                graph.reInsertEdge(e);
            }
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
