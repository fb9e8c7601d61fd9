/*
 * Covers shortest-path routines on small directed graphs whose edge weights are given in edge
 * creation order. Dijkstra, DAG paths, breadth-first distances, Bellman-Ford and cheapest-first
 * path enumeration are each checked against hand-computed results, with the isolated node 4
 * staying at infinity.
 */
package graph.algorithms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeList;
import y.util.Maps;

class ShortestPathsTest {

    private static final double INF = Double.POSITIVE_INFINITY;

    @Test
    void dijkstraDagAndBreadthFirst() {
        // 0->1 (1), 1->2 (2), 0->2 (5), 2->3 (1); node 4 is isolated
        GraphMaker m = new GraphMaker(5, 0, 1, 1, 2, 0, 2, 2, 3);
        double[] w = {1, 2, 5, 1};
        double[] d = new double[5];
        Edge[] pred = new Edge[5];
        // Node 2 is reached at 1 + 2 = 3 through node 1, which beats the direct 5; node 3 then
        // lies at 3 + 1 = 4.
        ShortestPaths.dijkstraInto(m.graph, m.nodes[0], true, w, d, pred);
        assertArrayEquals(new double[] {0, 1, 3, 4, INF}, d);
        // The predecessor of node 2 comes from node 1, because the path through 1 is cheaper.
        assertEquals(m.nodes[1], pred[2].source());
        assertEquals(true, ShortestPaths.dagShortestPaths(m.graph, m.nodes[0], w, d));
        assertArrayEquals(new double[] {0, 1, 3, 4, INF}, d);
        // Breadth-first counts edges, so the direct edge 0->2 gives node 2 distance 1.
        ShortestPaths.breadthFirstDistances(m.graph, m.nodes[0], true, d);
        assertArrayEquals(new double[] {0, 1, 1, 2, INF}, d);
        // Undirected from node 3: node 2 is one step away, and nodes 0 and 1 two steps.
        ShortestPaths.breadthFirstDistances(m.graph, m.nodes[3], false, d);
        assertArrayEquals(new double[] {2, 2, 1, 0, INF}, d);
        EdgeList path = ShortestPaths.shortestPath(m.graph, m.nodes[0], m.nodes[3], true, w);
        assertEquals(3, path.size());

        // a negative edge, then a negative cycle, which the DAG variant also refuses
        assertEquals(true, ShortestPaths.bellmanFord(m.graph, m.nodes[0], true, new double[] {1, 2, -1, 1}, d));
        // With 0->2 at -1, node 2 drops to -1 and node 3 to 0, while node 1 stays at 1.
        assertArrayEquals(new double[] {0, 1, -1, 0, INF}, d);
        // The new edge 2->0 has index 4 and weight -4, so the cycle 0->1->2->0 costs 1 + 2 - 4 =
        // -1. It also makes the graph cyclic, which the DAG variant refuses.
        m.graph.createEdge(m.nodes[2], m.nodes[0]);
        double[] cyc = {1, 2, 5, 1, -4};
        assertEquals(false, ShortestPaths.bellmanFord(m.graph, m.nodes[0], true, cyc, new double[5]));
        assertEquals(false, ShortestPaths.dagShortestPaths(m.graph, m.nodes[0], cyc, new double[5]));
    }

    @Test
    void longestChainAndPathEnumeration() {
        GraphMaker m = new GraphMaker(4, 0, 1, 1, 2, 0, 2, 2, 3);
        // findShortestPath counts edges and keeps the greatest total: the chain 0-1-2-3, from its end
        EdgeList chain = GraphAlgorithms.findShortestPath(m.graph);
        assertEquals(3, chain.size());
        // The first edge ends at node 3, so the list runs from the chain's end back to its start.
        assertEquals(m.nodes[3], chain.firstEdge().target());
        assertEquals(4, m.graph.nodeCount());

        // k shortest paths by weight: 0-1-2-3 costs 4, 0-2-3 costs 6; only two exist
        Config paths = ShortestPaths.findPaths(m.graph, Maps.createDoubleEdgeMap(new double[] {1, 2, 5, 1}),
                m.nodes[0], m.nodes[3], 3);
        // Three paths are asked for but only two exist, and the result holds just those.
        assertEquals(2, paths.size());
        assertEquals(3, ((EdgeList) paths.first()).size());
        assertEquals(2, ((EdgeList) paths.last()).size());
        assertEquals(2, GraphAlgorithms.findChains(m.graph, m.nodes[0], m.nodes[3], true).length);
        assertEquals(0, GraphAlgorithms.findChains(m.graph, m.nodes[3], m.nodes[0], true).length);
        // Undirected from 1 to 3 gives 1-2-3 and 1-0-2-3; directed from 0 to 2 gives 0-1-2 and
        // 0-2.
        assertEquals(Arrays.asList(2, 2), Arrays.asList(
                GraphAlgorithms.findChains(m.graph, m.nodes[1], m.nodes[3], false).length,
                GraphAlgorithms.findChains(m.graph, m.nodes[0], m.nodes[2], true).length));
    }

    @Test
    void pathsComeCheapestFirst() {
        // five routes from 0 to 1, over 2 to 6, that cost 5, 1, 4, 2 and 3
        GraphMaker m = new GraphMaker(7, 0, 2, 2, 1, 0, 3, 3, 1, 0, 4, 4, 1, 0, 5, 5, 1, 0, 6, 6, 1);
        // Even indices are the edges 0->k and odd indices the free edges k->1, so each route costs
        // exactly its first edge.
        double[] w = {5, 0, 1, 0, 4, 0, 2, 0, 3, 0};
        Config paths = ShortestPaths.findPaths(m.graph, Maps.createDoubleEdgeMap(w), m.nodes[0], m.nodes[1], 5);
        double[] costs = new double[paths.size()];
        for (int i = 0; i < costs.length; i++) {
            // Each route's cost is read from its first edge's index.
            costs[i] = w[((EdgeList) paths.get(i)).firstEdge().index()];
        }
        assertArrayEquals(new double[] {1, 2, 3, 4, 5}, costs);
    }
}
