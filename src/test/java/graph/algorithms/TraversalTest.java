/*
 * Tests traversal-based routines on small graphs. It checks depth-first numbering and topological
 * order, cycle and feedback-edge search, the greedy marking of edges, transitive closure and
 * reduction, bipartiteness, and edge betweenness. Each check uses a graph whose result can be
 * traced by hand.
 */
package graph.algorithms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeList;

class TraversalTest {

    @Test
    void depthFirstSearchAndTopologicalSort() {
        GraphMaker m = new GraphMaker(4, 0, 1, 1, 2, 0, 3);
        final List events = new ArrayList();
        new DepthFirstSearch() {
            protected void onNodeDiscovered(Node n, int pre) {
                events.add("in" + n.index() + ":" + pre);
            }

            protected void onNodeNumbered(Node n, int pre, int post) {
                events.add("out" + n.index() + ":" + post);
            }
        }.traverse(m.graph);
        // DFS follows edge order: from 0 to 1 to 2, back up, then to 3. Discovery and finish
        // numbers each count from 1 on their own, so node 2 finishes first with post number 1, and
        // node 0 finishes last with 4.
        assertEquals(Arrays.asList("in0:1", "in1:2", "in2:3", "out2:1", "out1:2", "in3:4", "out3:3", "out0:4"), events);

        // The edges are 2->0, 0->1, 3->1 and 2->3; node 2 has no incoming edge, so it must come
        // first.
        GraphMaker d = new GraphMaker(4, 2, 0, 0, 1, 3, 1, 2, 3);
        int[] pos = new int[4];
        // pos is indexed by node index, and the loop checks that every edge points forward in that
        // order.
        assertEquals(true, TopologicalSort.isAcyclic(d.graph, pos));
        for (EdgeCursor ec = d.graph.edges(); ec.ok(); ec.next()) {
            assertEquals(true, pos[ec.edge().source().index()] < pos[ec.edge().target().index()]);
        }
        assertEquals(d.nodes[2], TopologicalSort.topologicalSort(d.graph).firstNode());
        // The edge 1->2 closes the cycle 2->0->1->2.
        d.graph.createEdge(d.nodes[1], d.nodes[2]);
        assertEquals(false, TopologicalSort.isAcyclic(d.graph, new int[4]));
    }

    @Test
    void cyclesFeedbackEdgesAndClosure() {
        // the cycle 2-3-4 hangs below the path 0-1-2
        GraphMaker m = new GraphMaker(5, 0, 1, 1, 2, 2, 3, 3, 4, 4, 2);
        EdgeList cycle = GraphAlgorithms2.findCycleEdges(m.graph, true);
        assertEquals(3, cycle.size());
        for (EdgeCursor ec = cycle.edges(); ec.ok(); ec.next()) {
            // Consecutive edges in the list must join head to tail, and the modulo wraps from the
            // last edge back to the first.
            Edge next = (Edge) cycle.get((cycle.indexOf(ec.edge()) + 1) % 3);
            assertEquals(ec.edge().target(), next.source());
        }
        assertEquals(3, GraphAlgorithms2.findCycleEdges(m.graph, false).size());
        // The triangle 0->1, 1->2, 0->2 has no directed cycle, so nothing is found.
        assertEquals(0, GraphAlgorithms2.findCycleEdges(new GraphMaker(3, 0, 1, 1, 2, 0, 2).graph, true).size());
        // the edges inside the strongly connected part
        assertEquals(3, GraphAlgorithms2.findFeedbackEdges(m.graph, true).size());

        // the greedy flow marks the edges against the majority direction: none of a chain, and
        // one edge that breaks the cycle 2-3-4
        GraphMaker chain = new GraphMaker(3, 0, 1, 1, 2);
        EdgeSet marked = chain.graph.createEdgeMap();
        GraphAlgorithms2.runWithUnitWeights(chain.graph, marked);
        for (EdgeCursor ec = chain.graph.edges(); ec.ok(); ec.next()) {
            assertEquals(false, marked.getBool(ec.edge()));
        }
        marked = m.graph.createEdgeMap();
        GraphAlgorithms2.runWithUnitWeights(m.graph, marked);
        int count = 0;
        for (EdgeCursor ec = m.graph.edges(); ec.ok(); ec.next()) {
            count += marked.getBool(ec.edge()) ? 1 : 0;
        }
        // Exactly one edge of the cycle 2-3-4 is marked, and the path edges stay unmarked.
        assertEquals(1, count);

        GraphMaker c = new GraphMaker(4, 0, 1, 1, 2, 2, 3);
        GraphClosure.addTransitiveEdges(c.graph);
        // The chain 0-1-2-3 gains 0-2, 1-3 and 0-3, giving six edges; removing the redundant ones
        // brings it back to three.
        assertEquals(6, c.graph.edgeCount());
        GraphClosure.removeRedundantEdges(c.graph);
        assertEquals(3, c.graph.edgeCount());
    }

    @Test
    void bipartiteTestAndBetweenness() {
        assertEquals(true, BipartiteTester.isBipartite(new GraphMaker(4, 0, 1, 1, 2, 2, 3, 3, 0).graph));
        // The five-cycle is odd, so it cannot be two-coloured.
        assertEquals(false, BipartiteTester.isBipartite(new GraphMaker(5, 0, 1, 1, 2, 2, 3, 3, 4, 4, 0).graph));

        // on the path 0-1-2-3 the middle edge carries the most shortest paths: 2 * 2 * 2 ordered pairs
        GraphMaker p = new GraphMaker(4, 0, 1, 1, 2, 2, 3);
        EdgeSet value = p.graph.createEdgeMap();
        new BetweennessCentrality().calculateOn(p.graph, new NodeList(p.graph.nodes()), value);
        Edge[] e = p.graph.getEdgeArray();
        // An end edge such as 0-1 separates {0} from {1,2,3}: 3 pairs, or 6 ordered. The middle
        // edge separates {0,1} from {2,3}: 4 pairs, or 8 ordered.
        assertArrayEquals(new double[] {6, 8, 6}, new double[] {value.getDouble(e[0]), value.getDouble(e[1]),
                value.getDouble(e[2])});
    }
}
