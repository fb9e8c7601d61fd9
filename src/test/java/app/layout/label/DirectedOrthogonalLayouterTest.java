/*
 * Checks that the directed orthogonal layouter draws marked edges downward, with and without
 * source port groups. A shared helper marks the edges, runs the layouter, applies the orthogonal
 * fault check, and then tests each directed edge's node order and final segment.
 */
package app.layout.label;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.PortConstraintKeys;
import layout.orthogonal.OrthogonalChecks;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;

class DirectedOrthogonalLayouterTest {

    /** Lays out with every other edge directed and checks that these point down. */
    private static void layoutAndCheck(GraphMappings graph, boolean sourceGroups) {
        EdgeSet directed = graph.createEdgeMap();
        EdgeSet groups = graph.createEdgeMap();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Edges with an even index are directed; edges leaving node 0 share the source group
            // id g0, which is registered only when sourceGroups is set.
            directed.setBool(ec.edge(), ec.edge().index() % 2 == 0);
            if (ec.edge().source().index() == 0) {
                groups.set(ec.edge(), "g0");
            }
        }
        graph.addDataProvider(DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, directed);
        if (sourceGroups) {
            // only source groups: the layouter reverses the graph for the core run and back
            graph.addDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY, groups);
        }
        new DirectedOrthogonalLayouter().doLayout(graph);
        assertNull(OrthogonalChecks.fault(graph));
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Self-loops are skipped, since source and target coincide and cannot lie one below
            // the other.
            if (directed.getBool(e) && !e.isSelfLoop()) {
                Point2[] p = graph.getEdgePath(e).toArray();
                assertTrue(graph.getCenterY(e.target()) > graph.getCenterY(e.source()), "edge " + e.index());
                // The path's last two points must go downward, with y growing, so the edge enters
                // its target from above; this needs a path of at least two points.
                assertTrue(p[p.length - 2].getY() < p[p.length - 1].getY(), "edge " + e.index() + " enters from above");
            }
        }
    }

    @Test
    void directedEdgesPointDown() {
        layoutAndCheck(OrthogonalChecks.graph(OrthogonalChecks.PLANAR), false);
        layoutAndCheck(OrthogonalChecks.graph(OrthogonalChecks.NON_PLANAR), false);
    }

    @Test
    void sourceGroupsReverseTheGraphAndBack() {
        // Only the non-planar graph is run with source groups.
        GraphMappings graph = OrthogonalChecks.graph(OrthogonalChecks.NON_PLANAR);
        layoutAndCheck(graph, true);
    }
}
