/*
 * Computes a score for each edge over a set of source nodes and writes it into an EdgeSet used as
 * an edge-to-double map. calculate, calculateFiltered and calculateOn are the entry points. In
 * random mode calculateOn fills the edges with seeded random numbers; otherwise it runs
 * accumulateDependencies. That method zeroes the affected edges, then for each sampled source runs
 * a breadth-first search that counts shortest paths, and walks the visit order backwards to add
 * each edge's share of the dependencies. The mode, the weighting, the path limit and the optional
 * node filter are instance state read during the run.
 */
package graph.algorithms;

import java.util.ArrayList;
import java.util.Random;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.util.Maps;

class BetweennessCentrality {
    /**
     * A fixed seed gives the same random edge values and the same pivot sample on every run for
     * the same node order.
     */
    private static final long RANDOM_SEED = 1234L;

    /**
     * A ComponentSplitter mode constant. MODE_RANDOM, MODE_PIVOT and MODE_LOCAL each change the
     * calculation; any other value searches from every source with no distance limit.
     */
    private int mode;
    private boolean weighted;
    /**
     * Read by accepts. It is null unless calculateFiltered is running; while set, nodes whose int
     * value is zero or less are ignored.
     */
    private NodeMap nodeFilter;

    /**
     * Used only in MODE_LOCAL: nodes farther than this many hops from a source are not expanded.
     */
    private int maxPathLength;

    /**
     * The default limit of 10 passes setMaxPathLength's check that the limit is greater than 1.
     */
    BetweennessCentrality() {
        setMode(ComponentSplitter.MODE_DEFAULT);
        setMaxPathLength(10);
        setWeighted(false);
    }

    /**
     * Gives each edge with both ends in nodeList a value in [0, 1) from the fixed-seed generator.
     * Such an edge is reached from both of its ends, so it keeps the second value drawn.
     */
    private void assignRandomValues(Graph g, NodeList nodeList, EdgeSet edgeValues) {
        // The stop flag is read once on entry, so a change to Deadline.stopRequested during the
        // call is not seen here.
        boolean stop = Deadline.stopRequested;
        Random rng = new Random(RANDOM_SEED);
        // Membership flags indexed by node let the edge loops check in constant time whether the
        // other end is in the list.
        NodeMap selectedNodeFlags = Maps.createBoolNodeMap(new boolean[g.nodeCount()]);

        NodeCursor nc = nodeList.cursor();
        while (nc.valid()) {
            selectedNodeFlags.set(nc.node(), true);
            nc.next();
            if (stop) {
                break;
            }
        }

        if (!stop) {
            nc = nodeList.cursor();
        }
        while (nc.valid()) {
            Node v = nc.node();
            for (Edge e = v.firstInEdge(); e != null; ) {
                if (selectedNodeFlags.getBool(e.source())) {
                    edgeValues.set(e, rng.nextDouble());
                }
                e = e.nextInEdge();
                if (stop) {
                    break;
                }
            }

            for (Edge e = v.firstOutEdge(); e != null; ) {
                if (selectedNodeFlags.getBool(e.target())) {
                    edgeValues.set(e, rng.nextDouble());
                }
                e = e.nextOutEdge();
                if (stop) {
                    break;
                }
            }
            nc.next();
            if (stop) {
                break;
            }
        }
    }

