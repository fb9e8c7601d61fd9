package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;

class OrthogonalLayouterTest {

    @Test
    void planarAndNonPlanarGraphsAreDrawnOrthogonally() {
        int[][][] graphs = {OrthogonalChecks.PLANAR, OrthogonalChecks.NON_PLANAR};
        for (int i = 0; i < graphs.length; i++) {
            GraphMappings graph = OrthogonalChecks.graph(graphs[i]);
            OrthogonalLayouter layouter = new OrthogonalLayouter();
            layouter.setGridSize(20);
            layouter.doLayout(graph);
            assertNull(OrthogonalChecks.fault(graph));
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
                org.junit.jupiter.api.Assertions.assertEquals(0, graph.getCenterX(nc.node()) % 25, 1e-9);
            }
        }
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        assertThrows(IllegalArgumentException.class, () -> layouter.setLayoutStyle(7));
        assertThrows(IllegalArgumentException.class, () -> layouter.setGridSize(0));
    }
}
