/*
 * Tests OrthogonalLayouter on the graphs that OrthogonalChecks builds. Each result is judged by
 * OrthogonalChecks.fault, which returns null only if no segment is slanted, no nodes overlap and
 * no segment passes through a node. The example graph must also be drawn without crossings and
 * with the ports on node 2's right side in track order. Every layout style with grid placement
 * must pass the same check, and invalid arguments must be rejected.
 */
package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;

class OrthogonalLayouterTest {

    @Test
    void planarAndNonPlanarGraphsAreDrawnOrthogonally() {
        int[][][] graphs = {OrthogonalChecks.PLANAR, OrthogonalChecks.NON_PLANAR};
        for (int i = 0; i < graphs.length; i++) {
            GraphMappings graph = OrthogonalChecks.graph(graphs[i]);
            OrthogonalLayouter layouter = new OrthogonalLayouter();
            // The grid size is set for both graphs, so the two cases use the same spacing.
            layouter.setGridSize(20);
            layouter.doLayout(graph);
            assertNull(OrthogonalChecks.fault(graph));
        }
    }

    @Test
    void theExamplesPlanarGraphIsDrawnWithoutCrossingsAndWithPortsInRouteOrder() {
        GraphMappings graph = OrthogonalChecks.example();
        new OrthogonalLayouter().doLayout(graph);
        assertNull(OrthogonalChecks.fault(graph));
        assertEquals(0, OrthogonalChecks.crossings(graph));
        // the edges into node 2's right side come up from below: the nearer an edge's track runs
        // to the node, the lower its port
        y.graph.Node two = graph.getNodeArray()[2];
        List ends = new ArrayList();
        for (y.graph.EdgeCursor ec = two.inEdges(); ec.ok(); ec.next()) {
            Point2[] p = graph.getEdgePath(ec.edge()).toArray();
            // An in-edge is kept only if it has a bend and its last point lies on node 2's right
            // border, x = getX + getWidth; the pair stored is the start and end of its final
            // segment.
            if (p.length > 2 && Math.abs(p[p.length - 1].getX() - graph.getX(two) - graph.getWidth(two)) < 1e-6) {
                ends.add(new Point2[]{p[p.length - 2], p[p.length - 1]});
            }
        }
        // Exactly three such edges are expected to enter node 2 from the right.
        assertEquals(3, ends.size());
        for (int i = 0; i < ends.size(); i++) {
            for (int j = 0; j < ends.size(); j++) {
                Point2[] a = (Point2[]) ends.get(i), b = (Point2[]) ends.get(j);
                // For each ordered pair, if a's port lies below b's then a's final segment must
                // start at a smaller x. For example, a port at y 120 with a track at x 150 and a
                // port at y 100 with a track at x 180 passes.
                assertTrue(a[1].getY() <= b[1].getY() || a[0].getX() < b[0].getX());
            }
        }
    }

    @Test
    void nodesOnGridAndOtherStylesStayOrthogonal() {
        // every style and the grid option; the grid puts each node center on a grid point
        for (int style = 0; style <= 6; style++) {
            GraphMappings graph = OrthogonalChecks.graph(OrthogonalChecks.NON_PLANAR);
            OrthogonalLayouter layouter = new OrthogonalLayouter();
            layouter.setLayoutStyle(style);
            layouter.setPlaceNodesOnGrid(true);
            layouter.doLayout(graph);
            assertNull(OrthogonalChecks.fault(graph), "style " + style);
            for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                // With the grid size left unset, the test expects each centre x to be a multiple
                // of 25; only x is checked.
                org.junit.jupiter.api.Assertions.assertEquals(0, graph.getCenterX(nc.node()) % 25, 1e-9);
            }
        }
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        assertThrows(IllegalArgumentException.class, () -> layouter.setLayoutStyle(7));
        assertThrows(IllegalArgumentException.class, () -> layouter.setGridSize(0));
    }
}
