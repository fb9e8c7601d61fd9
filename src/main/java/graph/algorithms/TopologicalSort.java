/*
 * Orders and numbers the nodes of a directed graph. isAcyclic and topologicalSort repeatedly
 * remove nodes that have no remaining incoming edges. assignDfsIndices and dfsNodeOrder use an
 * iterative depth-first search that numbers or lists each node when it finishes. The
 * assignSortIndices methods and sortedNodes take their order from ComponentFinder2. The helpers
 * convert between index arrays, node lists and NodeMaps, keyed either by node.index() or by
 * position in an iteration order.
 */
package graph.algorithms;

import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.util.ObjectStack;

public class TopologicalSort {
    /**
     * Fills result with a topological number per node index and returns whether every node got
     * one; result needs an entry for every node index.
     */
    public static boolean isAcyclic(Graph graph, int[] result) {
        return kahnAcyclic(graph, result);
    }

    /**
     * Throws IllegalArgumentException on a cycle; otherwise lists the nodes in topological order.
     */
    public static NodeList topologicalSort(Graph graph) {
        int[] topologicalOrders = new int[graph.nodeCount()];
        if (!isAcyclic(graph, topologicalOrders))
            throw new IllegalArgumentException("Graph is not acyclic");
        return nodesByIndex(graph, topologicalOrders);
    }

    /**
     * result[node.index()] receives the node's finish number, and sinks get the lowest numbers.
     */
    public static void assignDfsIndices(Graph graph, int[] result) {
        (new DfsNumberer()).numberNodes(graph, result);
    }

    public static NodeList dfsNodeOrder(Graph graph) {
        return (new DfsNumberer()).orderNodes(graph);
    }

    /**
     * result[node.index()] becomes the node's position in the list that ComponentFinder2 returns.
     */
    public static void assignSortIndices(Graph graph, int[] result) {
        indexNodes((new ComponentFinder2(graph)).compute(), result);
    }

    public static void assignSortIndicesFrom(Graph graph, int[] result, Edge source) {
        indexNodes((new ComponentFinder2(graph)).computeFrom(source), result);
    }

    public static NodeList sortedNodes(Graph graph) {
        return (new ComponentFinder2(graph)).compute();
    }

    /**
     * Puts the node whose index value is k into slot k. indices should be a permutation of 0 to
     * n-1, since a negative or too-large value throws ArrayIndexOutOfBoundsException.
     */
    public static NodeList nodesByIndex(Graph graph, int[] indices) {
        boolean stop = Deadline.stopRequested;
        Node[] result_nodes = new Node[graph.numberOfNodes()];
        NodeCursor nc = graph.nodeCursor();
        while (nc.valid()) {
            Node n = nc.node();
            result_nodes[indices[n.index()]] = n;
            nc.next();
            if (stop)
                break;
        }
        return new NodeList(result_nodes);
    }

    /**
     * indices is read by position in the graph's node iteration, not by node.index().
     */
    public static void storeIndices(Graph graph, int[] indices, NodeMap storage) {
        boolean stop = Deadline.stopRequested;
        int i_ = 0;
        NodeCursor nc = graph.nodeCursor();
        while (nc.valid()) {
            storage.set(nc.node(), indices[i_]);
            nc.next();
            i_++;
            if (stop)
                break;
        }
    }

    /**
     * Stores each node's zero-based position in nodelist.
     */
    public static void storeListIndices(NodeList nodelist, NodeMap storage) {
        boolean stop = Deadline.stopRequested;
        int i_ = 0;
        NodeCursor nc = nodelist.cursor();
        while (nc.valid()) {
            storage.set(nc.node(), i_);
            nc.next();
            i_++;
            if (stop)
                break;
        }
    }

    private static void indexNodes(NodeList sortedNodes, int[] result) {
        boolean stop = Deadline.stopRequested;
        int i = 0;
        NodeCursor nc = sortedNodes.cursor();
        while (nc.valid()) {
            result[nc.node().index()] = i;
            nc.next();
            i++;
            if (stop)
                break;
        }
    }

    /**
     * Works on a copy of the in-degrees, so the graph is not changed. Ready nodes sit on a stack,
     * so the last one pushed is numbered first: with a→b and a→c, a gets 0, c gets 1 and b gets 2.
     * Nodes on or after a cycle never reach zero and keep -1, and a self-loop alone makes the
     * result false.
     */
    private static boolean kahnAcyclic(Graph graph, int[] result) {
        boolean stop = Deadline.stopRequested;
        int[] btemp = new int[graph.numberOfNodes()];
        ObjectStack roots = new ObjectStack(graph.numberOfNodes());
        int counter = 0;
        int in;
        NodeCursor nc = graph.nodeCursor();
        while (nc.valid()) {
            Node n = nc.node();
            int index = n.index();
            btemp[index] = in = n.inDegree();
            if (stop)
                break;
            if (in == 0)
                roots.push(n);
            result[index] = -1;
            nc.next();
        }
        // repeatedly remove a node without remaining incoming edges
        while (!roots.isEmpty()) {
            Node n = (Node) roots.pop();
            result[n.index()] = counter++;
            for (Edge e = n.firstOutEdge(); e != null; ) {
                int outn = e.target().index();
                // At zero every predecessor of the target has been numbered, so the target becomes
                // ready.
                btemp[outn] = in = btemp[outn] - 1;
                if (in == 0)
                    roots.push(e.target());
                e = e.nextOutEdge();
                if (stop)
                    break;
            }
        }
        // Every node is numbered exactly when the graph has no directed cycle.
        return (counter == graph.numberOfNodes());
    }


