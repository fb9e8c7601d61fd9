package graph.algorithms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.NodeMap;
import y.util.DataProviders;

class NetworkFlowTest {

    @Test
    void maximumAndMinimumCostFlows() {
        // s=0, a=1, b=2, t=3: s->a cap 3 cost 1, s->b 2/2, a->b 1/1, a->t 2/3, b->t 3/1
        GraphMaker m = new GraphMaker(4, 0, 1, 0, 2, 1, 2, 1, 3, 2, 3);
        DataMap cap = DataProviders.fromIntArray(new int[] {3, 2, 1, 2, 3});
        DataMap cost = DataProviders.fromIntArray(new int[] {1, 2, 1, 3, 1});
        EdgeSet flow = m.graph.createEdgeMap();
        assertEquals(5, new PushRelabelMaxFlow().maxFlow(m.graph, m.nodes[0], m.nodes[3], cap, flow));
        int[] f = new int[5];
        for (EdgeCursor ec = m.graph.edges(); ec.ok(); ec.next()) {
            f[ec.edge().index()] = flow.getInt(ec.edge());
        }
        assertArrayEquals(new int[] {3, 2, 1, 2, 3}, f);

        // a maximum flow saturates every edge here: 3 + 4 + 1 + 6 + 3
        assertEquals(17, new MinCostFlow().solveBetween(m.graph, m.nodes[0], m.nodes[3], cap, cost,
                m.graph.createEdgeMap(), m.graph.createNodeMap()));
        // MinCostFlow2 takes the costs before the capacities
        assertEquals(17, MinCostFlow2.minCostFlowBetween(m.graph, m.nodes[0], m.nodes[3], cost, cap,
                m.graph.createEdgeMap(), m.graph.createNodeMap()));
        // 4 units: two over s-b-t and one over s-a-b-t (3 each), one over s-a-t (4)
        NodeMap supply = m.graph.createNodeMap();
        supply.setInt(m.nodes[0], 4);
        supply.setInt(m.nodes[3], -4);
        EdgeSet flow4 = m.graph.createEdgeMap();
        assertEquals(13, new MinCostFlow().solve(m.graph, DataProviders.constant(null), cap, cost, supply, flow4,
                m.graph.createNodeMap()));
        assertEquals(1, flow4.getInt(m.graph.getEdgeArray()[3]));
        assertEquals(13, MinCostFlow2.minCostFlow(m.graph, DataProviders.constant(null), cap, cost, supply,
                m.graph.createEdgeMap(), m.graph.createNodeMap()));

        // the minimum cut: only s stays reachable in the residual network
        NodeMap reached = m.graph.createNodeMap();
        assertEquals(5, MinCostFlow2.minCostPathWithMarks(m.graph, m.nodes[0], m.nodes[3], cap,
                m.graph.createEdgeMap(), reached));
        assertEquals(true, reached.getBool(m.nodes[0]));
        assertEquals(false, reached.getBool(m.nodes[1]));
    }

    @Test
    void tightOffsetsAndNetworkSimplexRanks() {
        // offsets 0, 5, 9 along a chain with lengths 1 and 2 are pulled tight to 0, 1, 3
        GraphMaker chain = new GraphMaker(3, 0, 1, 1, 2);
        int[] offsets = {0, 5, 9};
        assertEquals(4, NetworkFlow.minCostFlowArrays(chain.graph, offsets, new int[] {1, 2}));
        assertArrayEquals(new int[] {0, 1, 3}, offsets);

        // ranking 0->1->2, 0->2 and 3->2 with length 1: 3 sits just above 2
        GraphMaker m = new GraphMaker(4, 0, 1, 1, 2, 0, 2, 3, 2);
        NodeMap rank = m.graph.createNodeMap();
        assertEquals(3, new NetworkSimplex().rank(m.graph, rank, DataProviders.constant(Integer.valueOf(1))));
        assertArrayEquals(new int[] {0, 1, 2, 1}, new int[] {rank.getInt(m.nodes[0]), rank.getInt(m.nodes[1]),
                rank.getInt(m.nodes[2]), rank.getInt(m.nodes[3])});
        // a heavy edge 0->2 pulls 0 down to 2: 1 and 0 meet above it
        GraphMaker w = new GraphMaker(3, 0, 2, 1, 2);
        NodeMap r2 = w.graph.createNodeMap();
        new NetworkSimplex().rank(w.graph, r2, DataProviders.fromIntArray(new int[] {5, 1}));
        assertEquals(1, r2.getInt(w.nodes[2]) - r2.getInt(w.nodes[0]));
    }
}
