package app.cursor;

import y.graph.DataMap;
import y.graph.Graph;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Shows one cell of a partition at a time: {@link #place(Object)} leaves only the nodes that the
 * map assigns to the given cell in the graph, with the edges between them, and {@link #finish()}
 * puts the graph back together.
 */
public class NodeCellPlacer {

    private final Graph graph;
    private final DataMap cells;
    private final GraphEditor editor;

    public NodeCellPlacer(Graph graph, DataMap cells) {
        this.graph = graph;
        this.cells = cells;
        this.editor = new GraphEditor(graph);
    }

    /** Shows the whole graph again, then hides every node that is not in the given cell. */
    public void place(Object cell) {
        editor.unhideAll();
        NodeList others = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!cell.equals(cells.get(nc.node()))) {
                others.add(nc.node());
            }
        }
        editor.hide(others);
    }

    /** Shows the whole graph again. */
    public void finish() {
        editor.unhideAll();
    }
}
