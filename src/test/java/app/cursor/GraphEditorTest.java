/*
 * Checks two graph-editing helpers against small graphs whose edge counts can be worked out by
 * hand. The first test hides node sets and single edges with a GraphEditor, then restores them and
 * confirms that the structure and degrees match the original. The second test copies a whole graph
 * with its keyed node data, and then copies only part of it into a graph that already has nodes.
 */
package app.cursor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeList;
import y.graph.NodeMap;

class GraphEditorTest {

    @Test
    void hidingASubgraphRemovesItsEdgesAndUnhideAllPutsEverythingBack() {
        // a star: hub with three leaves, and a cycle of the leaves
        Graph g = new Graph();
        Node hub = g.createNode();
        // Each pass adds one hub-to-leaf edge and one edge to the next leaf around the cycle, so
        // the graph has 6 edges.
        Node[] leaf = {g.createNode(), g.createNode(), g.createNode()};
        for (int i = 0; i < 3; i++) {
            g.createEdge(hub, leaf[i]);
            g.createEdge(leaf[i], leaf[(i + 1) % 3]);
        }
        GraphEditor editor = new GraphEditor(g);
        // Hiding the hub and leaf 0 takes away the 3 hub edges, leaf 2 to leaf 0 and leaf 0 to
        // leaf 1. That is 5 hidden edges, and only leaf 1 to leaf 2 stays.
        editor.hide(new NodeList(new Node[] {hub, leaf[0]}));
        assertEquals(2, g.nodeCount());
        assertEquals(1, g.edgeCount());
        assertFalse(g.contains(hub));
        assertEquals(5, editor.hiddenEdges().size());
        editor.unhideAll();
        assertEquals(4, g.nodeCount());
        assertEquals(6, g.edgeCount());
        assertEquals(3, hub.outDegree());
        // Leaf 0 has its hub edge plus two cycle edges, so removing the one hub edge leaves the 2
        // cycle edges.
        assertEquals(2, leaf[0].degree() - 1);

        // a second graph: hide single edges, then bring them back in one step
        Graph h = new Graph();
        Node a = h.createNode(), b = h.createNode();
        Edge ab = h.createEdge(a, b), ba = h.createEdge(b, a);
        GraphEditor ed = new GraphEditor(h);
        // Both hide(Edge) and hideEdge are expected to record the edge, so that one restore brings
        // back both.
        ed.hide(ab);
        ed.hideEdge(ba);
        assertEquals(0, h.edgeCount());
        ed.restore();
        assertTrue(h.contains(ab) && h.contains(ba));
    }

    @Test
    void copierDuplicatesStructureAndCopiesKeyedData() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        g.createEdge(a, b);
        g.createEdge(b, c);
        NodeMap names = g.createNodeMap();
        names.set(a, "a");
        names.set(c, "c");
        g.addDataProvider("names", names);

        GraphCopier copier = new GraphCopier();
        copier.setCopyKeyedData(true);
        Graph copy = copier.duplicate(g);
        assertEquals(3, copy.nodeCount());
        assertEquals(2, copy.edgeCount());
        Node[] ns = copy.getNodeArray();
        // The copy is expected to keep node order, so the a-to-b edge shows up as ns[0] to ns[1].
        assertSame(ns[1], ns[0].firstOutEdge().target());
        assertEquals("a", copy.getDataProvider("names").get(ns[0]));
        assertEquals("c", copy.getDataProvider("names").get(ns[2]));

        // copying part of a graph into an existing one keeps only edges inside the part
        Graph target = new Graph();
        target.createNode();
        // Only b to c lies inside the chosen pair, so 1 edge is copied, and the node already in
        // target makes the count 3.
        NodeList added = new GraphCopier().copyGraphWith(g, new NodeList(new Node[] {b, c}).nodes(), target);
        assertEquals(2, added.size());
        assertEquals(3, target.nodeCount());
        assertEquals(1, target.edgeCount());
    }
}
