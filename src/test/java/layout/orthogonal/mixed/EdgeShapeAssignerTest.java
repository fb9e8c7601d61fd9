/*
 * Tests EdgeShapeAssigner on the placed triangles drawing from OrthogonalChecks. A FlowGraph wraps
 * the graph, and a PortAssigner over its embedded graph is given each node's first out-edge. Fresh
 * edge and node maps are then handed to the assigner before assignShapes runs. Afterwards the path
 * length must be 3, no edge may have been added or removed, and the drawing must pass
 * OrthogonalChecks.fault.
 */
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
        GraphMappings graph = OrthogonalChecks.placedTriangles();
        Node[] v = graph.getNodeArray();
        FlowGraph flow = new FlowGraph(graph);
        PortAssigner ports = new PortAssigner(flow.getEmbeddedGraph());
        for (int i = 0; i < v.length; i++) {
            // Node 5 is only the target of {1, 5}, so it is the one node with no out-edge of its
            // own.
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
        // An unchanged edge count shows that no helper edge is left in the graph.
        assertEquals(OrthogonalChecks.TRIANGLES.length, graph.edgeCount());
        assertNull(OrthogonalChecks.fault(graph));
    }
}
