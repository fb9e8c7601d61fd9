package app.layout.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import layout.orthogonal.OrthogonalChecks;
import orthogonal.general.FlowGraph;
import y.graph.Node;

class OrthogonalRouterTest {

    @Test
    void planarDrawingIsRoutedOrthogonallyWithFewestBends() {
        // a square with a diagonal, a roof and a pendant edge: each of the three triangles needs a bend
        GraphMappings graph = OrthogonalChecks.placedTriangles();
        Node[] v = graph.getNodeArray();
        OrthogonalRouter router = new OrthogonalRouter();
        FlowGraph flow = new FlowGraph(graph);
        router.setLayouter(flow);
        router.route();
        flow.dispose();
        assertEquals(3, router.getBendCount());
        assertEquals(OrthogonalChecks.TRIANGLES.length, graph.edgeCount());
        assertNull(OrthogonalChecks.fault(graph));
        // the nodes keep their places relative to each other
        assertTrue(graph.getCenterX(v[1]) > graph.getCenterX(v[0]) && graph.getCenterX(v[5]) > graph.getCenterX(v[1]));
        assertTrue(graph.getCenterY(v[4]) < graph.getCenterY(v[0]) && graph.getCenterY(v[4]) < graph.getCenterY(v[2]));
    }
}
