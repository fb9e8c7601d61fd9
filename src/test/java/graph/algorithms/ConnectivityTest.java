/*
 * Tests component splitting and related structures on graphs built by GraphMaker from index pairs.
 * Connected components, labels, independent groups, bridge splitting and biconnected blocks are
 * each checked on small graphs whose answers can be counted by hand. The test ends with union-find
 * merging.
 */
package graph.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

class ConnectivityTest {

    @Test
    void componentsAndIndependentGroups() {
        // 0-1-2, 3-4 and the lone node 5
        GraphMaker m = new GraphMaker(6, 0, 1, 1, 2, 3, 4);
        // Only 0-1-2 has three nodes, so the first list is that component.
        NodeList[] cc = Connectivity.connectedComponents(m.graph);
        assertEquals(3, cc.length);
        assertEquals(3, cc[0].size());
        assertEquals(false, Connectivity.isConnected(m.graph));
        NodeMap label = m.graph.createNodeMap();
        // The count is returned, and each node gets a label that it shares with its component.
        assertEquals(3, Connectivity.labelComponents(m.graph, label));
        assertEquals(label.getInt(m.nodes[3]), label.getInt(m.nodes[4]));
        assertNotEquals(label.getInt(m.nodes[0]), label.getInt(m.nodes[5]));

        // ComponentFinder splits the nodes into groups without an edge inside a group
        NodeList[] groups = ComponentFinder.findComponents(m.graph);
        int total = 0;
        for (NodeList g : groups) {
            total += g.size();
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                    // No group may contain both ends of an edge; the total below shows that every
                    // node lands in some group.
                    assertEquals(false, g.contains(ec.edge().opposite(nc.node())));
                }
            }
        }
        assertEquals(6, total);
        // The finder leaves the graph's nodes and edges unchanged.
        assertEquals(6, m.graph.nodeCount());
        assertEquals(3, m.graph.edgeCount());

        // ComponentSplitter cuts two triangles joined by a bridge apart
        GraphMaker t = new GraphMaker(6, 0, 1, 1, 2, 2, 0, 3, 4, 4, 5, 5, 3, 2, 3);
        NodeMap ids = t.graph.createNodeMap();
        // The bridge 2-3 separates the triangles: 0 and 2 share an id, 2 and 3 do not.
        assertEquals(2, new ComponentSplitter().partition(t.graph, ids));
        assertEquals(ids.getInt(t.nodes[0]), ids.getInt(t.nodes[2]));
        assertNotEquals(ids.getInt(t.nodes[2]), ids.getInt(t.nodes[3]));
        // ComponentFinder2 orders all nodes of a biconnected graph, starting with the start edge
        NodeList order = new ComponentFinder2(new GraphMaker(4, 0, 1, 1, 2, 2, 3, 3, 0, 0, 2).graph).compute();
        // A four-cycle with the chord 0-2 is biconnected, so all four nodes are ordered.
        assertEquals(4, order.size());
    }

    @Test
    void biconnectedBlocksAndUnionFind() {
        // two triangles sharing node 2, and a bridge 4-5
        GraphMaker m = new GraphMaker(6, 0, 1, 1, 2, 2, 0, 2, 3, 3, 4, 4, 2, 4, 5);
        EdgeList[] blocks = Connectivity.biconnectedComponents(m.graph);
        assertEquals(3, blocks.length);
        int sizes = 0;
        for (EdgeList b : blocks) {
            // The block sizes are packed as decimal digits in list order: 1, then 13, then 133.
            // The bridge block of one edge therefore comes first, followed by the two triangles.
            sizes = sizes * 10 + b.size();
        }
        assertEquals(133, sizes);
        EdgeSet blockOf = m.graph.createEdgeMap();
        NodeMap cut = m.graph.createNodeMap();
        assertEquals(3, Connectivity.assignBlocks(m.graph, blockOf, cut));
        // Node 2 joins the two triangles and node 4 joins a triangle to the bridge, so both are
        // cut nodes.
        assertEquals(true, cut.getBool(m.nodes[2]));
        assertEquals(true, cut.getBool(m.nodes[4]));
        assertEquals(false, cut.getBool(m.nodes[0]));

        UnionFind uf = new UnionFind();
        UnionFind.Node a = uf.createSet("a"), b = uf.createSet("b"), c = uf.createSet("c"), d = uf.createSet("d");
        uf.union(a, b);
        uf.union(c, d);
        assertEquals(false, uf.connected(a, c));
        // Joining b and d links the pairs {a,b} and {c,d}, so a and c become connected through
        // that link.
        uf.union(b, d);
        assertEquals(true, uf.connected(a, c));
        assertEquals(uf.find(a), uf.find(d));
    }
}
