package graph.algorithms;

import app.collections.NodeDoubleQueue;
import y.util.Maps;
import y.util.DataProviders;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Miscellaneous graph algorithms.
 */
public class GraphAlgorithms2 {

    /**
     * Runs {@link #computeFlow(Graph, EdgeSet, DataMap)} with a capacity of 1 for every edge.
     */
    public static void runWithUnitWeights(Graph input, EdgeSet flowEdges) {
        // Every edge reads the same capacity 1, so the sums in computeFlow become plain edge
        // counts.
        computeFlow(input, flowEdges, DataProviders.constant(new Double(1d)));
    }

    /**
     * Greedily marks edges of the input. Nodes are taken in the order of the smaller
     * of their summed out-edge and in-edge capacities. For a node whose in-edge sum is
     * at least its out-edge sum, its not yet handled out-edges are marked, otherwise its
     * not yet handled in-edges are marked; the sums of the neighbours are lowered accordingly.
     *
     * @param g Graph to process
     * @param flowEdges set where the marked edges are stored; all other edges are set to <code>false</code>
     * @param capacities <code>DataMap</code> mapping each input edge to a capacity value
     */
    public static void computeFlow(Graph g, EdgeSet flowEdges, DataMap capacities) {
        // The stop flag is read once on entry. If it is set, every loop below leaves early. A
        // request made while the method runs is not seen.
        boolean stopped = Deadline.stopRequested;

        Edge inEdge;
        Edge outEdge;
        Node root = null;
        Node source;
        Node target;
        boolean outEdgeProcessed;

        EdgeCursor ec;
        NodeCursor nc;

        // Every edge is reset to false first, so only edges marked below end up true. On a stop
        // request only the first edge is reset.
        for (ec = g.edges(); ec.valid(); ec.next()) {
            flowEdges.set(ec.current(), false);
            if (!(stopped)) {
            } else {
                break;
            }
        }

        // initialization
        boolean[] edgeProcessed = new boolean[g.edgeCount()];
        // These arrays are indexed by Node.index() and edgeProcessed by Edge.index(), so indices
        // must run densely from 0 below nodeCount() and edgeCount().
        double[] excess = new double[g.nodeCount()];
        double[] demand = new double[g.nodeCount()];

        NodeDoubleQueue queue = new NodeDoubleQueue(g);

        // whether root still has to be processed
        boolean rootPending = false;
        // A node's priority is the smaller of its two sums; for example, sums 3 and 5 give
        // priority 3.
        for (nc = g.nodes(); nc.valid(); nc.next()) {
            double d = 0;
            double e = 0;
            root = nc.node();
            // On a stop request the first node becomes root before any priority has been queued.
            if (stopped) {
                rootPending = true;
                break;
            }
            for (outEdge = root.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
                e += capacities.getDouble(outEdge);
                if (!(stopped)) {
                } else {
                    break;
                }
            }
            for (inEdge = root.lastInEdge(); inEdge != null; inEdge = inEdge.prevInEdge()) {
                d += capacities.getDouble(inEdge);
                if (!(stopped)) {
                } else {
                    break;
                }
            }
            queue.put(root, Math.min(e, d));
            excess[root.index()] = e;
            demand[root.index()] = d;
        }

        // Each pass either handles the pending root and continues, or checks the queue and takes
        // the next root. The loop ends only when no root is pending and the queue is empty.
        while (true) {
            boolean finished;
            processRoot:
            {
                if (rootPending) {
                    // Equal sums take this branch, so ties mark out-edges.
                    if (demand[root.index()] >= excess[root.index()]) {
                        // the unhandled out-edges are marked
                        for (outEdge = root.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
                            // edgeProcessed makes each edge lower a neighbour's sum at most once,
                            // even though both of its end nodes may later become root.
                            outEdgeProcessed = edgeProcessed[outEdge.index()];
                            if (stopped) {
                                // On a stop request, finished takes the flag of the current edge,
                                // so the method returns only if that edge was already handled.
                                finished = outEdgeProcessed;
                                break processRoot;
                            }
                            if (!(outEdgeProcessed)) {
                                target = outEdge.target();
                                // Every lowered sum is followed by a priority update, which keeps
                                // the queue order in step with the edges still unhandled.
                                demand[target.index()] -= capacities.getDouble(outEdge);
                                flowEdges.set(outEdge, true);
                                queue.setPriority(target, Math.min(demand[target.index()], excess[target.index()]));
                                edgeProcessed[outEdge.index()] = true;
                            }
                        }
                        // decrease excess of source node accordingly...
                        for (inEdge = root.lastInEdge(); inEdge != null; inEdge = inEdge.prevInEdge()) {
                            outEdgeProcessed = edgeProcessed[inEdge.index()];
                            if (stopped) {
                                finished = outEdgeProcessed;
                                break processRoot;
                            }
                            if (!(outEdgeProcessed)) {
                                source = inEdge.source();
                                excess[source.index()] -= capacities.getDouble(inEdge);
                                queue.setPriority(source, Math.min(demand[source.index()], excess[source.index()]));
                                edgeProcessed[inEdge.index()] = true;
                            }
                        }
                    } else {
                        // the unhandled in-edges are marked
                        for (outEdge = root.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
                            outEdgeProcessed = edgeProcessed[outEdge.index()];
                            if (stopped) {
                                finished = outEdgeProcessed;
                                break processRoot;
                            }
                            if (!(outEdgeProcessed)) {
                                target = outEdge.target();
                                demand[target.index()] -= capacities.getDouble(outEdge);
                                queue.setPriority(target, Math.min(demand[target.index()], excess[target.index()]));
                                edgeProcessed[outEdge.index()] = true;
                            }
                        }

                        // decrease excess of source node accordingly...
                        for (inEdge = root.lastInEdge(); inEdge != null; inEdge = inEdge.prevInEdge()) {
                            outEdgeProcessed = edgeProcessed[inEdge.index()];
                            if (stopped) {
                                finished = outEdgeProcessed;
                                break processRoot;
                            }
                            if (!(outEdgeProcessed)) {
                                source = inEdge.source();
                                excess[source.index()] -= capacities.getDouble(inEdge);
                                flowEdges.set(inEdge, true);
                                queue.setPriority(source, Math.min(demand[source.index()], excess[source.index()]));
                                edgeProcessed[inEdge.index()] = true;
                            }
                        }
                    }
                    // Clearing the flag lets the next pass reach the emptiness check instead of
                    // handling the same root again.
                    rootPending = false;
                    continue;
                }
                finished = queue.isEmpty();
            }
            if (finished) {
                return;
            }
            root = queue.poll();
            rootPending = true;
        }
    }

