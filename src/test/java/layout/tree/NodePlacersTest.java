/*
 * Tests tree placement strategies by running each one as the default strategy of an EdgeData
 * layouter, on trees from TreeLayoutersTest and on hand-built trees, then checking the drawing
 * with TreeLayoutersTest.assertTreeDrawing and with local checks on node positions and edge paths.
 * Per-node strategies reach the layouter through a node map registered under
 * EdgeData.STRATEGY_KEY, and assistant children through AssistantPlacer.ASSISTANT_KEY. A shared
 * helper lays a graph out in place and returns it, so a drawing can be built, laid out and checked
 * in one expression.
 */
package layout.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.geometry.Point3;
import app.geometry.PointPath;
import app.layout.GraphMappings;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeMap;

class NodePlacersTest {

    /**
     * A fresh EdgeData per call, so no strategy carries over from an earlier layout.
     */
    static GraphMappings layout(GraphMappings g, LayoutStrategy placer) {
        EdgeData layouter = new EdgeData();
        layouter.setDefaultStrategy(placer);
        layouter.doLayout(g);
        return g;
    }

    /** Every edge's path starts at its parent and ends at its child. */
    static void assertEdgesJoinTheirNodes(GraphMappings g) {
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            PointPath path = g.getEdgePath(e);
            assertTrue(touches(g, e.source(), path.first()), "edge starts at its parent: " + e);
            assertTrue(touches(g, e.target(), path.last()), "edge ends at its child: " + e);
        }
    }

    /**
     * True when p lies inside the node's box or on its border, with getX and getY as the box's
     * top-left corner.
     */
    static boolean touches(GraphMappings g, Node n, Point2 p) {
        return g.getX(n) <= p.getX() && p.getX() <= g.getX(n) + g.getWidth(n)
            && g.getY(n) <= p.getY() && p.getY() <= g.getY(n) + g.getHeight(n);
    }

    @Test
    void placersPutEachParentAboveItsChildrenWithoutOverlaps() {
        // Each of the eight placers lays out three drawings: the small tree, the wide tree with
        // its last edge reversed, and the small tree with uneven widths.
        LayoutStrategy[] placers = {new PlacementUtils(), new SubtreePlacer(), new LeftRightPlacer(),
            new RotatedSubtreeLayouter(), new ChannelEdgeRouter(), new GridNodePlacer(), new SubtreeLayouter(),
            new AssistantPlacer()};
        for (int i = 0; i < placers.length; i++) {
            GraphMappings small = layout(TreeLayoutersTest.smallTree(), placers[i]);
            TreeLayoutersTest.assertTreeDrawing(small, true);
            assertEdgesJoinTheirNodes(small);
            GraphMappings wide = TreeLayoutersTest.wideTree();
            wide.reverseEdge(wide.lastEdge());
            layout(wide, placers[i]);
            TreeLayoutersTest.assertTreeDrawing(wide, true);
            // nodes of different widths keep the spacing to the subtrees beside them
            TreeLayoutersTest.assertTreeDrawing(layout(uneven(TreeLayoutersTest.smallTree()), placers[i]), true);
        }
    }

    @Test
    void placementUtilsKeepsALaterSubtreeClearOfAllChildrenPlacedBefore() {
        // the first and the last child have four children each, the middle one is a leaf
        for (byte side = 0; side < 2; side++) {
            GraphMappings g = new GraphMappings();
            Node r = TreeLayoutersTest.node(g);
            for (int i = 0; i < 3; i++) {
                Node c = TreeLayoutersTest.node(g);
                g.createEdge(r, c);
                for (int j = 0; i != 1 && j < 4; j++) {
                    g.createEdge(c, TreeLayoutersTest.node(g));
                }
            }
            TreeLayoutersTest.assertTreeDrawing(layout(g, new PlacementUtils(side, 40, 40)), false);
        }
    }

    @Test
    void shapesAlignToTheSidesThatTheyProjectTo() {
        TransformableShape shape = new TransformableShape(AbstractAligner.Matrix.identity,
            new EdgeData.EdgeDataInfo(null, 0, 0, 30, 20));
        // a line along x above the box and one along y right of it
        shape.alignLeft(new Point3(-50, 80, -10));
        shape.alignBottom(new Point3(-50, 80, 60));
        // Each projection reports the third value of the point passed to the matching align call:
        // -10 as x on the left, 60 as the maximum at the bottom.
        assertEquals(-10, shape.projectToLeft(new Point3(0)).getX());
        assertEquals(60, shape.projectToBottom(new Point3(0)).getMax());
    }

    static GraphMappings uneven(GraphMappings g) {
        for (y.graph.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            // Widths cycle 20, 35, 50 by node index modulo 3; the height stays 20.
            g.setSize(nc.node(), 20 + 15 * (nc.node().index() % 3), 20);
        }
        return g;
    }

    @Test
    void subtreePlacerRoutesChildrenOverABusBelowTheCenteredParent() {
        GraphMappings g = layout(TreeLayoutersTest.smallTree(), new SubtreePlacer());
        Node root = g.firstNode();
        double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
        for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
            Point2[] points = g.getEdgePath(ec.edge()).toArray();
            // down from the parent, along the bus, down into the child
            assertEquals(4, points.length);
            // The second and third points share y, so the bus segment is horizontal.
            assertEquals(points[1].getY(), points[2].getY());
            left = Math.min(left, g.getX(ec.edge().target()));
            right = Math.max(right, g.getX(ec.edge().target()) + g.getWidth(ec.edge().target()));
        }
        // The root's center lies strictly between the left side of its leftmost child and the
        // right side of its rightmost one.
        assertTrue(left < g.getCenterX(root) && g.getCenterX(root) < right);
    }

    @Test
    void subtreeAndAssistantPlacersCentreParentsKeepEvenLevelsAndRouteDownwards() {
        // three levels below the root, nodes of unequal sizes, each child of a node once
        int[] parents = {-1, 0, 0, 0, 1, 1, 2, 4, 4};
        LayoutStrategy[] placers = {new SubtreeLayouter(AbstractAligner.Matrix.identity, AbstractAligner.Alignment.CENTER),
            new AssistantPlacer()};
        for (int p = 0; p < placers.length; p++) {
            GraphMappings g = new GraphMappings();
            Node[] n = new Node[parents.length];
            for (int i = 0; i < n.length; i++) {
                n[i] = g.createNode();
                // Widths cycle 25, 35, 45 and heights alternate 20 and 25 by index; starting
                // centers lie four per row, 100 apart in x and y.
                g.setSize(n[i], 25 + 10 * (i % 3), 20 + 5 * (i % 2));
                g.setCenterCoords(n[i], 100 * (i % 4), 100 * (i / 4));
                if (i > 0) {
                    g.createEdge(n[parents[i]], n[i]);
                }
            }
            layout(g, placers[p]);
            for (int i = 0; p == 0 && i < n.length; i++) {
                if (n[i].outDegree() == 0) {
                    continue;
                }
                // the CENTER alignment puts the parent over the middle of its children's subtrees
                double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
                // Walking up from j stops at the first index not above i; since parents have
                // smaller indices, k equals i only when j lies in i's subtree. For i = 1, j = 7
                // goes 7, 4, 1 and counts, while for i = 2 it goes 7, 4, 1 and stops below 2.
                for (int j = i + 1; j < n.length; j++) {
                    int k = j;
                    while (k > i) {
                        k = parents[k];
                    }
                    if (k == i) {
                        left = Math.min(left, g.getX(n[j]));
                        right = Math.max(right, g.getX(n[j]) + g.getWidth(n[j]));
                    }
                }
                // left and right span all descendants of n[i], not only its children.
                assertEquals((left + right) / 2, g.getCenterX(n[i]), 1e-6, "centred: " + n[i]);
            }
            // every level is the same distance below the one above it: the spacing 20 below the
            // parent for the subtree layouter, and for the assistant placer, whose temporary node
            // stands below the parent's center, the same distance below that center
            double gap = p == 0 ? 20 : g.getY(n[1]) - g.getCenterY(n[0]);
            for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // For the subtree layouter the gap is taken from the parent's bottom, for the
                // assistant placer from its center, matching the gap chosen above.
                double above = p == 0 ? g.getY(e.source()) + g.getHeight(e.source()) : g.getCenterY(e.source());
                assertEquals(gap, g.getY(e.target()) - above, 1e-6, "gap: " + e);
                Point2[] points = g.getEdgePath(e).toArray();
                for (int i = 1; i < points.length; i++) {
                    // Points may stay level but never climb.
                    assertTrue(points[i - 1].getY() <= points[i].getY(), "path runs down: " + e);
                }
            }
        }
    }

    @Test
    void centerAlignerAndDelegatingPlacerKeepNodesApart() {
        GraphMappings g = layout(TreeLayoutersTest.smallTree(), new CenterAligner());
        TreeLayoutersTest.assertTreeDrawing(g, false);
        assertEdgesJoinTheirNodes(g);
        TreeLayoutersTest.assertTreeDrawing(layout(uneven(TreeLayoutersTest.wideTree()), new CenterAligner()), false);

        // the root's children split into a left and a right half, laid out by their own placers
        GraphMappings wide = TreeLayoutersTest.wideTree();
        wide.reverseEdge(wide.lastEdge());
        NodeMap strategies = wide.createNodeMap();
        // The map sets a DelegatingPlacer, with one PlacementUtils for each half, on the root
        // only; the layout runs with a PlacementUtils default.
        strategies.set(wide.firstNode(), new DelegatingPlacer(AbstractAligner.Matrix.identity,
            new PlacementUtils((byte) 0, (byte) 0, 40, 40), new PlacementUtils((byte) 0, (byte) 0, 40, 40)));
        wide.addDataProvider(EdgeData.STRATEGY_KEY, strategies);
        layout(wide, new PlacementUtils());
        assertEquals(11, wide.nodeCount());
        TreeLayoutersTest.assertTreeDrawing(wide, true);
        int leftOfRoot = 0, rightOfRoot = 0;
        for (EdgeCursor ec = wide.firstNode().outEdges(); ec.ok(); ec.next()) {
            double dx = wide.getCenterX(ec.edge().target()) - wide.getCenterX(wide.firstNode());
            // A child exactly below the root's center counts on neither side.
            leftOfRoot += dx < 0 ? 1 : 0;
            rightOfRoot += dx > 0 ? 1 : 0;
        }
        assertTrue(leftOfRoot >= 4 && rightOfRoot >= 4);
    }

    @Test
    void centerAlignerRoutesReachTheChildrenBesideTheParentWithoutCrossingThem() {
        // the root's first child and that child's first child stand beside their parents
        GraphMappings g = layout(TreeLayoutersTest.smallTree(), new CenterAligner());
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Point2[] p = g.getEdgePath(ec.edge()).toArray();
            for (int i = 1; i < p.length; i++) {
                for (y.graph.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                    Node v = nc.node();
                    // A segment fails when the bounding box of its two points overlaps a node's
                    // box in both axes; the comparisons are strict, so a segment that only touches
                    // a node's border passes.
                    boolean inX = Math.min(p[i - 1].getX(), p[i].getX()) < g.getX(v) + g.getWidth(v) && Math.max(p[i - 1].getX(), p[i].getX()) > g.getX(v);
                    boolean inY = Math.min(p[i - 1].getY(), p[i].getY()) < g.getY(v) + g.getHeight(v) && Math.max(p[i - 1].getY(), p[i].getY()) > g.getY(v);
                    assertFalse(inX && inY, ec.edge() + " runs through " + v);
                }
            }
        }
    }

    @Test
    void assistantsStandBesideTheParentAboveTheOtherChildren() {
        GraphMappings g = new GraphMappings();
        Node root = TreeLayoutersTest.node(g);
        NodeMap assistants = g.createNodeMap();
        Node[] children = new Node[4];
        for (int i = 0; i < children.length; i++) {
            children[i] = TreeLayoutersTest.node(g);
            g.createEdge(root, children[i]);
            // Children 0 and 1 are assistants, 2 and 3 regular children.
            assistants.setBool(children[i], i < 2);
        }
        g.addDataProvider(AssistantPlacer.ASSISTANT_KEY, assistants);
        layout(g, new AssistantPlacer());
        // the temporary node is gone again and every edge leaves the root
        assertEquals(5, g.nodeCount());
        assertEquals(4, root.outDegree());
        TreeLayoutersTest.assertTreeDrawing(g, true);
        // The first assistant must end at or above the first regular child's top, the second at or
        // above the second's.
        assertTrue(g.getY(children[0]) + g.getHeight(children[0]) <= g.getY(children[2]));
        assertTrue(g.getY(children[1]) + g.getHeight(children[1]) <= g.getY(children[3]));
    }

    @Test
    void aPlacerGivenForOneNodeOverridesTheDefault() {
        GraphMappings g = TreeLayoutersTest.smallTree();
        NodeMap strategies = g.createNodeMap();
        // the children of the root's first child go side by side to its left and right
        Node a = g.firstNode().firstOutEdge().target();
        strategies.set(a, new LeftRightPlacer());
        g.addDataProvider(EdgeData.STRATEGY_KEY, strategies);
        layout(g, new PlacementUtils());
        TreeLayoutersTest.assertTreeDrawing(g, true);
        double ax = g.getCenterX(a);
        boolean leftOfA = false, rightOfA = false;
        for (EdgeCursor ec = a.outEdges(); ec.ok(); ec.next()) {
            // The or-assignments record whether any child of a lies left and any right of a's
            // center.
            leftOfA |= g.getCenterX(ec.edge().target()) < ax;
            rightOfA |= g.getCenterX(ec.edge().target()) > ax;
        }
        assertTrue(leftOfA && rightOfA);
        GraphMappings twoParents = TreeLayoutersTest.smallTree();
        // An edge from the last node to a gives a a second parent, so the graph is no longer a
        // tree and canLayout must refuse it.
        twoParents.createEdge(twoParents.lastNode(), twoParents.firstNode().firstOutEdge().target());
        assertFalse(new EdgeData().canLayout(twoParents));
    }
}
