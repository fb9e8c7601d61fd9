package layout.circular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Rectangle2;
import app.layout.GraphMappings;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;

class BaseLayouterTest {

    static double radius(GraphMappings g, Node v) {
        return Math.hypot(g.getCenterX(v), g.getCenterY(v));
    }

    @Test
    void aBiconnectedGraphGoesOnOneCircleWithoutOverlaps() {
        // a ring of twelve nodes of different sizes with two chords, in scrambled order
        GraphMappings g = new GraphMappings();
        Node[] ring = new Node[12];
        for (int i = 0; i < ring.length; i++) {
            ring[i] = g.createNode();
            g.setSize(ring[i], 20 + 5 * (i % 4), 20);
        }
        for (int i = 0; i < ring.length; i++) {
            g.createEdge(ring[(i * 5) % 12], ring[(i * 5 + 5) % 12]);
        }
        g.createEdge(ring[0], ring[6]);
        g.createEdge(ring[3], ring[9]);
        int edges = g.edgeCount();

        BaseLayouter layouter = new BaseLayouter();
        layouter.doLayout(g);
        assertEquals(edges, g.edgeCount());
        double r = radius(g, ring[0]);
        assertTrue(r > 0);
        for (NodeCursor a = g.nodes(); a.ok(); a.next()) {
            assertEquals(r, radius(g, a.node()), 1e-6);
            for (NodeCursor b = g.nodes(); b.ok(); b.next()) {
                if (a.node() != b.node()) {
                    assertFalse(Rectangle2.intersects(g.getBounds(a.node()), g.getBounds(b.node())));
                }
            }
        }
        // the order along the circle keeps ring neighbours next to each other most of the time
        int close = 0;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            double d = Math.hypot(g.getCenterX(e.source()) - g.getCenterX(e.target()),
                g.getCenterY(e.source()) - g.getCenterY(e.target()));
            close += d < r ? 1 : 0;
        }
        assertTrue(close >= 10, "edges between near nodes: " + close);

        // a larger spacing gives a larger circle, whatever the turn of the first node
        layouter.setNodeSpacing(60);
        layouter.setAngleIncrement(Math.PI / 12);
        layouter.doLayout(g);
        assertTrue(radius(g, ring[0]) > r);
    }
}
