/*
 * Tests the core graph classes: creating, removing and reinserting nodes and edges with the index
 * updates that follow, inserting edges at chosen places in the incidence lists, rewiring and
 * reversing edges, node and edge maps, data providers and array-backed maps, NodeList and EdgeList
 * operations, and the sequence of events a graph listener receives. The walk helper turns any
 * cursor into a string of element indices so a whole order can be checked in one assert.
 */
package y.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import y.util.Maps;

class GraphModelTest {

    private static String walk(NodeIterator c) {
        StringBuilder sb = new StringBuilder();
        for (; c.ok(); c.next()) {
            Object o = c.current();
            // Anything that is not an Edge is cast to Node.
            sb.append(o instanceof Edge ? "e" + ((Edge) o).index() : "n" + ((Node) o).index());
        }
        return sb.toString();
    }

    @Test
    void createRemoveAndRewireKeepIndicesAndIncidenceLists() {
        // a path a->b->c
        Graph path = new Graph();
        Node a = path.createNode(), b = path.createNode(), c = path.createNode();
        Edge ab = path.createEdge(a, b), bc = path.createEdge(b, c);
        assertEquals(3, path.nodeCount());
        assertEquals("n0n1n2", walk(path.nodes()));
        assertSame(b, ab.opposite(a));
        assertSame(bc, b.firstOutEdge());
        // Removing b also removes both its edges, and c's index drops from 2 to 1 so indices stay
        // dense.
        path.removeNode(b);
        assertEquals(2, path.nodeCount());
        assertEquals(0, path.edgeCount());
        assertEquals(1, c.index());
        assertNull(b.getGraph());
        // b must be back before ab, whose ends must both be in the graph; b comes back at the next
        // index, 2.
        path.reInsertNode(b);
        path.reInsertEdge(ab);
        assertEquals(2, b.index());
        assertSame(ab, a.firstOutEdge());

        // a triangle with a self-loop, and edges placed before others
        Graph tri = new Graph();
        Node u = tri.createNode(), v = tri.createNode(), w = tri.createNode();
        Edge uv = tri.createEdge(u, v), uw = tri.createEdge(u, w), ww = tri.createEdge(w, w);
        // uFirst (e3) goes before uv in u's out-list, and the next edge (e4) right after uFirst,
        // giving e3 e4 e0 e1.
        Edge uFirst = tri.createEdge(u, uv, v, null, Graph.BEFORE, Graph.AFTER);
        tri.createEdge(u, uFirst, v, null, Graph.AFTER, Graph.AFTER);
        assertEquals("e3e4e0e1", walk(u.outEdges()));
        // Successors follow the out-edge order: e3, e4 and e0 lead to v (n1), e1 to w (n2).
        assertEquals("n1n1n1n2", walk(u.successors()));
        // The self-loop counts twice: uw in plus the loop's out and in ends make 3.
        assertEquals(3, w.degree());
        assertSame(ww, w.selfLoop());
        // move uw so that it enters v first, then turn it around
        tri.changeEdge(uw, u, v);
        assertSame(v, uw.target());
        // v now has uv, uFirst, e4 and uw coming in.
        assertEquals(4, v.inDegree());
        tri.reverseEdge(uv);
        assertSame(v, uv.source());
        assertSame(uv, v.firstOutEdge());
        // After the reversal uv leaves v's in-list, leaving e3, e4 and uw.
        assertEquals("e3e4e1", walk(v.inEdges()));
        // Node a belongs to another graph, so the edge is rejected.
        assertThrows(IllegalArgumentException.class, () -> tri.createEdge(u, a));
    }

    @Test
    void mapsAndDataProvidersHoldValuesPerElement() {
        Graph g = new Graph();
        Node n1 = g.createNode(), n2 = g.createNode();
        Edge e = g.createEdge(n1, n2);
        NodeMap nm = g.createNodeMap();
        EdgeSet em = g.createEdgeMap();
        nm.setInt(n1, 7);
        nm.setBool(n2, true);
        em.setDouble(e, 2.5);
        assertEquals(7, nm.getInt(n1));
        assertTrue(nm.getBool(n2));
        // A node with no value set reads as false.
        assertFalse(nm.getBool(g.createNode()));
        assertEquals(2.5, em.getDouble(e));
        // Creating a map registers it with the graph, and disposing unregisters it.
        assertEquals(1, g.getRegisteredNodeMaps().length);
        g.disposeNodeMap(nm);
        assertEquals(0, g.getRegisteredNodeMaps().length);

        g.addDataProvider("weights", em);
        assertSame(em, g.getDataProvider("weights"));
        g.removeDataProvider("weights");
        assertNull(g.getDataProvider("weights"));

        // array maps read and write the element's slot
        int[] ranks = new int[g.nodeCount()];
        NodeMap rankMap = Maps.createIntNodeMap(ranks);
        rankMap.setInt(n2, 4);
        // n2 has index 1, so the write lands in ranks[1] and reads back as a double too.
        assertEquals(4, ranks[1]);
        assertEquals(4.0, rankMap.getDouble(n2));
    }

    @Test
    void nodeAndEdgeListsActAsQueuesStacksAndSortableLists() {
        Graph g = new Graph();
        NodeList nl = new NodeList();
        Node[] ns = new Node[4];
        for (int i = 0; i < ns.length; i++) {
            ns[i] = g.createNode();
            nl.add(ns[i]);
        }
        // Removes the cell of n1, leaving n0 n2 n3.
        ListCell second = nl.firstCell().succ();
        nl.removeCell(second);
        assertEquals("n0n2n3", walk(nl.nodes()));
        // push and popNode work on the same end, so the pushed node comes straight back.
        nl.push(ns[1]);
        assertSame(ns[1], nl.popNode());
        // Sorts by descending index.
        nl.sort((x, y) -> ((Node) y).index() - ((Node) x).index());
        assertEquals("n3n2n0", walk(nl.cursor()));
        assertSame(ns[0], nl.lastNode());

        EdgeList el = new EdgeList();
        el.add(g.createEdge(ns[0], ns[1]));
        // addFirst puts the edge from ns[1] in front of the one from ns[0].
        el.addFirst(g.createEdge(ns[1], ns[2]));
        assertEquals(2, el.toEdgeArray().length);
        assertSame(ns[1], el.firstEdge().source());
        el.reverse();
        // After reversing, the edge from ns[0] is in front and popEdge takes it off, leaving one
        // edge.
        assertSame(ns[0], el.popEdge().source());
        assertTrue(el.size() == 1 && !el.isEmpty());
    }

    @Test
    void listenersHearEveryChangeInOrder() {
        Graph g = new Graph();
        List types = new ArrayList();
        g.addGraphListener(ev -> types.add(Integer.valueOf(ev.getType())));
        Node a = g.createNode(), b = g.createNode();
        Edge e = g.createEdge(a, b);
        g.changeEdge(e, b, a);
        g.removeNode(a);
        g.reInsertNode(a);
        // The ten event types must arrive in exactly this order for the two node creations, the
        // edge creation, the rewiring, the removal and the reinsertion.
        assertEquals(List.of(0, 0, 1, 8, 9, 2, 4, 5, 3, 6), types);
    }
}