    /**
     * For each sampled, accepted source this builds fresh records, searches shortest paths over
     * edges in both directions, then passes dependency back along predecessor edges. Values are
     * summed over all sources without normalising, so with every node as a source each shortest
     * path is credited from both of its ends. Every accepted node reachable from a source must be
     * in sourceNodes, because only those nodes get a record.
     */
    private void accumulateDependencies(Graph g, NodeList sourceNodes, EdgeSet edgeValues) {
        boolean stop = Deadline.stopRequested;
        NodeInfo[] nodeInfos = new NodeInfo[g.nodeCount()];
        // Zeroes only the edges between accepted source nodes and accepted neighbours; other edges
        // keep their values.
        fillEdgeValues(sourceNodes, edgeValues, 0.0);
        Deadline deadline = Deadline.getOrDefault(g);

        NodeCursor nc = sampleNodes(sourceNodes).cursor();
        while (nc.valid()) {

            deadline.isExpired();
            Node s = nc.node();
            if (accepts(s)) {
                NodeList stack = new NodeList();
                NodeCursor nc2 = sourceNodes.cursor();
                while (nc2.valid()) {
                    Node v = nc2.node();
                    // Rebuilding the records for each source resets distance, path count,
                    // dependency and predecessors.
                    nodeInfos[v.index()] = new NodeInfo(v);
                    nc2.next();
                    if (stop) {
                        break;
                    }
                }
                // breadth-first search from s that counts the shortest paths
                NodeList queue = new NodeList();
                // NodeList.add appends and pop removes the head, so the list acts as a FIFO queue
                // and nodes leave it in order of non-decreasing distance.
                queue.add(s);
                NodeInfo nodeInfo = nodeInfos[s.index()];
                // The source counts as one path of length zero to itself.
                nodeInfo.pathCount = 1.0D;
                nodeInfo.distance = 0;

                while (!queue.isEmpty()) {
                    Node v = queue.pop();
                    stack.append(v);
                    NodeInfo vInfo = nodeInfos[v.index()];
                    // incidentEdges combined with opposite treats every edge as undirected.
                    for (EdgeCursor ec = v.incidentEdges(); ec.valid(); ) {
                        Edge e = ec.edge();
                        Node w = e.opposite(v);
                        if (!accepts(w)) {
                            ec.next();
                            continue;
                        }

                        NodeInfo wInfo = nodeInfos[w.index()];
                        // Distance starts at Integer.MIN_VALUE, so a negative value means the node
                        // has not been discovered yet.
                        if (wInfo.distance < 0) {
                            wInfo.distance = vInfo.distance + 1;
                            // In MODE_LOCAL a node past the limit still gets a distance and a path
                            // count but is never enqueued, so it never reaches the stack and adds
                            // no dependency. With limit 10, a node at distance 11 is labelled and
                            // then dropped.
                            if (getMode() != ComponentSplitter.MODE_LOCAL || wInfo.distance <= getMaxPathLength()) {
                                queue.add(wInfo.getNode());
                            }
                        }
                        // This also holds for a node just discovered, so every shortest-path
                        // predecessor edge is recorded. For example, a node reached from two nodes
                        // that each have one path gets pathCount 2.
                        if (wInfo.distance == vInfo.distance + 1) {
                            wInfo.pathCount += vInfo.pathCount;
                            wInfo.predecessors.add(e);
                        }

                        ec.next();

                        if (stop) {
                            break;
                        }
                    }
                }
                // accumulate the dependencies in reverse order of discovery
                while (!stack.isEmpty()) {
                    // popLast yields the farthest nodes first, so a node's dependency is complete
                    // before it is passed to its predecessors.
                    Node w = stack.popLast();
                    NodeInfo nodeInfoW = nodeInfos[w.index()];
                    for (EdgeCursor ec = nodeInfoW.predecessors.cursor(); ec.valid(); ) {
                        Edge e = ec.edge();
                        Node v = e.opposite(w);
                        NodeInfo nodeInfoV = nodeInfos[v.index()];
                        double share;
                        // Weighted: the predecessor gets the whole dependency plus one, and the
                        // edge gets that amount times the predecessor's path count. With
                        // dependency 0 and predecessor count 3, the node gains 1 and the edge
                        // gains 3.
                        if (isWeighted()) {
                            share = nodeInfoW.dependency + 1.0;

                            nodeInfoV.dependency += share;
                            edgeValues.setDouble(e, edgeValues.getDouble(e) + share * nodeInfoV.pathCount);

                            if (stop) {
                                if (nodeInfoW.pathCount > 0.0D) {
                                    share = (nodeInfoW.dependency + 1.0D) * nodeInfoV.pathCount / nodeInfoW.pathCount;
                                } else {
                                    share = 0.0D;
                                }
                                nodeInfoV.dependency += share;
                                edgeValues.setDouble(e, edgeValues.getDouble(e) + share);
                            }
                        } else {
                            // Unweighted: the dependency plus one is split in proportion to path
                            // counts. With predecessor count 1, node count 2 and dependency 0, the
                            // edge gets 0.5. The positive check avoids division by zero.
                            if (nodeInfoW.pathCount > 0.0D) {
                                share = (nodeInfoW.dependency + 1.0D) * nodeInfoV.pathCount / nodeInfoW.pathCount;
                            } else {
                                share = 0.0D;
                            }
                            nodeInfoV.dependency += share;
                            edgeValues.setDouble(e, edgeValues.getDouble(e) + share);
                        }
                        ec.next();

                        if (stop) {
                            break;
                        }
                    }
                    if (stop) {
                        break;
                    }
                }
            }

            nc.next();
            if (stop) {
                break;
            }
        }
    }

    protected boolean accepts(Node n) {
        return (nodeFilter == null) || (nodeFilter.getInt(n) > 0);
    }

