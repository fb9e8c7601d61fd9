package y.c.c.b.a;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.EdgeSet;

/**
 * The fixed sides (anchors) of the edge ends in the orthogonal layout with directed edges: for
 * each edge the side its source end and its target end must use, if any.
 */
public class EdgeAnchors {

    /** Value of an end that may use any side. */
    public static final int FREE = -1;

    private final LayoutGraph graph;
    private EdgeSet sides;

    public EdgeAnchors(LayoutGraph graph) {
        this.graph = graph;
        this.sides = graph.createEdgeMap();
    }

    public void set(Edge e, int sourceSide, int targetSide) {
        sides.set(e, new int[]{sourceSide, targetSide});
    }

    public int sourceSide(Edge e) {
        int[] s = (int[]) sides.get(e);
        return s == null ? FREE : s[0];
    }

    public int targetSide(Edge e) {
        int[] s = (int[]) sides.get(e);
        return s == null ? FREE : s[1];
    }

    /**
     * Releases the map of the anchors.
     */
    public void dispose() {
        graph.disposeEdgeMap(sides);
        sides = null;
    }
}
