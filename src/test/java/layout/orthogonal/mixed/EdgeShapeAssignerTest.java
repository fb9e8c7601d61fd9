package layout.orthogonal.mixed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import app.mirira.PortAssigner;
import layout.orthogonal.OrthogonalChecks;
import orthogonal.general.FlowGraph;
import y.graph.Node;

class EdgeShapeAssignerTest {

    @Test
    void shapesOfAPlanarDrawingGiveAnOrthogonalDrawing() {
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
        FlowGraph flow = new FlowGraph(graph);
        PortAssigner ports = new PortAssigner(flow.getEmbeddedGraph());
        for (int i = 0; i < v.length; i++) {
            ports.setFirstOutgoing(v[i], v[i].firstOutEdge());
        }
        EdgeShapeAssigner assigner = new EdgeShapeAssigner();
        assigner.setLayoutGraph(flow);
        assigner.setEdgeDirections(ports);
        assigner.setTopMap(graph.createEdgeMap());
        assigner.setBottomMap(graph.createEdgeMap());
        assigner.setRightMap(graph.createEdgeMap());
        assigner.setNodeRouting(graph.createNodeMap());
        assigner.setNodeMarks(graph.createEdgeMap());
        assigner.assignShapes();
        assertEquals(3, assigner.getPathLength());
        assertEquals(edges.length, graph.edgeCount());
        assertNull(OrthogonalChecks.fault(graph));
    }
}
