package layout.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import app.layout.LayoutChecks;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeMap;

class TreeLayoutersTest {

    /** A root with two children, the first of them with three children of its own. */
    static GraphMappings smallTree() {
        GraphMappings g = new GraphMappings();
        Node r = node(g), a = node(g), b = node(g);
        g.createEdge(r, a);
        g.createEdge(r, b);
        for (int i = 0; i < 3; i++) {
            g.createEdge(a, node(g));
        }
        return g;
    }

    /** A node with ten leaf children, the edge of the last one pointing towards it. */
    static GraphMappings wideTree() {
        GraphMappings g = new GraphMappings();
        Node r = node(g);
        for (int i = 0; i < 10; i++) {
            g.createEdge(r, node(g));
        }
        g.reverseEdge(g.lastEdge());
        return g;
    }

    static Node node(GraphMappings g) {
        Node n = g.createNode();
        g.setSize(n, 30, 20);
        return n;
    }

    /** Each edge runs from a parent above to a child below (if levels is set) and no two nodes overlap. */
    static void assertTreeDrawing(LayoutGraph g, boolean levels) {
        for (EdgeCursor ec = g.edges(); levels && ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertTrue(g.getY(e.source()) + g.getHeight(e.source()) < g.getY(e.target()), "parent above child: " + e);
        }
        assertEquals(0, LayoutChecks.overlaps(g), "overlaps");
    }

    @Test
    void treeLayouterPlacesLevelsBelowEachOtherAndRejectsCycles() {
        GraphMappings small = smallTree();
        TreeLayouter layouter = new TreeLayouter();
        layouter.doLayout(small);
        assertTreeDrawing(small, true);

        GraphMappings wide = wideTree();
        Edge reversed = wide.lastEdge();
        Node root = wide.firstNode();
        layouter.doLayout(wide);
        // the only node without incoming edges becomes the root; the edge keeps its direction
        assertEquals(root, reversed.target());
        assertTrue(wide.getCenterY(reversed.source()) < wide.getCenterY(root));
        assertTreeDrawing(wide, false);

        GraphMappings cycle = smallTree();
        cycle.createEdge(cycle.lastNode(), cycle.firstNode());
        assertFalse(layouter.canLayout(cycle));
        assertThrows(GraphException.class, () -> layouter.doLayoutCore(cycle));
    }

    @Test
    void hvTreeLayouterKeepsChildrenRightOfOrBelowTheirParent() {
        GraphMappings g = smallTree();
        new HVTreeLayouter().doLayout(g);
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Node p = ec.edge().source(), c = ec.edge().target();
            assertTrue(g.getX(c) > g.getX(p) || g.getY(c) > g.getY(p));
        }
        assertTreeDrawing(g, false);
    }

    @Test
    void hvTreeLayouterPlacesAChildThatTheOrientationMapLeavesOut() {
        GraphMappings g = smallTree();
        Node root = g.firstNode();
        NodeMap orientation = g.createNodeMap();
        orientation.set(root, HVTreeLayouter.VERTICAL_SUBTREE_KEY);
        g.addDataProvider(HVTreeLayouter.SUBTREE_ORIENTATION_KEY, orientation);
        new HVTreeLayouter().doLayout(g);
        // the root's children are stacked below it and right of it, the unmapped one included
        for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
            Node c = ec.edge().target();
            assertTrue(g.getX(c) > g.getX(root) && g.getY(c) > g.getY(root));
        }
    }

    @Test
    void treeReductionStageLaysOutTheSpanningTreeOfAGraphWithCycles() {
        GraphMappings g = smallTree();
        Node last = g.lastNode();
        g.createEdge(last, g.firstNode());
        // a second component makes the stage add and then remove a connecting edge
        node(g);
        int edges = g.edgeCount();
        TreeReductionStage stage = new TreeReductionStage();
        stage.addChild(new TreeLayouter());
        LayouterKeys core = stage.getChild();
        assertFalse(core.canLayout(g));
        stage.doLayout(g);
        assertEquals(edges, g.edgeCount());
        assertTreeDrawing(g, false);
    }

    @Test
    void treeComponentLayouterHandsTreesAndForestsToItsOuterLayouter() {
        TreeComponentLayouter layouter = new TreeComponentLayouter(new EdgeData());
        assertFalse(layouter.canLayout(smallTree()));
        layouter.addChild(new TreeLayouter());
        GraphMappings forest = smallTree();
        Node r = node(forest);
        forest.createEdge(r, node(forest));
        int edges = forest.edgeCount();
        assertTrue(layouter.canLayout(forest));
        layouter.doLayout(forest);
        assertEquals(edges, forest.edgeCount());
        assertTreeDrawing(forest, true);

        // a triangle beside a single edge is no forest: the triangle is collapsed and both keep
        // their edges
        GraphMappings g = new GraphMappings();
        Node a = node(g), b = node(g), c = node(g), d = node(g), e = node(g);
        Edge[] all = {g.createEdge(a, b), g.createEdge(b, c), g.createEdge(c, a), g.createEdge(d, e)};
        TreeComponentLayouter components = new TreeComponentLayouter(new app.layout.random.RandomLayouter());
        components.addChild(new app.layout.random.RandomLayouter());
        components.doLayout(g);
        assertEquals(5, g.nodeCount());
        assertEquals(all.length, g.edgeCount());
        for (Edge edge : all) {
            assertTrue(g.contains(edge), "edge " + edge);
        }
    }
}
