package graph.algorithms;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeMap;

/**
 * Facilities for computing the minimum-cost flow of a network.
 */
public class MinCostFlow2 {

    /**
     * Solves the flow problem given by the maps with {@link MinCostFlow}.
     *
     * @param g the graph under consideration
     * @param lowerCosts <code>DataMap</code> mapping each input edge to a cost value
     * @param upperCosts <code>DataMap</code> mapping each input edge to a cost value
     * @param capacities a <code>DataMap</code> mapping each input edge to a capacity value.
     * @param flowEdges an <code>EdgeSet</code> where the result is stored
     */
    public static int minCostFlow(Graph g, DataMap lowerCosts,
                                  DataMap upperCosts,
                                  DataMap lowerBounds,
                                  DataMap capacities,
                                  EdgeSet flowEdges,
                                  NodeMap sourceTermini) {
        MinCostFlow sveltesse = new MinCostFlow();
        return sveltesse.solve(g, lowerCosts, upperCosts, lowerBounds, capacities, flowEdges, sourceTermini);
    }

    /**
     * Convenience version of {@link #minCostFlow(Graph, DataMap, DataMap, DataMap, DataMap, EdgeSet, NodeMap)}
     * that passes a map giving no value (read as 0) as the first cost map and the
     * given maps as the remaining ones.
     *
     * @param g the graph under consideration
     * @param from an <code>EdgeSet</code> where the result is stored
     */
    public static int minCostFlowDefault(Graph g, DataMap costs,
                                         DataMap upperCosts,
                                         DataMap capacities,
                                         EdgeSet from,
                                         NodeMap marked) {
        // Arguments shift by one position here. costs is passed as upperCosts, upperCosts as
        // lowerBounds, and capacities, from and marked keep their roles.
        return minCostFlow(g, y.util.DataProviders.constant(null), costs, upperCosts,
                capacities, from, marked);
    }

    /**
     * Computes a flow between <code>source</code> and <code>target</code>
     * with {@link PushRelabelMaxFlow}.
     * @param g the input graph
     * @param costs <code>DataMap</code> mapping each input edge to a value
     * @param source source of the flow
     * @param target target (sink) of the flow.
     * @return flow value obtained by the algorithm
     */
    public static int minCostPath(Graph g, Node source, Node target,
                                  DataMap costs,
                                  EdgeSet from) {
        // The costs map is handed to the max-flow as its per-edge values, and from receives the
        // result.
        return new PushRelabelMaxFlow().maxFlow(g, source, target, costs,
                from);
    }

    /**
     * Runs {@link #minCostPath} and then marks in <code>marked</code> the nodes
     * reachable from <code>source</code> in the residual network.
     */
    public static int minCostPathWithMarks(Graph g, Node source,
                                           Node target,
                                           DataMap capacities,
                                           EdgeSet from,
                                           NodeMap marked) {
        int flow = minCostPath(g, source, target, capacities, from);
        // Marking runs after the flow, because residual capacity depends on it. from is read as
        // the int flow of each edge.
        markReachableNodes(source, capacities, from, marked);
        return flow;
    }

    /**
     * Computes a min-cost flow between the given <code>source</code> and
     * <code>sink</code> with {@link MinCostFlow}.
     * @param g the graph under consideration
     * @param source the source node
     * @param sink the sink node
     * @param capacities <code>DataMap</code> mapping each input edge to a capacity
     * value.
     * @param from an <code>EdgeSet</code> where the result is stored
     */
    public static int minCostFlowBetween(Graph g, Node source, Node sink,
                                         DataMap lowerCosts,
                                         DataMap capacities,
                                         EdgeSet from,
                                         NodeMap marked) {
        return new MinCostFlow().solveBetween(g, source, sink, capacities, lowerCosts, from, marked);
    }

    /**
     * Marks <code>source</code> and, recursively, every unmarked node reached over an
     * out-edge whose capacity exceeds its flow or over an in-edge with positive flow.
     * @param source <code>Node</code> where the marking starts
     * @param capacities <code>DataMap</code> mapping each edge to its capacity
     * @param pathFlow <code>DataMap</code> mapping each edge to its flow
     * @param marked <code>NodeMap</code> storing for each node whether
     * it is reachable.
     */
    private static void markReachableNodes(Node source, DataMap capacities,
                                           DataMap pathFlow,
                                           NodeMap marked) {
        boolean stopped = Deadline.stopRequested;
        boolean outEdgeEven, inEdgeEven;
        // The source is marked before any recursion, and calls are made only for unmarked nodes,
        // so each node is entered at most once. Recursion depth can reach the number of reachable
        // nodes.
        marked.set(source, true);
        for (Edge outEdge = source.firstOutEdge(); outEdge != null;
             outEdge = outEdge.nextOutEdge()) {
            outEdgeEven = marked.getBool(outEdge.target());
            // On a stop request only the first out-edge is examined, and it is tested against its
            // flow alone.
            if (stopped) {
                // only this edge is checked against its flow, then the search ends
                if ((!(outEdgeEven)) && ((pathFlow.getInt(outEdge)) > 0)) {
                    markReachableNodes(outEdge.target(), capacities, pathFlow, marked);
                }
                return;
            }
            if ((!(outEdgeEven)) &&
                    ((capacities.getInt(outEdge) - pathFlow.getInt(outEdge)) > 0)) {
                markReachableNodes(outEdge.target(), capacities, pathFlow, marked);
            }
        }
        for (Edge inEdge = source.lastInEdge(); inEdge != null; inEdge = inEdge.prevInEdge()) {
            inEdgeEven = marked.getBool(inEdge.source());
            if ((!(inEdgeEven)) &&
                    ((pathFlow.getInt(inEdge)) > 0)) {
                markReachableNodes(inEdge.source(), capacities, pathFlow, marked);
            }
            if (!(stopped)) {
            } else {
                break;
            }
        }
    }
}