    /**
     * In MODE_PIVOT this returns a seeded random sample of about ten times log2 of the list size,
     * without repeats; other modes return the given list itself.
     */
    protected NodeList sampleNodes(NodeList nodes) {
        boolean stop = Deadline.stopRequested;
        if (getMode() == ComponentSplitter.MODE_PIVOT) {
            Random r = new Random(RANDOM_SEED);
            NodeList result = new NodeList();
            ArrayList auxList = new ArrayList(nodes);

            // For example, 1000 nodes give log2 of about 9.97, which times 10 rounds to 100
            // pivots; 16 nodes give 40, capped to 16 below; a single node gives 0, so no source is
            // searched.
            int k = (int) Math.round(Math.log(nodes.size()) / Math.log(2.0D) * 10.0D);

            k = Math.min(nodes.size(), k);

            for (int i = 0; i < k; i++) {

                int pos = r.nextInt(auxList.size());
                if (stop) {
                    return result;
                }

                result.add(auxList.get(pos));

                // don't allow a node to be sampled twice
                if (pos == auxList.size() - 1) {
                    auxList.remove(auxList.size() - 1);
                    if (stop) {
                        auxList.set(pos, auxList.remove(auxList.size() - 1));
                    }
                } else {
                    // Moving the last element into the picked slot shrinks the pool by one in
                    // constant time, so each later pick comes from nodes not yet chosen.
                    auxList.set(pos, auxList.remove(auxList.size() - 1));
                }
                if (stop) {
                    break;
                }
            }
            return result;
        }
        return nodes;
    }

    void calculate(Graph g, EdgeSet edgeValues) {
        calculateOn(g, new NodeList(g.nodeCursor()), edgeValues);
    }

    /**
     * Does nothing if g.size() is zero or no nodes are allowed. The filter field is cleared only
     * when calculateOn returns normally.
     */
    void calculateFiltered(Graph g, NodeList allowedNodes, NodeMap nodeFilter, EdgeSet edgeValues) {
        if (g.size() == 0) {
            return;
        }
        if (allowedNodes.isEmpty()) {
            return;
        }
        this.nodeFilter = nodeFilter;
        calculateOn(g, allowedNodes, edgeValues);
        this.nodeFilter = null;
    }

    /**
     * edgeValues is left untouched when g has no edges or there are no source nodes. MODE_RANDOM
     * normally returns after assigning random values, without computing dependencies.
     */
    void calculateOn(Graph g, NodeList sourceNodes, EdgeSet edgeValues) {
        if (g.numberOfEdges() == 0) {
            return;
        }
        if (sourceNodes.isEmpty()) {
            return;
        }
        if (getMode() == ComponentSplitter.MODE_RANDOM) {
            assignRandomValues(g, sourceNodes, edgeValues);
            if (!Deadline.stopRequested) {
                return;
            }
        }
        accumulateDependencies(g, sourceNodes, edgeValues);
    }

    void setMode(int mode) {
        boolean stop = Deadline.stopRequested;
        this.mode = mode;
        switch (mode) {
            default:
                return;
        }
    }

    /**
     * Holds per-node state for one breadth-first search from one source.
     */
    private static class NodeInfo {
        private final Node node;
        /**
         * Edges to neighbours one step closer to the source, through which shortest paths reach
         * this node.
         */
        private final EdgeList predecessors;
        private double dependency;
        private double pathCount;
        private int distance;

        NodeInfo(Node node) {
            this.node = node;
            this.dependency = 0.0D;
            this.pathCount = 0.0D;
            this.distance = Integer.MIN_VALUE;
            this.predecessors = new EdgeList();
        }

        Node getNode() {
            return this.node;
        }
    }

    int getMode() {
        return this.mode;
    }

    int getMaxPathLength() {
        return this.maxPathLength;
    }

    /**
     * Values below 2 throw IllegalArgumentException and leave the old limit in place.
     */
    void setMaxPathLength(int maxPathLength) {
        if (maxPathLength <= 1) {
            throw new IllegalArgumentException("Maximum path length must be greater than 1.");
        }
        this.maxPathLength = maxPathLength;
    }

    boolean isWeighted() {
        return this.weighted;
    }

    void setWeighted(boolean weighted) {
        this.weighted = weighted;
    }

    /**
     * Sets value on each out-edge and in-edge of an accepted source node whose other end is
     * accepted. The other end need not be in sourceNodes, and an edge between two source nodes is
     * set twice with the same value.
     */
    protected void fillEdgeValues(NodeList sourceNodes, EdgeSet edgeValues, double value) {
        boolean stop = Deadline.stopRequested;
        NodeCursor nc2 = sourceNodes.cursor();
        while (
                nc2.valid()
        ) {
            Node s = nc2.node();
            if (accepts(s)) {
                for (Edge e = s.firstOutEdge(); e != null; ) {
                    Node t = e.opposite(s);
                    if (accepts(t)) {
                        edgeValues.set(e, value);
                    }
                    e = e.nextOutEdge();
                    if (stop) {
                        break;
                    }
                }
                for (Edge e = s.firstInEdge(); e != null; ) {
                    Node t = e.opposite(s);
                    if (accepts(t)) {
                        edgeValues.set(e, value);
                    }
                    e = e.nextInEdge();
                }
            }
            nc2.next();
            if (stop) {
                break;
            }
        }
    }
}
