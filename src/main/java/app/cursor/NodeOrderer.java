package app.cursor;

import y.graph.DataMap;
import y.graph.Graph;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Shows one part of a partitioned graph at a time: the map gives each node its part's id,
 * {@link #add(Object)} hides every node of the other parts, and {@link #compute()} puts the whole
 * graph back.
 */
public class NodeOrderer {

    private final Graph graph;
    private final DataMap partIds;
    private final GraphEditor editor;

    public NodeOrderer(Graph graph, DataMap partIds) {
        this.graph = graph;
        this.partIds = partIds;
        this.editor = new GraphEditor(graph);
    }

    /** Shows only the nodes whose id equals <code>id</code>, with the edges among them. */
    public void add(Object id) {
        editor.unhideAll();
        NodeList others = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Object p = partIds.get(nc.node());
            if (id == null ? p != null : !id.equals(p)) {
                others.add(nc.node());
            }
        }
        editor.hide(others);
    }

    /** Puts back every node and edge hidden so far. */
    public void compute() {
        editor.unhideAll();
    }
}