    /**
     * Marks, with <CODE>true</CODE> in <code>cycleEdges</code>, edges whose removal leaves
     * <code>input</code> acyclic, sparing the heavy edges: the edges are kept from the heaviest
     * down, each one unless it closes a cycle with the edges kept so far; the others are marked.
     * @param weights the weight of each edge as a double
     */
    public static void markAcyclicEdges(Graph input, EdgeSet cycleEdges, DataMap weights) {
        final DataMap w = weights;
        Edge[] edges = input.getEdgeArray();
        java.util.Arrays.sort(edges, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(w.getDouble(b), w.getDouble(a));
            }
        });
        java.util.List[] kept = new java.util.List[input.nodeCount()];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = new java.util.ArrayList();
        }
        for (int i = 0; i < edges.length; i++) {
            Edge e = edges[i];
            // the edge closes a cycle when its source can be reached from its target
            boolean[] seen = new boolean[kept.length];
            java.util.ArrayDeque stack = new java.util.ArrayDeque();
            stack.push(e.target());
            seen[e.target().index()] = true;
            boolean cycle = false;
            while (!stack.isEmpty() && !cycle) {
                Node v = (Node) stack.pop();
                cycle = v == e.source();
                for (int k = 0; k < kept[v.index()].size(); k++) {
                    Node u = (Node) kept[v.index()].get(k);
                    if (!seen[u.index()]) {
                        seen[u.index()] = true;
                        stack.push(u);
                    }
                }
            }
            cycleEdges.set(e, cycle);
            if (!cycle) {
                kept[e.source().index()].add(e.target());
            }
        }
    }

    /**
     * Marks each edge of <code>input</code> whose source has a smaller number than its
     * target, using the numbering of {@link TopologicalSort#assignDfsIndices}.
     * @param input Graph
     * @param acyclicEdges <code>EdgeSet</code> where to store the result. Note that this
     * <code>EdgeSet</code> will be initialized with <CODE>false</CODE> for all edges.
     */
    public static void markAcyclicEdges(Graph input, EdgeSet acyclicEdges) {
        boolean stopped = Deadline.stopRequested;
        int[] dfsnumbers = new int[input.nodeCount()];
        // TopologicalSort fills dfsnumbers by node index, so the array length must cover every
        // node index.
        TopologicalSort.assignDfsIndices(input, dfsnumbers);

        for (EdgeCursor ec = input.edges(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            acyclicEdges.set(e, false);
            // Only a strictly smaller source number marks the edge, so a self-loop, which has
            // equal numbers, stays false.
            if (dfsnumbers[e.source().index()] < dfsnumbers[e.target().index()]) {
                acyclicEdges.set(e, true);
            }
            // The stop check runs after the current edge is set; later edges keep whatever value
            // they had before.
            if (!(stopped)) {
            } else {
                break;
            }
        }
    }

    /**
     * Returns the edges of the first cycle found by a depth-first search of the input.
     */
    public static EdgeList findCycleEdges(Graph input, boolean directed) {
        final EdgeList cycle = new EdgeList();

        DepthFirstSearch dfs = new DepthFirstSearch() {
            // Has the first cycle already been found?
            boolean found = false;

            protected void onEdgeDiscovered(Edge e, Node other, boolean directionToRoot) {
                boolean stopped = Deadline.stopRequested;
                if (!(found)) {
                    // Reaching a node still marked VISITING closes a cycle through other.
                    if (nodeStates.get(other) == VISITING_MARK) {
                        found = true; // Cycle is discovered....
                        // Stopping the traversal keeps only the first cycle found.
                        stop();
                        int size = cycle.size(); // the size of the current cycle
                        EdgeCursor ec = cycle.cursor();
                        ec.toFirst();
                        // remove the leading edges that are not incident to other
                        boolean interrupted = false;
                        while (ec.valid()) {
                            Node n = ec.edge().source();
                            if (stopped) {
                                interrupted = true;
                                break;
                            }
                            // Leading edges are dropped until the first one that touches other.
                            if ((n != other) && (ec.edge().target() != other)) {
                                cycle.removeFirst(); ec.toFirst();
                                size--;
                            } else {
                                break;
                            }
                        }
                        // The tree edge into other touches it too but lies above the cycle.
                        Edge second = size > 1 ? (Edge) cycle.elementAt(1) : null;
                        if (second != null && (second.source() == other || second.target() == other)) {
                            cycle.removeFirst();
                        }
                        if (!interrupted) {
                            // A self-loop forms a cycle by itself, so the list is emptied before e
                            // is added.
                            if (e.isLoop()) {
                                cycle.clear();
                            }
                            // The path from other down to the current node, closed by e.
                            cycle.addLast(e);
                        }
                        if (!(stopped)) {
                            return;
                        }
                    }
                    if (directionToRoot) {
                        cycle.addLast(e);
                    }
                }
            }

            protected void onEdgeFinished(Edge e, Node current) {
                // Once a cycle is found the list is frozen, so finishing edges no longer remove
                // anything.
                if (!(found)) {
                    cycle.remove(cycle.last());
                }
            }
        };

        dfs.setDirected(directed);
        dfs.traverse(input);

        return cycle;
    }

    /**
     * Returns {@link #findIntraComponentEdges(Graph)} for a directed graph and
     * {@link #findParallelEdges(Graph)} otherwise.
     * @param input the input graph
     * @param directed controls whether to handle this graph as directed
     * @return an <CODE>EdgeList</CODE> consisting feedback edges of the graph.
     */
    public static final EdgeList findFeedbackEdges(Graph input, boolean directed) {
        return (directed) ? findIntraComponentEdges(input) : findParallelEdges(input);
    }

    /**
     * Returns all edges whose source and target get the same label from
     * {@link Connectivity#labelStrongComponents}.
     * @param input the input directed graph
     * @return an <CODE>EdgeList</CODE> consisting of all intra-component
     * edges of the specified graph
     */
    static final EdgeList findIntraComponentEdges(Graph input) {
        boolean stopped = Deadline.stopRequested;
        EdgeList result = new EdgeList();

        // Component labels are stored by node index in an int array of length nodeCount().
        NodeMap numbers = Maps.createMap(new int[input.nodeCount()]);
        Connectivity.labelStrongComponents(input, numbers);

        for (EdgeCursor ec = input.edges(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            // Equal labels put both ends in one strong component, so the edge lies on a cycle;
            // self-loops always match.
            if (numbers.getInt(e.source()) == numbers.getInt(e.target())) {
                // both end vertices are in the same component
                result.add(e);
            }
            if (!(stopped)) {
            } else {
                break;
            }
        }

        return result;
    }

    /**
     * Returns all selfloop edges and all edges whose component, as labeled by
     * {@link Connectivity#countBiconnectedComponents}, contains more than one
     * non-selfloop edge.
     * @param input the input undirected graph
     * @return an <CODE>EdgeList</CODE> with these edges
     */
    static EdgeList findParallelEdges(Graph input) {
        boolean stopped = Deadline.stopRequested;
        EdgeSet biconnected = Maps.createMap(new int[input.edgeCount()]);
        // The array is sized by the returned component count, so every edge label must fall in 0
        // to count-1.
        int[] seen = new int[Connectivity.countBiconnectedComponents(input, biconnected)];

        for (EdgeCursor ec = input.edges(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            // Self-loops are not counted, so a component with one ordinary edge plus loops still
            // counts 1.
            if (!(e.isLoop())) {
                seen[biconnected.getInt(e)]++;
            }
            if (!(stopped)) {
            } else {
                break;
            }
        }
        EdgeList result = new EdgeList();

        for (EdgeCursor ec = input.edges(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            // A component with a single non-loop edge has count 1 and is left out; a self-loop is
            // always included.
            if ((e.isLoop()) || (seen[biconnected.getInt(e)] > 1)) {
                result.add(e);
            }
            if (!(stopped)) {
            } else {
                break;
            }
        }

        return result;
    }
}
