package y.c.c.b.a;

import graph.cursor.CellPlacer;
import orthogonal.general.OrthogonalCore;
import y.graph.DataMap;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeMap;

/**
 * Placer of the orthogonal layout with directed edges: places like {@link CellPlacer}, but a node at a
 * directed edge takes the row of its layer, so that every directed edge points the way of its
 * layers. Directed edges whose ends still share a row, or lie the other way, are marked for the
 * router.
 */
public class DirectedPlacer extends CellPlacer {

    private EdgeAnchors anchors;
    private NodeMap layers;
    private EdgeSet sameRow;
    private DataMap directed;
    private boolean useLayers;

    public void setAnchors(EdgeAnchors anchors) {
        this.anchors = anchors;
    }

    /** Sets whether the nodes at directed edges take the rows of their layers. */
    public void setUseLayers(boolean useLayers) {
        this.useLayers = useLayers;
    }

    /** Sets the map of the layers plus one, 0 for a free node. */
    public void setLayers(NodeMap layers) {
        this.layers = layers;
    }

    /** Sets the map in which directed edges with both ends in one row are marked. */
    public void setSameRowEdges(EdgeSet sameRow) {
        this.sameRow = sameRow;
    }

    /** Sets the map of the directed edges. */
    public void setDirectedEdges(DataMap directed) {
        this.directed = directed;
    }

    /** Sets whether nodes may sit next to a neighbour they are not in line with. */
    public void setAllowClose(boolean allowClose) {
        setSpread(!allowClose);
    }

    /** Edge groups have no effect on placement. */
    public void setGroupMarks(EdgeSet groupMarks) {
    }

    /** The fixed sides have no effect on placement; the layers carry them. */
    public void setSideMarks(EdgeSet sideMarks) {
    }

    protected int fixedRow(OrthogonalCore core, Node v) {
        if (!useLayers || layers == null || layers.getInt(v) == 0) {
            return FREE;
        }
        return layers.getInt(v) - 1;
    }

    public void assignCells(OrthogonalCore core) {
        super.assignCells(core);
        if (sameRow == null || directed == null) {
            return;
        }
        for (y.graph.EdgeCursor ec = core.graph().edges(); ec.ok(); ec.next()) {
            y.graph.Edge e = ec.edge();
            int rows = core.cell(e.target())[1] - core.cell(e.source())[1];
            boolean up = anchors != null && anchors.sourceSide(e) == OrthogonalCore.TOP;
            boolean flat = directed.getBool(e) && (up ? rows >= 0 : rows <= 0);
            sameRow.setBool(e, flat);
        }
    }
}
