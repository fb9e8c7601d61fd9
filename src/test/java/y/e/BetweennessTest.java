/*
 * Checks node and edge betweenness on a four-node path and on a star with three leaves, undirected
 * and directed. The expected numbers count each ordered pair of end nodes once, so undirected node
 * scores are twice the directed ones on the path.
 */
package y.e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeMap;

class BetweennessTest {

    @Test
    void nodeAndEdgeBetweenness() {
        // the path 0-1-2-3
        Graph g = new Graph();
        Node[] v = new Node[4];
        for (int i = 0; i < 4; i++) {
            v[i] = g.createNode();
        }
        for (int i = 0; i < 3; i++) {
            g.createEdge(v[i], v[i + 1]);
        }
        NodeMap undirected = g.createNodeMap();
        Betweenness.nodeBetweenness(g, undirected, false);
        // Node 1 lies inside the paths 0-2 and 0-3 in both directions, 4 in all; directed only 0
        // to 2 and 0 to 3 remain, giving 2.
        assertArrayEquals(new double[] {0, 4, 4, 0}, values(undirected, v));
        NodeMap directed = g.createNodeMap();
        Betweenness.nodeBetweenness(g, directed, true);
        assertArrayEquals(new double[] {0, 2, 2, 0}, values(directed, v));
        EdgeSet edges = g.createEdgeMap();
        Betweenness.edgeBetweenness(g, edges, false);
        Edge[] e = g.getEdgeArray();
        // Edge scores count pairs ending at the edge's own nodes: 0-1 serves 0 to 1, 2 and 3 both
        // ways (6), and 1-2 serves the pairs 0-2, 0-3, 1-2 and 1-3 both ways (8).
        assertArrayEquals(new double[] {6, 8, 6}, new double[] {edges.getDouble(e[0]), edges.getDouble(e[1]),
                edges.getDouble(e[2])});

        // the centre of a star with three leaves lies on all 6 ordered leaf pairs
        Graph star = new Graph();
        Node c = star.createNode();
        for (int i = 0; i < 3; i++) {
            star.createEdge(c, star.createNode());
        }
        NodeMap sc = star.createNodeMap();
        Betweenness.nodeBetweenness(star, sc, false);
        assertEquals(6.0, sc.getDouble(c));
    }

    /**
     * Reads each node's score as a double, in the order of the array.
     */
    private static double[] values(NodeMap m, Node[] v) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = m.getDouble(v[i]);
        }
        return r;
    }
}
