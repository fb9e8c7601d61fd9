package app.mirira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import graph.cursor.EmbeddedGraph;
import graph.cursor.KeyCursor;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;

class PlanarEmbedderTest {

    private static Graph graph(int n, int[][] edges) {
        Graph g = new Graph();
        Node[] v = new Node[n];
        for (int i = 0; i < n; i++)
            v[i] = g.createNode();
        for (int[] e : edges)
            g.createEdge(v[e[0]], v[e[1]]);
        return g;
    }

    private static int[][] grid3x3() {
        int[][] edges = new int[12][];
        int k = 0;
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++) {
                if (x < 2)
                    edges[k++] = new int[]{3 * y + x, 3 * y + x + 1};
                if (y < 2)
                    edges[k++] = new int[]{3 * y + x, 3 * y + x + 3};
            }
        return edges;
    }

    private static final int[][] K4 = {{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}};
    private static final int[][] K33 = {{0, 3}, {0, 4}, {0, 5}, {1, 3}, {1, 4}, {1, 5}, {2, 3}, {2, 4}, {2, 5}};
    /** two triangles that share node 2, a cut node */
    private static final int[][] BOWTIE = {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {4, 2}};

    private static PortAssigner embed(EmbeddedGraph embedded, boolean reroute) {
        Graph g = embedded.getGraph();
        PortAssigner sides = new PortAssigner(g);
        PlanarEmbedder embedder = new PlanarEmbedder();
        embedder.initialize(embedded);
        embedder.run(sides);
        embedder.setStEdges(g.createEdgeMap());
        embedder.setSourceNodes(g.createEdgeMap());
        embedder.setTargetNodes(g.createEdgeMap());
        embedder.setFixedEdges(g.createEdgeMap());
        embedder.setExitEdges(g.createEdgeMap());
        embedder.setNodeSet(g.createNodeMap());
        embedder.setEdgeRerouting(reroute);
        embedder.execute();
        return sides;
    }

    /**
     * The faces fit Euler's formula for the connected result (n - m + f = 2, a pair of reverse
     * edges counting once), and the directions form one order without cycles: an edge is forward
     * if its side is 1 or its reverse's side is 2. The edges added to bridge a cut node lose their
     * direction at the end; without them the order runs from a single source to a single sink.
     */
    private static void assertPlaneAndBipolar(EmbeddedGraph embedded, PortAssigner sides) {
        Graph g = embedded.getGraph();
        assertTrue(embedded.isValid());
        int faces = 0;
        for (KeyCursor kc = embedded.faces(); kc.ok(); kc.next())
            faces++;
        assertEquals(2, g.nodeCount() - g.edgeCount() / 2 + faces);
        int[] indegree = new int[g.nodeCount()];
        int[] outdegree = new int[g.nodeCount()];
        boolean undirected = false;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Edge r = embedded.getReverse(e);
            boolean forward = sides.getEdgeSide(e) == 1 || sides.getEdgeSide(r) == 2;
            boolean backward = sides.getEdgeSide(e) == 2 || sides.getEdgeSide(r) == 1;
            assertTrue(!forward || !backward, "edge " + e);
            undirected |= !forward && !backward;
            if (forward) {
                outdegree[e.source().index()]++;
                indegree[e.target().index()]++;
            }
        }
        // no cycle: nodes without in-edges can be taken away one after the other
        int sources = 0, sinks = 0, taken = 0;
        int[] in = indegree.clone();
        java.util.ArrayDeque<Node> ready = new java.util.ArrayDeque<>();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            sources += indegree[v.index()] == 0 ? 1 : 0;
            sinks += outdegree[v.index()] == 0 ? 1 : 0;
            if (in[v.index()] == 0)
                ready.add(v);
        }
        while (!ready.isEmpty()) {
            Node v = ready.poll();
            taken++;
            for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                Edge r = embedded.getReverse(e);
                if ((sides.getEdgeSide(e) == 1 || sides.getEdgeSide(r) == 2) && --in[e.target().index()] == 0)
                    ready.add(e.target());
            }
        }
        assertEquals(g.nodeCount(), taken);
        if (!undirected) {
            assertEquals(1, sources);
            assertEquals(1, sinks);
        }
    }

    @Test
    void planarGraphsAreEmbeddedAndDirectedFromOneSourceToOneSink() {
        int[][][] graphs = {K4, grid3x3(), BOWTIE};
        int[] nodes = {4, 9, 5};
        for (int i = 0; i < graphs.length; i++) {
            EmbeddedGraph embedded = new EmbeddedGraph(graph(nodes[i], graphs[i]));
            PortAssigner sides = embed(embedded, false);
            assertPlaneAndBipolar(embedded, sides);
            assertEquals(nodes[i], embedded.getGraph().nodeCount(), "no crossing in a planar graph");
            // each edge and its reverse; the cut node of the bowtie is bridged by one added edge
            assertEquals(2 * (graphs[i].length + (i == 2 ? 1 : 0)), embedded.getGraph().edgeCount());
        }
    }

    @Test
    void nonPlanarGraphsGetOneCrossingAlsoWhenRerouted() {
        int[][] k5 = new int[10][];
        int k = 0;
        for (int i = 0; i < 5; i++)
            for (int j = i + 1; j < 5; j++)
                k5[k++] = new int[]{i, j};
        for (int reroute = 0; reroute < 2; reroute++) {
            EmbeddedGraph k33 = new EmbeddedGraph(graph(6, K33));
            EmbeddedGraph k5e = new EmbeddedGraph(graph(5, k5));
            embed(k33, reroute == 1);
            embed(k5e, reroute == 1);
            // one crossing node each, where two edges cross: the plane embedding keeps Euler's rule
            assertTrue(k33.isValid());
            assertTrue(k5e.isValid());
            assertEquals(7, k33.getGraph().nodeCount());
            assertEquals(6, k5e.getGraph().nodeCount());
            assertEquals(4, k33.getGraph().getNodeArray()[6].outDegree());
            assertEquals(4, k5e.getGraph().getNodeArray()[5].outDegree());
        }
    }

    @Test
    void parallelEdgesSelfLoopsAndMissingSetup() {
        // a cycle of five with a chord twice and a self-loop, as in the library's example
        Graph g = graph(5, new int[][]{{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 0}, {0, 2}, {0, 2}, {3, 3}});
        EmbeddedGraph embedded = new EmbeddedGraph(g);
        embed(embedded, false);
        assertTrue(embedded.isValid());
        assertEquals(5, g.nodeCount());
        assertEquals(2 * 8, g.edgeCount());

        // an edgeless graph is left as it is
        Graph single = graph(1, new int[0][]);
        embed(new EmbeddedGraph(single), false);
        assertEquals(0, single.edgeCount());

        assertThrows(RuntimeException.class, () -> new PlanarEmbedder().execute());
    }
}
