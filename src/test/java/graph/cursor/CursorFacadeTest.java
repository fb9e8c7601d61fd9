package graph.cursor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;

class CursorFacadeTest {

    @Test
    void missingEdgesAreCountedAndRoutedThroughTheFaces() {
        // K3,3 less the edge 2-5 is planar; the edge needs one crossing
        Graph g = new Graph();
        Node[] v = new Node[6];
        for (int i = 0; i < 6; i++)
            v[i] = g.createNode();
        Edge missing = null;
        for (int i = 0; i < 3; i++)
            for (int j = 3; j < 6; j++)
                missing = g.createEdge(v[i], v[j]);
        g.hideEdge(missing);
        // and a chord of the hexagon face: no crossing
        Edge chord = g.createEdge(v[0], v[1]);
        g.hideEdge(chord);
        EmbeddedGraph embedded = new EmbeddedGraph(g);
        assertTrue(new graph.layout.path.PlanarEmbedder().embed(embedded));
        CursorFacade facade = new CursorFacade(embedded);
        assertEquals(1, facade.count(new EdgeList(missing)));
        EdgeList both = new EdgeList(missing);
        both.add(chord);
        facade.processAll(both);
        assertTrue(embedded.isValid());
        assertEquals(7, g.nodeCount());
        // 8 edges, the crossed one in two halves, the routed one in two stubs, and the chord
        assertEquals(2 * 12, g.edgeCount());
        assertEquals(2, new EdgeList(embedded.getStubs(missing)).size());
    }
}
