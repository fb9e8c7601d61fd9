package graph.layout.path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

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
