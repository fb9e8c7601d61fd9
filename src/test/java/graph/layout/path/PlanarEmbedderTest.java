package graph.layout.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import graph.cursor.EmbeddedGraph;
import y.graph.Graph;
import y.graph.Node;

class PlanarEmbedderTest {

    private static Graph complete(int n) {
        Graph g = new Graph();
        Node[] v = new Node[n];
        for (int i = 0; i < n; i++)
            v[i] = g.createNode();
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                g.createEdge(v[i], v[j]);
        return g;
    }

    private static Graph k33() {
        Graph g = new Graph();
        Node[] v = new Node[6];
        for (int i = 0; i < 6; i++)
            v[i] = g.createNode();
        for (int i = 0; i < 3; i++)
            for (int j = 3; j < 6; j++)
                g.createEdge(v[i], v[j]);
        return g;
    }

    /**
     * A w x h grid with one diagonal per cell. With a frame, one more node joins every border
     * node, so that every face is a triangle; crossed then adds the other diagonal of cell (1, 0).
     */
    private static Graph strip(int w, int h, boolean frame, boolean crossed) {
        Graph g = new Graph();
        Node[][] v = new Node[w][h];
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                v[x][y] = g.createNode();
        Node outside = frame ? g.createNode() : null;
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) {
                if (x + 1 < w)
                    g.createEdge(v[x][y], v[x + 1][y]);
                if (y + 1 < h)
                    g.createEdge(v[x][y], v[x][y + 1]);
                if (x + 1 < w && y + 1 < h)
                    g.createEdge(v[x][y], v[x + 1][y + 1]);
                if (frame && (x == 0 || y == 0 || x == w - 1 || y == h - 1))
                    g.createEdge(outside, v[x][y]);
            }
        if (crossed)
            g.createEdge(v[2][0], v[1][1]);
        return g;
    }

    @Test
    void triangulatedStripsAreEmbeddedAndACrossingIsRejected() {
        for (int w = 2; w <= 5; w++)
            for (int h = 2; h <= 4; h++)
                for (int frame = 0; frame < 2; frame++) {
                    String name = w + "x" + h + (frame == 1 ? " framed" : "");
                    assertTrue(new PlanarEmbedder().accepts(strip(w, h, frame == 1, false)), name);
                    assertTrue(new PathLayering().accepts(strip(w, h, frame == 1, false)), name);
                    EmbeddedGraph embedded = new EmbeddedGraph(strip(w, h, frame == 1, false));
                    assertTrue(new PlanarEmbedder().embed(embedded), name);
                    // each edge has its reverse, and nodes - edges + faces = 2
                    assertTrue(embedded.isValid(), name);
                }
        // a planar graph in which a node still held by a single edge is walked past: the side of
        // that edge must come from the walk, not from the list; then again with a self-loop and a
        // second edge between two nodes
        int[][] edges = {{0, 4}, {0, 3}, {0, 5}, {0, 1}, {1, 2}, {1, 4}, {2, 4}, {2, 3}, {3, 5}};
        for (int extra = 0; extra <= 2; extra += 2) {
            Graph g = new Graph();
            Node[] v = new Node[6];
            for (int i = 0; i < v.length; i++)
                v[i] = g.createNode();
            for (int[] e : edges)
                g.createEdge(v[e[0]], v[e[1]]);
            if (extra > 0) {
                g.createEdge(v[2], v[2]);
                g.createEdge(v[3], v[0]);
            }
            EmbeddedGraph embedded = new EmbeddedGraph(g);
            assertTrue(new PlanarEmbedder().embed(embedded));
            assertTrue(embedded.isValid());
            assertEquals(2 * (edges.length + extra), g.edgeCount());
        }
        // framed, every face is a triangle (3n - 6 edges); one edge more can't be planar
        assertFalse(new PlanarEmbedder().accepts(strip(4, 3, true, true)));
        assertFalse(new PathLayering().accepts(strip(3, 4, true, true)));
    }

    @Test
    void planarityTestAcceptsPlanarAndRejectsKuratowskiGraphs() {
        assertTrue(new PathLayering().accepts(complete(4)));
        assertTrue(new PlanarEmbedder().accepts(complete(4)));
        Graph k5MinusEdge = complete(5);
        k5MinusEdge.removeEdge(k5MinusEdge.firstEdge());
        assertTrue(new PathLayering().accepts(k5MinusEdge));
        assertFalse(new PathLayering().accepts(complete(5)));
        assertFalse(new PlanarEmbedder().accepts(k33()));
    }
}
