/*
 * Checks RadialLayout on a small rooted tree. assertBalloonDrawing requires that no two node boxes
 * intersect and that each child of a non-root node points more than about 45 degrees away from
 * that node's parent. The test lays the tree out plainly, then again after initialize with edge
 * lengths on the leaf edges, and finally requires canLayout to refuse a two-node cycle and leave
 * its edges in place.
 */
package layout.circular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Rectangle2;
import app.layout.GraphMappings;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;

class RadialLayoutTest {

    static Node node(GraphMappings g) {
        Node n = g.createNode();
        g.setSize(n, 30, 20);
        return n;
    }

    /** A root with three children; the first has eight leaves, the second two. */
    static GraphMappings tree() {
        GraphMappings g = new GraphMappings();
        Node r = node(g);
        for (int i = 0; i < 3; i++) {
            Node c = node(g);
            g.createEdge(r, c);
            // The bound is 8 for i = 0, 1 for i = 1 and 0 for i = 2, so the three children get
            // eight leaves, one leaf and none.
            for (int j = 0; j < (i == 0 ? 8 : 2 - i); j++) {
                g.createEdge(c, node(g));
            }
        }
        return g;
    }

    static void assertBalloonDrawing(GraphMappings g) {
        // Ordered pairs are walked, so each pair is checked twice; the identity test skips
        // comparing a node with itself.
        for (NodeCursor a = g.nodes(); a.ok(); a.next()) {
            for (NodeCursor b = g.nodes(); b.ok(); b.next()) {
                if (a.node() != b.node()) {
                    assertFalse(Rectangle2.intersects(g.getBounds(a.node()), g.getBounds(b.node())));
                }
            }
        }
        // the children of a node with a parent keep out of the 90 degrees towards the parent
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Node v = ec.edge().source(), child = ec.edge().target();
            // The root has no in-edge and is skipped; for other nodes the first in-edge leads to
            // the parent.
            if (v.inDegree() > 0) {
                Node parent = v.firstInEdge().source();
                // a is the angle of the child minus the angle of the parent, both seen from v.
                // Comparing cosines ignores sign and full turns, so cos(a) < cos(44.9°) means |a|
                // > 44.9°, slightly less strict than 45°. A child 60° off gives 0.5 < 0.708 and
                // passes.
                double a = Math.atan2(g.getCenterY(child) - g.getCenterY(v), g.getCenterX(child) - g.getCenterX(v))
                    - Math.atan2(g.getCenterY(parent) - g.getCenterY(v), g.getCenterX(parent) - g.getCenterX(v));
                assertTrue(Math.cos(a) < Math.cos(Math.toRadians(44.9)), "angle " + Math.toDegrees(a));
            }
        }
    }

    @Test
    void childrenSitAroundTheirParentAndSubtreesDoNotOverlap() {
        GraphMappings g = tree();
        RadialLayout layout = new RadialLayout();
        assertTrue(layout.canLayout(g));
        layout.doLayout(g);
        assertBalloonDrawing(g);

        // with edge lengths (wanted angles of the children) the placement still fits
        g = tree();
        EdgeSet lengths = g.createEdgeMap();
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            // Only edges leaving a non-root node, that is the edges to the leaves, get the length
            // 180.
            if (ec.edge().source().inDegree() > 0) {
                lengths.setDouble(ec.edge(), 180);
            }
        }
        layout.initialize(lengths, g.createNodeMap());
        layout.doLayout(g);
        assertBalloonDrawing(g);

        // a cycle is no tree
        GraphMappings cycle = new GraphMappings();
        Node a = node(cycle), b = node(cycle);
        cycle.createEdge(a, b);
        cycle.createEdge(b, a);
        assertFalse(layout.canLayout(cycle));
        assertEquals(2, cycle.edgeCount());
    }
}
