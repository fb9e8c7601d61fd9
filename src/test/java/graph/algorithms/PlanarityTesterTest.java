/*
 * Runs the planarity test on K3,3 with and without an attached triangle, on the cube and on a
 * wheel. For the cube it also checks that every edge keeps its count and source after the test.
 */
package graph.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;

class PlanarityTesterTest {

    /** K3,3 on nodes 0..5 plus, when withTail, a triangle hanging at node 0. */
    private static Graph k33(boolean withTail) {
        Graph g = new Graph();
        Node[] v = new Node[6];
        for (int i = 0; i < 6; i++)
            v[i] = g.createNode();
        // Each of nodes 0..2 is joined to each of 3..5, giving nine edges.
        for (int i = 0; i < 3; i++)
            for (int j = 3; j < 6; j++)
                g.createEdge(v[i], v[j]);
        // The tail adds a separate planar block at node 0, and the K3,3 block still makes the
        // whole graph non-planar.
        if (withTail) {
            Node a = g.createNode();
            Node b = g.createNode();
            g.createEdge(v[0], a);
            g.createEdge(a, b);
            g.createEdge(b, v[0]);
        }
        return g;
    }

    /** The cube: 8 nodes, 12 edges, planar, every block large enough to be tested. */
    private static Graph cube() {
        Graph g = new Graph();
        Node[] v = new Node[8];
        for (int i = 0; i < 8; i++)
            v[i] = g.createNode();
        // Each node links to the three nodes that differ from it in one bit, and only toward the
        // higher index, so each edge is made once: for example node 0 links to 1, 2 and 4. That
        // gives 12 edges in all.
        for (int i = 0; i < 8; i++)
            for (int bit = 1; bit < 8; bit <<= 1)
                if ((i ^ bit) > i)
                    g.createEdge(v[i], v[i ^ bit]);
        return g;
    }

    @Test
    void kuratowskiBlocksAreFoundAndTheGraphIsLeftAsItWas() {
        assertFalse(new PlanarityTester().testPlanarity(k33(false)));
        assertFalse(new PlanarityTester().testPlanarity(k33(true)));

        Graph g = cube();
        Edge[] edges = g.getEdgeArray();
        // Sources are recorded before the test, so any edge left reversed would show up as a
        // changed source.
        Node[] sources = new Node[edges.length];
        for (int i = 0; i < edges.length; i++)
            sources[i] = edges[i].source();
        assertTrue(new PlanarityTester().testPlanarity(g));
        // the test reverses and hides edges while it runs; all come back as they were
        assertEquals(12, g.edgeCount());
        assertEquals(8, g.nodeCount());
        for (int i = 0; i < edges.length; i++)
            assertSame(sources[i], edges[i].source());

        // a wheel with seven spokes: one block of 14 edges, planar
        Graph wheel = new Graph();
        Node hub = wheel.createNode();
        Node[] rim = new Node[7];
        for (int i = 0; i < rim.length; i++)
            rim[i] = wheel.createNode();
        for (int i = 0; i < rim.length; i++) {
            wheel.createEdge(hub, rim[i]);
            // The modulo closes the rim from rim[6] back to rim[0], giving 7 spokes plus 7 rim
            // edges.
            wheel.createEdge(rim[i], rim[(i + 1) % rim.length]);
        }
        assertTrue(new PlanarityTester().testPlanarity(wheel));
    }
}
