package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.geometry.PointPath;
import y.graph.Edge;
import y.graph.Node;

class LayoutGraphTest {

    @Test
    void nodeBoxesAndEdgePathsAreStoredAndRead() {
        GraphMappings g = new GraphMappings();
        Node a = g.createNode(), b = g.createNode();
        g.setSize(a, 100, 40);
        g.setCenterCoords(a, 60, 40);
        g.setSize(b, 20, 20);
        g.setLocationCoords(b, 200, 100);
        Edge e = g.createEdge(a, b);
        assertEquals(10, g.getX(a));
        assertEquals(20, g.getY(a));
        assertEquals(210, g.getCenterX(b));
        assertEquals(new java.awt.Rectangle(10, 20, 210, 100), g.getBounds());

        // a path from the source's right side over one bend into the target's left side
        g.setEdgePath(e, new PointPath((java.util.List) Arrays.asList(new Point2(110, 40), new Point2(150, 110), new Point2(200, 110))));
        assertEquals(new Point2(110, 40), g.getSourcePoint(e));
        assertEquals(new Point2(200, 110), g.getTargetPoint(e));
        assertEquals(3, g.getEdgePath(e).size());

        // a second graph copied from the first keeps its structure
        GraphMappings copy = new GraphMappings(g);
        assertEquals(2, copy.nodeCount());
        assertEquals(1, copy.edgeCount());
    }
}
