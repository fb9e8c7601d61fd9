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
        double[][] pos = {{0, 0}, {100, 0}, {100, 100}, {0, 100}, {50, -60}, {200, 50}};
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 4}, {4, 1}, {1, 5}, {0, 2}};
        GraphMappings graph = new GraphMappings();
        Node[] v = new Node[pos.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], 30, 30);
            graph.setCenterCoords(v[i], pos[i][0], pos[i][1]);
        }
        for (int i = 0; i < edges.length; i++) {
            graph.createEdge(v[edges[i][0]], v[edges[i][1]]);
        }
        OrthogonalRouter router = new OrthogonalRouter();
        FlowGraph flow = new FlowGraph(graph);
        router.setLayouter(flow);
        router.route();
        flow.dispose();
        assertEquals(3, router.getBendCount());
        assertEquals(edges.length, graph.edgeCount());
        assertNull(OrthogonalChecks.fault(graph));
        // the nodes keep their places relative to each other
        assertTrue(graph.getCenterX(v[1]) > graph.getCenterX(v[0]) && graph.getCenterX(v[5]) > graph.getCenterX(v[1]));
        assertTrue(graph.getCenterY(v[4]) < graph.getCenterY(v[0]) && graph.getCenterY(v[4]) < graph.getCenterY(v[2]));
    }
}