    /**
     * Iterative depth-first search over out-edges with an explicit stack of edges, one slot per
     * depth level. Each level belongs to a distinct node in progress, so nodeCount slots are
     * enough.
     */
    private static class DfsNumberer {
        /**
         * These values match the status bytes in visitCollect: 0 unvisited, -1 in progress, -2
         * finished.
         */
        private static final byte UNVISITED = 0;

        private static final byte IN_PROGRESS = -1;

        private static final byte FINISHED = -2;

        private static final int NO_INDEX = -1;

        private static final int NO_LOW = -2;

        private static final int NO_ORDER = -3;

        /**
         * Next finish number handed out by visitNumbering; numberNodes resets it to 0.
         */
        private int d;

        /**
         * In result, -1 marks unvisited, -2 in progress, and values from 0 upward are finish
         * numbers. After the search from the first node with no incoming edges, every node still
         * unvisited starts its own search in node order.
         */
        private void numberNodes(Graph graph, int[] result) {
            boolean stop = Deadline.stopRequested;
            int i = graph.nodeCount() - 1;
            while (i >= 0) {
                result[i] = -1;
                i--;
                if (stop)
                    break;
            }
            Edge[] edge_stack = new Edge[graph.nodeCount()];
            this.d = 0;
            NodeCursor nc = graph.nodeCursor();
            // the search starts at the first node without incoming edges
            while (nc.valid()) {
                Node n = nc.node();
                if (n.inDegree() == 0) {
                    visitNumbering(n, edge_stack, result);
                    break;
                }
                nc.next();
                if (stop)
                    break;
            }
            nc = graph.nodeCursor();
            while (nc.valid()) {
                Node n = nc.node();
                if (result[n.index()] == -1)
                    visitNumbering(n, edge_stack, result);
                nc.next();
                if (stop)
                    break;
            }
        }

        /**
         * Same search as numberNodes, but each node is appended when it finishes, which gives a
         * post-order; the array's default 0 means unvisited.
         */
        private NodeList orderNodes(Graph graph) {
            boolean stop = Deadline.stopRequested;
            NodeList dfsOrdering = new NodeList();
            byte[] dfsStatus = new byte[graph.nodeCount()];
            Edge[] edge_stack = new Edge[graph.nodeCount()];
            NodeCursor nc = graph.nodeCursor();
            // the search starts at the first node without incoming edges
            while (nc.valid()) {
                Node n = nc.node();
                if (n.inDegree() == 0) {
                    visitCollect(n, edge_stack, dfsStatus, dfsOrdering);
                    break;
                }
                nc.next();
                if (stop)
                    break;
            }
            nc = graph.nodeCursor();
            while (nc.valid()) {
                Node n = nc.node();
                if (dfsStatus[n.index()] == 0)
                    visitCollect(n, edge_stack, dfsStatus, dfsOrdering);
                nc.next();
                if (stop)
                    break;
            }
            return dfsOrdering;
        }

        /**
         * Gives each node reached from start a number once all its out-edges are done. For a→b→c,
         * c gets 0, then b gets 1 and a gets 2.
         */
        private void visitNumbering(Node start, Edge[] edge_stack, int[] result) {
            boolean stop = Deadline.stopRequested;
            if (start.outDegree() == 0) {
                result[start.index()] = this.d++;
                if (!stop)
                    return;
            }
            int i = 0;
            result[start.index()] = -2;
            edge_stack[i] = start.firstOutEdge();
            while (i >= 0) {
                Edge e = edge_stack[i];
                Node n = e.target();
                int index = n.index();
                // A newly reached leaf is numbered at once and the same edge stays on top; on the
                // next pass its target is no longer -1, so the edge moves on.
                if (result[index] == -1) {
                    if (n.outDegree() == 0) {
                        result[index] = this.d++;
                        if (!stop)
                            continue;
                    }
                    result[index] = -2;
                    i++;
                    edge_stack[i] = n.firstOutEdge();
                    if (!stop)
                        continue;
                }
                Edge next = e.nextOutEdge();
                if (next == null) {
                    // all outgoing edges are done, so the source is finished
                    result[e.source().index()] = this.d++;
                    // After the pop, the parent's edge into the finished node is on top again, and
                    // it moves on at the next pass because its target is already visited.
                    i--;
                    if (!stop)
                        continue;
                }
                edge_stack[i] = next;
                if (stop)
                    break;
            }
        }

        /**
         * Mirrors visitNumbering, but marks a finished node with status -2 and appends it to
         * orderTarget instead of numbering it.
         */
        private void visitCollect(Node start, Edge[] edge_stack, byte[] status, NodeList orderTarget) {
            boolean stop = Deadline.stopRequested;
            if (start.outDegree() == 0) {
                status[start.index()] = -2;
                orderTarget.add(start);
                if (!stop)
                    return;
            }
            int i = 0;
            status[start.index()] = -1;
            edge_stack[i] = start.firstOutEdge();
            while (i >= 0) {
                Edge e = edge_stack[i];
                Node n = e.target();
                int index = n.index();
                if (status[index] == 0) {
                    if (n.outDegree() == 0) {
                        status[index] = -2;
                        orderTarget.add(n);
                        if (!stop)
                            continue;
                    }
                    status[index] = -1;
                    i++;
                    edge_stack[i] = n.firstOutEdge();
                    if (!stop)
                        continue;
                }
                Edge next = e.nextOutEdge();
                if (next == null) {
                    // all outgoing edges are done, so the source is finished
                    status[e.source().index()] = -2;
                    orderTarget.add(e.source());
                    i--;
                    if (!stop)
                        continue;
                }
                edge_stack[i] = next;
                if (stop)
                    break;
            }
        }
    }
}
