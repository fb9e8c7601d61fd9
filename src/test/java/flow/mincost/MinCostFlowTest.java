/*
 * Solves one small supply-and-demand network three times: without lower bounds, with a lower bound
 * on a->t, and with a larger supply. Capacities, costs and bounds are int arrays read in edge
 * creation order: s->a, s->b, a->b, a->t, b->t.
 */
package flow.mincost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeMap;
import y.util.DataProviders;

class MinCostFlowTest {

    @Test
    void minimumCostWithSuppliesAndLowerBounds() {
        // s->a cap 3 cost 1, s->b 2/2, a->b 1/1, a->t 2/3, b->t 3/1
        Graph g = new Graph();
        Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
        Edge[] e = {g.createEdge(s, a), g.createEdge(s, b), g.createEdge(a, b), g.createEdge(a, t), g.createEdge(b, t)};
        DataMap cap = DataProviders.fromIntArray(new int[] {3, 2, 1, 2, 3});
        DataMap cost = DataProviders.fromIntArray(new int[] {1, 2, 1, 3, 1});
        NodeMap supply = g.createNodeMap();
        // Supply at s and demand at t must cancel, 4 and -4 here.
        supply.setInt(s, 4);
        supply.setInt(t, -4);
        EdgeSet flow = g.createEdgeMap();
        // two units over s-b-t and one over s-a-b-t cost 3 each, one over s-a-t costs 4
        assertEquals(13, new MinCostFlow().solve(g, DataProviders.constant(null), cap, cost, supply, flow,
                g.createNodeMap()));
        int[] f = new int[5];
        for (int i = 0; i < 5; i++) {
            f[i] = flow.getInt(e[i]);
        }
        // Cost check: 2*1 + 2*2 + 1*1 + 1*3 + 3*1 = 13, matching the returned value.
        assertArrayEquals(new int[] {2, 2, 1, 1, 3}, f);
        // at least two units on a->t: 2 * 4 over s-a-t plus 2 * 3 over s-b-t
        assertEquals(14, new MinCostFlow().solve(g, DataProviders.fromIntArray(new int[] {0, 0, 0, 2, 0}), cap, cost,
                supply, g.createEdgeMap(), null));
        // Five units fill both edges out of s (3 + 2), so every edge is saturated: 3*1 + 2*2 + 1*1
        // + 2*3 + 3*1 = 17.
        supply.setInt(s, 5);
        supply.setInt(t, -5);
        assertEquals(17, new MinCostFlow().solve(g, DataProviders.constant(null), cap, cost, supply,
                g.createEdgeMap(), null));
    }
}
