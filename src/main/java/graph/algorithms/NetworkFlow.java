/*
 * Static entry points that pass flow problems on to two solvers. The maxFlow methods hand their
 * maps straight to NetworkSimplex, using rankWithConstraints without an iteration limit or
 * rankGraph with one. The minCostFlow methods run TightTreeLayouter.layout on int arrays indexed
 * by node and edge index. The map-based variants first copy supplies and per-edge ints into such
 * arrays, then copy the node array back into the supply map.
 */
package graph.algorithms;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.DataMap;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

public class NetworkFlow {
    /**
     * Same as maxFlowWithListener with no arc set, no infinity node and no early stop at the
     * objective node.
     */
    public static int maxFlow(Graph g, NodeMap supplyOfGraphNode, DataMap capaOfGraphEdge, DataMap minOfGraphEdge) {
        return maxFlowWithListener(g, supplyOfGraphNode, capaOfGraphEdge, minOfGraphEdge, null, null, false);
    }

    public static int maxFlowWithLimit(Graph g, NodeMap supplyOfGraphNode, DataMap capaOfGraphEdge, DataMap minOfGraphEdge, long iterationLimit) {
        return maxFlowWithListenerAndLimit(g, supplyOfGraphNode, capaOfGraphEdge, minOfGraphEdge, null, null, false, iterationLimit);
    }

    public static int maxFlowWithListener(Graph g, NodeMap supplyOfGraphNode, DataMap capaOfGraphEdge, DataMap minOfGraphEdge, EdgeSet arc_set, Node infinity_node, boolean terminate_at_virtual_objective_node) {
        return (new NetworkSimplex()).rankWithConstraints(g, supplyOfGraphNode, capaOfGraphEdge, minOfGraphEdge, arc_set, infinity_node, terminate_at_virtual_objective_node);
    }

    public static int maxFlowWithListenerAndLimit(Graph g, NodeMap supplyOfGraphNode, DataMap capaOfGraphEdge, DataMap minOfGraphEdge, EdgeSet arc_set, Node infinity_node, boolean terminate_at_virtual_objective_node, long iterationLimit) {
        return (new NetworkSimplex()).rankGraph(g, supplyOfGraphNode, capaOfGraphEdge, minOfGraphEdge, arc_set, infinity_node, terminate_at_virtual_objective_node, iterationLimit);
    }

    /**
     * Passes Long.MAX_VALUE as the iteration limit, which sets no practical bound.
     */
    public static int minCostFlow(Graph graph, NodeMap supply, EdgeSet adjacencyListArrayOfEdges_) {
        return minCostFlowWithLimit(graph, supply, adjacencyListArrayOfEdges_, 9223372036854775807L);
    }

    public static int minCostFlowWithLimit(Graph graph, NodeMap supply, EdgeSet adjacencyListArrayOfEdges_, long iterationLimit) {
        boolean stop = Deadline.stopRequested;
        TightTreeLayouter tightTreeLayouter = new TightTreeLayouter();
        // Supplies indexed by node index; the solver gets this array and it is read back
        // afterwards.
        int[] flowOfNodeB = new int[graph.numberOfNodes()];
        NodeCursor nodeCursor = graph.nodeCursor();
        while (nodeCursor.valid()) {
            Node currentNode = nodeCursor.node();
            flowOfNodeB[currentNode.index()] = supply.getInt(currentNode);
            nodeCursor.next();
            if (stop) {
                break;
            }
        }
        int[] costOfEdge = new int[graph.numberOfEdges()];
        EdgeCursor edgeCursor = graph.edgeCursor();
        while (edgeCursor.valid()) {
            Edge currentEdge = edgeCursor.edge();
            // The int stored for each edge in adjacencyListArrayOfEdges_ becomes that edge's cost.
            costOfEdge[currentEdge.index()] = adjacencyListArrayOfEdges_.getInt(currentEdge);
            edgeCursor.next();
            if (stop)
                break;
        }
        int returnValue = tightTreeLayouter.layout(graph, flowOfNodeB, costOfEdge, iterationLimit);
        // Overwrites the supply map with whatever the solver left in the node array.
        nodeCursor = graph.nodeCursor();
        while (nodeCursor.valid()) {
            Node currentNode = nodeCursor.node();
            supply.set(currentNode, flowOfNodeB[currentNode.index()]);
            nodeCursor.next();
            if (stop)
                break;
        }
        return returnValue;
    }

    public static int minCostFlowArrays(Graph graph, int[] flowOfNodeB, int[] costOfEdge) {
        return minCostFlowArraysWithLimit(graph, flowOfNodeB, costOfEdge, 9223372036854775807L);
    }

    /**
     * The caller's arrays go to the solver as given, so any changes it makes to flowOfNodeB are
     * visible to the caller.
     */
    public static int minCostFlowArraysWithLimit(Graph graph, int[] flowOfNodeB, int[] costOfEdge, long iterationLimit) {
        TightTreeLayouter tightTreeLayouter = new TightTreeLayouter();
        return tightTreeLayouter.layout(graph, flowOfNodeB, costOfEdge, iterationLimit);
    }
}
