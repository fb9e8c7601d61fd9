/*
 * Exercises circular layouters on small graphs with 30x30 or mixed-size nodes and checks the
 * geometry of the result. The helpers work on half-open index ranges of the node array: centroid
 * averages the centers in a range, circle asserts that they all lie at one distance from a given
 * point and returns it, and assertNoOverlaps requires that no two node boxes intersect. The first
 * test covers CircularLayouter in two modes and then with a grouping data provider. The second
 * puts alternating small and large nodes on one ring through BaseLayouter. The third checks which
 * nodes CircularLayouter2 reports on its circle and that every other node lies inside it.
 */
package layout.circular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.GraphMappings;
import y.graph.Node;
import y.graph.NodeMap;

class CircularLayouterTest {

    /** A square 0-3 and a pentagon 4-8 joined by the bridge 0-4, and a leaf 9 on node 8. */
    static Node[] twoBlocks(GraphMappings g) {
        // The indices matter to the tests: nodes 0-3 are the square, 4-8 the pentagon and 9 the
        // leaf, used as the ranges (0, 4) and (4, 9).
        Node[] n = new Node[10];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSize(n[i], 30, 30);
        }
        // The modulus closes each cycle, giving the edge 3-0 here and 8-4 in the pentagon loop.
        for (int i = 0; i < 4; i++) {
            g.createEdge(n[i], n[(i + 1) % 4]);
        }
        for (int i = 0; i < 5; i++) {
            g.createEdge(n[4 + i], n[4 + (i + 1) % 5]);
        }
        g.createEdge(n[0], n[4]);
        g.createEdge(n[8], n[9]);
        return n;
    }

    /**
     * Each center is divided by the count before it is added, so for the range 0 to 4 every node
     * adds a quarter of its coordinates; an empty range runs no division and gives (0, 0).
     */
    static Point2 centroid(GraphMappings g, Node[] n, int from, int to) {
        double x = 0, y = 0;
        for (int i = from; i < to; i++) {
            x += g.getCenterX(n[i]) / (to - from);
            y += g.getCenterY(n[i]) / (to - from);
        }
        return new Point2(x, y);
    }

    /** The common radius of the nodes around their centroid (asserting that they share one). */
    static double circle(GraphMappings g, Node[] n, int from, int to, Point2 c) {
        // The first node sets the radius, and every node in the range, including the first, must
        // match it within 1e-6.
        double r = c.distanceTo(g.getCenter(n[from]));
        for (int i = from; i < to; i++) {
            assertEquals(r, c.distanceTo(g.getCenter(n[i])), 1e-6);
        }
        return r;
    }

    static void assertNoOverlaps(GraphMappings g, Node[] n) {
        for (int i = 0; i < n.length; i++) {
            for (int j = i + 1; j < n.length; j++) {
                // Starting j at i + 1 checks each unordered pair once, and the message names the
                // pair.
                assertFalse(Rectangle2.intersects(g.getBounds(n[i]), g.getBounds(n[j])), i + " overlaps " + j);
            }
        }
    }

    @Test
    void eachBiconnectedPartGoesOnItsOwnCircle() {
        // the oriented mode runs one force-directed core layouter on both parts in turn
        for (byte mode : new byte[] {CircularLayouter.MODE_DEFAULT, CircularLayouter.MODE_ORIENTED}) {
            GraphMappings g = new GraphMappings();
            Node[] n = twoBlocks(g);
            // The count is taken before the layout so the test can require that the layout leaves
            // as many edges as it found.
            int edges = g.edgeCount();
            CircularLayouter layouter = new CircularLayouter();
            layouter.setLayoutMode(mode);
            layouter.doLayout(g);
            assertEquals(edges, g.edgeCount());
            assertEquals(n[0], g.firstNode());
            Point2 a = centroid(g, n, 0, 4), b = centroid(g, n, 4, 9);
            double ra = circle(g, n, 0, 4, a), rb = circle(g, n, 4, 9, b);
            // the circles, with the nodes on them, keep apart
            assertTrue(a.distanceTo(b) > ra + rb + 30, "circles overlap");
            // The leaf must sit more than a node width outside the pentagon's circle, not on it.
            assertTrue(b.distanceTo(g.getCenter(n[9])) > rb + 30, "leaf on the pentagon's circle");
            assertNoOverlaps(g, n);
        }

        // with the grouping style, the groups given are the circles: here 0-4 and 5-9
        GraphMappings h = new GraphMappings();
        Node[] m = twoBlocks(h);
        NodeMap groups = h.createNodeMap();
        for (int i = 0; i < m.length; i++) {
            // Integer division puts nodes 0-4 in group 0 and 5-9 in group 1, so node 4 of the
            // pentagon joins the square's group and the groups cut across the two cycles.
            groups.set(m[i], Integer.valueOf(i / 5));
        }
        h.addDataProvider(CircularLayouter.GROUPING_KEY, groups);
        CircularLayouter grouped = new CircularLayouter();
        grouped.setLayoutStyle((byte) 2);
        grouped.doLayout(h);
        // The returned radii are ignored; these calls are made only for the assertions inside
        // circle.
        circle(h, m, 0, 5, centroid(h, m, 0, 5));
        circle(h, m, 5, 10, centroid(h, m, 5, 10));
        assertNoOverlaps(h, m);
    }

    @Test
    void smallAndLargeNodesOnOneCircleDoNotOverlap() {
        GraphMappings g = new GraphMappings();
        Node[] n = new Node[6];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            // Even indices get 10x10 and odd ones 80x80, so around the six-cycle each small node
            // lies between two large ones.
            g.setSize(n[i], i % 2 == 0 ? 10 : 80, i % 2 == 0 ? 10 : 80);
        }
        for (int i = 0; i < n.length; i++) {
            g.createEdge(n[i], n[(i + 1) % n.length]);
        }
        new BaseLayouter().doLayout(g);
        assertNoOverlaps(g, n);
    }

    @Test
    void childAwareModePutsSomeNodesInsideWithoutOverlaps() {
        // a ring of twelve with chords: too large for one plain circle in this mode
        GraphMappings g = new GraphMappings();
        Node[] n = new Node[12];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSize(n[i], 30, 30);
        }
        for (int i = 0; i < n.length; i++) {
            g.createEdge(n[i], n[(i + 1) % n.length]);
        }
        // The bound i + 3 < 12 yields the chords 0-3, 3-6 and 6-9, and stops before index 9 would
        // need a node 12.
        for (int i = 0; i + 3 < n.length; i += 3) {
            g.createEdge(n[i], n[i + 3]);
        }
        CircularLayouter2 layouter = new CircularLayouter2();
        layouter.doLayout(g);
        int onCircle = layouter.getResultNodes().size();
        assertTrue(onCircle >= 8 && onCircle <= 12, "on the circle: " + onCircle);
        // The radius is measured from the origin, so these assertions hold only if the layout
        // centers the circle at (0, 0).
        double r = Math.hypot(g.getCenterX(layouter.getResultNodes().firstNode()), g.getCenterY(layouter.getResultNodes().firstNode()));
        for (int i = 0; i < n.length; i++) {
            double d = Math.hypot(g.getCenterX(n[i]), g.getCenterY(n[i]));
            // Nodes reported on the circle must lie exactly on the radius, and all others strictly
            // inside it.
            if (layouter.getResultNodes().contains(n[i])) {
                assertEquals(r, d, 1e-6);
            } else {
                assertTrue(d < r, "inner node outside the circle");
            }
        }
        assertNoOverlaps(g, n);
    }
}
