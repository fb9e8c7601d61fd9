/*
 * Runs the layout configuration over shared test graphs in several port modes and checks each
 * drawing with the orthogonal checker, which returns null when it finds no fault. One test also
 * demands zero crossings on the example planar graph, and one checks that only a high-degree node
 * is reshaped into a square.
 */
package app.layout.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import layout.orthogonal.OrthogonalChecks;
import y.graph.Node;
import y.graph.NodeCursor;

class LayoutConfigTest {

    @Test
    void gridAndKandinskyLayoutsAreOrthogonal() {
        int[][][] graphs = {OrthogonalChecks.PLANAR, OrthogonalChecks.NON_PLANAR};
        for (int i = 0; i < graphs.length; i++) {
            // The short counter walks every mode from ALIGN_0 to ALIGN_4 and is reused for the
            // routing mode, 0 or 1 by parity, and for the line style; a fresh graph is built on
            // each pass so no run starts from an earlier result.
            for (short mode = LayoutConstants.ALIGN_0; mode <= LayoutConstants.ALIGN_4; mode++) {
                GraphMappings graph = OrthogonalChecks.graph(graphs[i]);
                LayoutConfig config = new LayoutConfig();
                config.setPortMode(mode);
                config.setRoutingMode((short) (mode % 2));
                config.setLineStyle((short) mode);
                config.doLayout(graph);
                assertNull(OrthogonalChecks.fault(graph), "graph " + i + " mode " + mode);
            }
        }
    }

    @Test
    void theExamplesPlanarGraphIsDrawnWithoutCrossings() {
        // Only the first two port modes are tried here, and for each of them zero crossings are
        // asserted.
        for (short mode = LayoutConstants.ALIGN_0; mode <= LayoutConstants.ALIGN_1; mode++) {
            GraphMappings graph = OrthogonalChecks.example();
            LayoutConfig config = new LayoutConfig();
            config.setPortMode(mode);
            config.doLayout(graph);
            assertNull(OrthogonalChecks.fault(graph), "mode " + mode);
            assertEquals(0, OrthogonalChecks.crossings(graph), "mode " + mode);
        }
    }

    @Test
    void kandinskyNodesWithSeveralEdgesOnASideBecomeSquares() {
        // a star: the center has more edges than sides
        int[][] star = {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}};
        GraphMappings graph = OrthogonalChecks.graph(star);
        // Widths are stored by node index before the layout, which assumes indices run from 0 to
        // nodeCount minus one.
        double[] widths = new double[graph.nodeCount()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            widths[nc.node().index()] = graph.getWidth(nc.node());
        }
        LayoutConfig config = new LayoutConfig();
        config.setPortMode(LayoutConstants.ALIGN_1);
        config.doLayout(graph);
        assertNull(OrthogonalChecks.fault(graph));
        // The first node the cursor yields is taken as the center, the node with six edges against
        // four sides.
        Node center = graph.nodes().node();
        // The center must become a square of side 1.5 grid sizes, while every leaf keeps the width
        // it had before.
        assertEquals(1.5 * config.getGridSize(), graph.getWidth(center), 1e-9);
        assertEquals(graph.getWidth(center), graph.getHeight(center), 1e-9);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (nc.node() != center) {
                assertEquals(widths[nc.node().index()], graph.getWidth(nc.node()), 1e-9);
            }
        }
    }
}
