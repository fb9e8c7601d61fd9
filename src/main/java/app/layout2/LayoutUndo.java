package app.layout2;

import java.util.HashMap;
import java.util.Map;

import app.geometry.Point2;
import app.layout.LayoutGraph;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * Keeps the node centers a layout started from, so that a run can be taken back where it went
 * wrong: nodes that end on a coordinate that is not a finite number get their saved center back.
 */
class LayoutUndo {
    private final LayoutGraph graph;
    private final Map saved = new HashMap();

    LayoutUndo(LayoutGraph graph) {
        this.graph = graph;
    }

    /** Records the current center of every node. */
    void save() {
        saved.clear();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            saved.put(nc.node(), graph.getCenter(nc.node()));
        }
    }

    /** Puts back the saved center of each node whose center is now NaN or infinite. */
    void restoreInvalid() {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            Point2 old = (Point2) saved.get(v);
            double x = graph.getCenterX(v), y = graph.getCenterY(v);
            if (old != null && (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y))) {
                graph.setCenterCoords(v, old.x, old.y);
            }
        }
    }
}
