/*
 * Provides static routines over the y.graph model that find paths, longest and greatest-cost
 * routes, reachability marks and maximal chains of pass-through nodes. Most routines fill per-node
 * maps or arrays keyed by node or node index during a traversal (depth-first search, topological
 * order or breadth-first queue), then walk the stored predecessor edges back to build an EdgeList.
 * Most methods read Deadline.stopRequested once into a local sr. When it is set, many loops stop
 * early and return whatever they have built so far. Graph maps created inside a method are
 * disposed before it returns.
 */
package graph.algorithms;

import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.cursor.EdgeFilter;
import y.util.Maps;
import app.cursor.AbstractDataReader;

public class GraphAlgorithms {

    /**
     * Returns the edges of a depth-first route from source to target, ordered from source to
     * target. The list is empty when target is not reached or when target has no recorded edge.
     */
    public static EdgeList findPath(Graph graph, final Node source, Node target, boolean directed) {
        // Snapshot of the stop flag taken once on entry. Later changes to Deadline.stopRequested
        // are not seen by the loops below.
        boolean sr = Deadline.stopRequested;
        EdgeList path = new EdgeList();
        final NodeMap predEdgeMap = graph.createNodeMap();
        DepthFirstSearch dfs = new DepthFirstSearch() {
            // Stores, for node n, the edge e passed with it when that edge finishes. The walk
            // below treats this edge as the one by which n was reached.
            protected void onEdgeFinished(Edge e, Node n) {
                predEdgeMap.set(n, e);
            }
        };
        dfs.setDirected(directed);
        // With traverseAll off, only nodes reachable from source are visited, so an unreachable
        // target keeps a null entry and the method returns an empty list.
        dfs.setTraverseAll(false);
        dfs.traverseFrom(graph, source);
        // The path is collected from target toward source, each edge in front of the last, so the
        // list runs from source to target.
        Edge pred = (Edge) predEdgeMap.get(target);
        if (pred != null) {
            path.addFirst(pred);
            Node n = pred.opposite(target);
            // Steps back through the recorded edges until it meets a node that has no entry, which
            // is expected to be the search root.
            while (predEdgeMap.get(n) != null) {
                pred = (Edge) predEdgeMap.get(n);
                if (pred != null) {
                    n = pred.opposite(n);
                    path.addFirst(pred);
                    if (sr) return path;
                }
                if (sr) break;
            }
            // If the backward walk stopped anywhere other than source, the chain does not connect
            // source to target, so the partial list is discarded.
            if (n != source) path.clear();
        }
        graph.dispose(predEdgeMap);
        return path;
    }

    /**
     * Picks the node whose two longest branches, reached through different edges, have the
     * greatest combined edge count, and joins those two branches into one path. For example, if
     * branches of 3 and 2 edges hang from a node, the result has 5 edges.
     */
    public static EdgeList findLongestPath(Graph graph) {
        boolean sr = Deadline.stopRequested;
        // One PathInfo per node, looked up by node.index(). This assumes every index is below
        // nodeCount().
        PathInfo[] infos = new PathInfo[graph.nodeCount()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new PathInfo();
            if (sr) break;
        }
        final PathInfo[] infoArray = infos;

        DepthFirstSearch dfs = new DepthFirstSearch() {
            // Runs as each edge finishes and offers the target one more edge than the source's
            // best branch. The target keeps its best and second-best offers, and each comes
            // through a different edge.
            protected void onEdgeFinished(Edge edge, Node source) {
                Node target = edge.opposite(source);
                PathInfo targetInfo = infoArray[target.index()];
                PathInfo sourceInfo = infoArray[source.index()];
                // Example: the target holds best 2 and second 1, and the source offers 3+1=4. The
                // target then becomes best 4 through this edge, and the old best of 2 moves to
                // second.
                if (sourceInfo.bestLength + 1 > targetInfo.bestLength) {
                    targetInfo.secondLength = targetInfo.bestLength;
                    targetInfo.secondEdge = targetInfo.bestEdge;
                    targetInfo.bestLength = sourceInfo.bestLength + 1;
                    targetInfo.bestEdge = edge;

                    if (!Deadline.stopRequested) {
                        return;
                    }
                }
                // Reached only when the offer did not beat the best. An offer of 2 against best 4
                // and second 1 replaces the second.
                if (sourceInfo.bestLength + 1 > targetInfo.secondLength) {
                    targetInfo.secondLength = sourceInfo.bestLength + 1;
                    targetInfo.secondEdge = edge;
                }
            }
        };

        // Undirected traversal over every component, so each node ends with branch lengths filled
        // in by the callback.
        dfs.setDirected(false);
        dfs.traverse(graph);

        // Starts at -1 because every sum is at least 0, so the first node always becomes a
        // candidate and maxNode is set on a non-empty graph.
        int maxLength = -1;
        Node maxNode = null;

        NodeCursor nc = graph.nodeCursor();
        while (nc.ok()) {
            Node node = nc.node();
            PathInfo nodeInfo = infoArray[node.index()];
            if (nodeInfo.bestLength + nodeInfo.secondLength > maxLength) {
                maxLength = nodeInfo.bestLength + nodeInfo.secondLength;
                maxNode = node;
            }
            nc.next();
            if (sr) break;
        }

        // follow the longest branch, then prepend the second longest one
        EdgeList path = new EdgeList();
        Node node = maxNode;
        // Appends the best branch, walking away from maxNode by always taking each next node's
        // bestEdge.
        Edge e = infoArray[node.index()].bestEdge;
        while (e != null) {
            path.append(e);
            node = e.opposite(node);
            e = infoArray[node.index()].bestEdge;
            if (sr) break;
        }
        if (!sr) {
            node = maxNode;
        }
        // The second branch starts with maxNode's secondEdge and then follows bestEdge links, so
        // it never reuses the first edge of the best branch.
        e = infoArray[node.index()].secondEdge;

        while (e != null) {
            if (sr) return path;
            // Each edge of the second branch is prepended. The finished list runs from the far end
            // of the second branch, through maxNode, to the far end of the best branch.
            path.addFirst(e);
            node = e.opposite(node);
            e = infoArray[node.index()].bestEdge;
            if (sr) break;
        }
        return path;
    }

    /**
     * Computes in distances the greatest total edge length from source to each node, relaxing only
     * edges contained in edgeFilter. Nodes are processed in the order given by
     * TopologicalSort.topologicalSort, and lengths are read from edgeLengths.
     */
    public static void markPathEdges(Graph g, Node source, EdgeSet edgeLengths, NodeMap distances, EdgeSet edgeFilter) {
        boolean sr = Deadline.stopRequested;
        NodeList order = TopologicalSort.topologicalSort(g);
        NodeCursor nc = order.nodes();
        // every node starts at -100.0, the source at 0.0
        while (true) {
            if (nc.ok()) {
                // -100.0 is the starting value for every node, so any relaxation that yields a
                // larger sum replaces it.
                distances.setDouble(nc.current(), -100.0);
                nc.next();
                if (sr) break;
                continue;
            }
            // The source is reset to 0.0 after the loop, so its value wins over the -100.0 set in
            // the loop.
            distances.setDouble(source, 0.0);
            break;
        }

        // relax the accepted edges in topological order
        NodeCursor nv = order.nodes();
        nodeLoop:
        while (true) {
            boolean more = nv.ok();
            while (more) {
                Node v = nv.node();
                double dv = distances.getDouble(v);
                EdgeCursor ecs = v.outEdges();
                while (true) {
                    if (ecs.ok()) {
                        Edge e = ecs.edge();
                        // Edges outside edgeFilter are skipped but still advanced past.
                        more = edgeFilter.contains(e);
                        if (sr) break;
                        // Example: with the order s, a, b and edges s->a (3), a->b (2) and s->b
                        // (4), b is first set to 4 and then raised to 3+2=5.
                        if (more && dv + edgeLengths.getDouble(e) > distances.getDouble(e.target())) {
                            distances.setDouble(e.target(), dv + edgeLengths.getDouble(e));
                        }
                        ecs.next();
                        continue;
                    }
                    nv.next();
                    if (sr) return;
                    continue nodeLoop;
                }
            }
            return;
        }
    }

    /**
     * Gives every edge a cost of 1, so the cost sum equals the number of edges.
     */
    public static EdgeList findShortestPath(Graph g) {
        return findShortestPathWithCosts(g, new AbstractDataReader() {
            public int getInt(Object object) {
                return 1;
            }
        });
    }

    /**
     * Adds a temporary source s and sink t, relaxes edges in topological order keeping the larger
     * cost sum per node, then walks predecessor edges back from t. The result holds only original
     * edges, listed from the sink end back toward the start. Example: if a->c costs 1 and a->b->c
     * costs 1+1, c keeps 2 and the result is [b->c, a->b].
     */
    public static EdgeList findShortestPathWithCosts(Graph g, DataMap edgeCosts) {
        boolean sr = Deadline.stopRequested;
        // With no edges there is nothing to route, and the graph is left unchanged.
        if (g.edgeCount() == 0) return new EdgeList();
        // temporary source and sink, linked to all nodes without in- or out-edges
        Node s = g.createNode();
        Node t = g.createNode();

        NodeMap pred = g.createNodeMap();
        NodeMap dist = g.createNodeMap();

        // Costs are copied before the temporary edges exist. The edges added later are set to cost
        // 0 so they do not change any sum.
        EdgeSet compCost = g.createEdgeMap();

        EdgeCursor ec = g.edgeCursor();
        while (true) {
            if (ec.ok()) {
                compCost.setInt(ec.edge(), edgeCosts.getInt(ec.edge()));
                ec.next();
                if (sr) break;
                continue;
            }
            // Every real node and t start at -1. s is not given a value here.
            dist.setInt(t, -1);
            break;
        }
        for (NodeCursor nc = g.nodeCursor(); nc.ok(); nc.next()) {
            Node node = nc.node();
            if (node != s && node != t) {
                dist.setInt(node, -1);
                // Each node without in-edges gets an edge from s, and each node without out-edges
                // gets an edge to t. An isolated node gets both.
                if (node.inDegree() == 0) {
                    compCost.setInt(g.createEdge(s, node), 0);
                }
                if (node.outDegree() == 0) {
                    compCost.setInt(g.createEdge(node, t), 0);
                }
            }
            if (sr) break;
        }
        // The order includes s and t, and s comes before every node it feeds.
        NodeList sorted = TopologicalSort.topologicalSort(g);
        sortedLoop:
        while (true) {
            int value = sorted.isEmpty() ? 1 : 0;
            nodeLoop:
            while (value == 0) {
                Node node = sorted.removeFirst();
                int d = dist.getInt(node);
                EdgeCursor outEdges = node.outEdges();
                do {
                    // When a node's out-edges are exhausted, control returns to the outer loop,
                    // which takes the next node or ends when the list is empty.
                    if (!outEdges.ok()) continue sortedLoop;
                    Edge e = outEdges.edge();
                    Node target = e.target();
                    int targetWeight = dist.getInt(target);
                    value = d + compCost.getInt(e);
                    if (sr) continue nodeLoop;
                    // Keeps the larger sum and records the edge that produced it as the
                    // predecessor.
                    if (value > targetWeight) {
                        dist.setInt(target, d + compCost.getInt(e));
                        pred.set(target, e);
                    }
                    outEdges.next();
                } while (!sr);
                break;
            }
            break;
        }

        EdgeList shortPath = new EdgeList();
        // Starts from the last real node, the source of the edge recorded into t, so the zero-cost
        // edge into t is not included.
        Node node = ((Edge) pred.get(t)).source();
        while (node != s) {
            Edge e = (Edge) pred.get(node);
            node = e.source();
            // The final edge out of s is temporary and is left out of the result.
            if (node != s) {
                shortPath.append(e);
                if (sr) break;
            }
            if (sr) break;
        }

        // Removing s and t also removes the temporary edges attached to them.
        g.removeNode(s);
        g.removeNode(t);

        g.dispose(dist);
        g.dispose(pred);
        g.dispose(compCost);

        return shortPath;
    }

    /**
     * Turns an edge path into its node sequence, holding one more node than there are edges. Edge
     * direction is ignored; the shared endpoints decide the orientation.
     */
    public static NodeList pathToNodes(EdgeList path) {
        boolean sr = Deadline.stopRequested;
        NodeList nodes = new NodeList();
        Node prevNode;
        if (!path.isEmpty()) {
            ListCell c = path.firstCell();
            Edge e1 = (Edge) c.getItem();
            if (path.size() > 1) {
                ListCell c2 = c.next();
                Edge e2 = (Edge) c2.getItem();
                // Orients the first edge by its shared endpoint. Example: for [b->a, b->c], b is
                // shared, so the list starts with a and b, and the next edge adds c.
                if (e1.source() == e2.source() || e1.source() == e2.target()) {
                    nodes.add(e1.target());
                    nodes.add(e1.source());
                    prevNode = e1.source();
                } else {
                    nodes.add(e1.source());
                    nodes.add(e1.target());
                    prevNode = e1.target();
                }
                c = c2;
                while (c != null) {
                    e1 = (Edge) c.getItem();
                    // Each further edge contributes the endpoint opposite the previous node, which
                    // assumes consecutive edges share an endpoint.
                    prevNode = e1.opposite(prevNode);
                    if (sr) return nodes;
                    nodes.add(prevNode);
                    c = c.next();
                    if (sr) break;
                }
            } else {
                // A single edge has no neighbour to orient it by, so it is given as source then
                // target.
                nodes.add(e1.source());
                nodes.add(e1.target());
            }
        }
        return nodes;
    }

    /**
     * Propagates reachability from s in one pass over path's node order, following only
     * allowedEdges. A node passes reachability on only if it was already marked when visited, so
     * only edges leading to later nodes in the list count.
     */
    public static boolean isReachableWithin(Graph g, NodeList path, Node s, Node t, EdgeSet allowedEdges) {
        boolean sr = Deadline.stopRequested;
        NodeMap reachable = g.createNodeMap();
        NodeCursor nc = g.nodeCursor();
        while (true) {
            if (nc.ok()) {
                reachable.setBoolean(nc.current(), false);
                nc.next();
                if (sr) break;
                continue;
            }
            // Every node is cleared first, so only s starts as reachable.
            reachable.setBoolean(s, true);
            break;
        }
        NodeCursor nv = path.nodes();
        while (true) {
            boolean more = nv.ok();
            nodeLoop:
            while (true) {
                boolean reached;
                if (more) {
                    Node v = nv.node();
                    // Processing stops once t itself comes up in the list. Nodes listed after t
                    // are not used.
                    reached = v.equals(t);
                    if (!sr) {
                        if (!reached) {
                            // Unmarked nodes are passed over without spreading their out-edges.
                            if (reachable.getBoolean(v)) {
                                EdgeCursor ec = v.outEdges();
                                do {
                                    if (!ec.ok()) {
                                        break;
                                    }
                                    more = allowedEdges.contains(ec.edge());
                                    if (sr) continue nodeLoop;
                                    if (more) {
                                        reachable.setBoolean(ec.edge().target(), true);
                                    }
                                    ec.next();
                                } while (!sr);
                            }
                            nv.next();
                            if (!sr) break;
                        }
                        // Whether t ends the scan or the list runs out, the answer is whether t
                        // was marked.
                        reached = reachable.getBoolean(t);
                    }
                } else {
                    reached = reachable.getBoolean(t);
                }
                boolean result = reached;
                // The map is disposed before returning in every non-stopped branch.
                g.dispose(reachable);
                return result;
            }
        }
    }

    /**
     * Sets each edge to true exactly when its source is reachable from s and t is reachable from
     * its target. Such an edge lies on some directed walk from s to t. Every edge is written, true
     * or false.
     */
    public final static void markReachableEdges(Graph g, Node s, Node t, EdgeSet edges) {
        boolean sr = Deadline.stopRequested;
        // The arrays are indexed by node.index(), so every index must be below maxNodeIndex().
        boolean[] reachableFromS = new boolean[g.maxNodeIndex()];
        markReachable(s, reachableFromS);
        boolean[] reachableFromT = new boolean[g.maxNodeIndex()];
        markReachableBackward(t, reachableFromT);

        for (EdgeCursor ec = g.edgeCursor(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            edges.setBoolean(e, reachableFromS[e.source().index()] && reachableFromT[e.target().index()]);
            if (sr) break;
        }
    }

    /**
     * Splits the graph into maximal chains of pass-through nodes, each returned as an EdgeList in
     * walking order. A pass-through node has degree 2, or in-degree and out-degree 1 when
     * directedGraph is true. A cycle made only of such nodes comes out as one chain covering each
     * edge once.
     */
    public static EdgeList[] decomposeChains(Graph g, boolean directedGraph) {
        boolean sr = Deadline.stopRequested;
        Config chains = new Config();
        boolean[] markers = new boolean[g.maxNodeIndex()];
        // The visited flags are backed by the markers array, so they start false.
        NodeMap visited = Maps.createBoolNodeMap(markers);

        NodeCursor nc = g.nodeCursor();
        while (nc.ok()) {
            Node node = nc.node();
            nodeBlock:
            {
                if (!visited.getBoolean(node)) {

                    EdgeList chain = new EdgeList();
                    int size;

                    chainBlock:
                    {
                        // Non-chain nodes start nothing. Their chain stays empty and is not added.
                        if (isChainNode(node, directedGraph)) {
                            visited.setBoolean(node, true);
                            Edge succ = getOtherEdge(node, null);
                            // A node whose edge is a self-loop is marked visited and skipped,
                            // giving no chain.
                            if (succ.isSelfLoop()) {
                                break nodeBlock;
                            }
                            // For a chain node, pred is its other edge. Going forward the walk
                            // follows succ, and going backward it follows pred.
                            Edge pred = getOtherEdge(node, succ);
                            Node v = succ.opposite(node);
                            chain.append(succ);
                            while (true) {
                                boolean test = false;
                                int phase;
                                if (isChainNode(v, directedGraph)) {
                                    test = visited.getBoolean(v);
                                    if (sr) {
                                        phase = 1;
                                    } else {
                                        // Each unvisited chain node is marked and the walk moves
                                        // over its other edge. The walk stops at a non-chain node
                                        // or an already visited node.
                                        if (!test) {
                                            // extend the chain at its end
                                            visited.setBoolean(v, true);
                                            succ = getOtherEdge(v, succ);
                                            chain.append(succ);
                                            v = succ.opposite(v);
                                            if (!sr) continue;
                                        }
                                        // Meeting a visited node means the walk went round a
                                        // cycle. If it came back through pred, that edge is
                                        // already in the chain and is not added again.
                                        if (succ != pred) chain.addFirst(pred);
                                        v = pred.opposite(node);
                                        phase = 0;
                                    }
                                } else {
                                    chain.addFirst(pred);
                                    v = pred.opposite(node);
                                    phase = 0;
                                }
                                // extend the chain at its start
                                while (true) {
                                    if (phase != 0) {
                                        if (!test) {
                                            break;
                                        }
                                        // The backward walk stops at a visited node, which keeps
                                        // any edge from being added twice.
                                        size = visited.getBoolean(v) ? 1 : 0;
                                        if (sr) break chainBlock;
                                        if (size != 0) {
                                            break;
                                        }
                                        visited.setBoolean(v, true);
                                        pred = getOtherEdge(v, pred);
                                        chain.addFirst(pred);
                                        v = pred.opposite(v);
                                        if (sr) break;
                                        phase = 0;
                                    } else {
                                        // The backward walk also stops at the first node that is
                                        // not a chain node, so a chain ends at branching or end
                                        // nodes.
                                        test = isChainNode(v, directedGraph);
                                        phase = 1;
                                    }
                                }
                                break;
                            }
                        }
                        size = chain.size();
                    }
                    // Only chains with at least one edge are returned.
                    if (size > 0) chains.add(chain);
                }
            }
            nc.next();
            if (sr) break;
        }
        return (EdgeList[]) chains.toArray(new EdgeList[chains.size()]);
    }

    /**
     * Decides whether a node passes straight through, as defined by the degree rules for chains.
     */
    final static boolean isChainNode(Node node, boolean directed) {
        if (directed) {
            return (node.inDegree() == 1) && (node.outDegree() == 1);
        }
        return (node.degree() == 2);
    }

    /**
     * Returns an incident edge other than reference, checking last out, last in, first out and
     * first in, in that order. With a null reference it returns the last out-edge when there is
     * one. For a two-edge node it yields the edge other than reference.
     */
    final static Edge getOtherEdge(Node node, Edge reference) {
        Edge edge = node.lastOutEdge();
        if (edge != null && edge != reference) {
            return edge;
        }
        edge = node.lastInEdge();
        if (edge != null && edge != reference) {
            return edge;
        }
        edge = node.firstOutEdge();
        if (edge != null && edge != reference) {
            return edge;
        }
        edge = node.firstInEdge();
        if (edge != null && edge != reference) {
            return edge;
        }
        // Thrown when the node has no incident edge different from reference, for example when it
        // has no edges at all.
        throw new IllegalStateException("otherEdge failed");
    }

    /**
     * Breadth-first marking along out-edges. Nodes are flagged when queued, so each node is queued
     * at most once.
     */
    private static void markReachable(Node s, boolean[] reachables) {
        boolean sr = Deadline.stopRequested;
        reachables[s.index()] = true;
        NodeList queue = new NodeList();

        queue.addLast(s);
        queueLoop:
        while (true) {
            boolean skip = queue.isEmpty();
            nodeLoop:
            while (!skip) {
                Edge e = queue.removeFirst().firstOutEdge();
                do {
                    if (e == null) continue queueLoop;
                    Node t = e.target();
                    int idx = t.index();
                    // Already flagged targets are not queued again, which ends the search on
                    // cycles.
                    skip = reachables[idx];
                    if (sr) continue nodeLoop;
                    if (!skip) {
                        reachables[idx] = true;
                        queue.addLast(t);
                    }
                    e = e.nextOutEdge();
                } while (!sr);
                break;
            }
            return;
        }
    }

    /**
     * Mirror of markReachable that follows in-edges to their sources, marking the nodes from which
     * s can be reached.
     */
    private static void markReachableBackward(Node s, boolean[] reachables) {
        boolean sr = Deadline.stopRequested;
        reachables[s.index()] = true;
        NodeList queue = new NodeList();

        queue.addLast(s);
        queueLoop:
        while (true) {
            boolean skip = queue.isEmpty();
            nodeLoop:
            while (!skip) {
                Edge e = queue.removeFirst().firstInEdge();
                do {
                    if (e == null) continue queueLoop;
                    Node t = e.source();
                    int idx = t.index();
                    skip = reachables[idx];
                    if (sr) continue nodeLoop;
                    if (!skip) {
                        reachables[idx] = true;
                        queue.addLast(t);
                    }
                    e = e.nextInEdge();
                } while (!sr);
                break;
            }
            return;
        }
    }

    /**
     * Delegates to PathEnumerator.findPaths without an edge filter.
     */
    public static EdgeList[] findChains(Graph graph, Node source, Node target, boolean isDirected) {
        return PathEnumerator.findPaths(graph, source, target, isDirected, null);
    }

    /**
     * Returns the iterator from PathEnumerator.iteratePaths directly.
     */
    public static NodeIterator buildChainGraph(Graph graph, Node source, Node target, boolean isDirected) {
        return PathEnumerator.iteratePaths(graph, source, target, isDirected);
    }

    /**
     * Same as findChains, but passes edgeFilter on to PathEnumerator.findPaths.
     */
    public static EdgeList[] findChainsFiltered(Graph graph, Node source, Node target, boolean isDirected, EdgeFilter edgeFilter) {
        return PathEnumerator.findPaths(graph, source, target, isDirected, edgeFilter);
    }

    /**
     * Per-node record for findLongestPath. It holds the lengths and first edges of the two longest
     * branches, which always come through different edges. Lengths start at 0 and edges at null.
     */
    private static class PathInfo {
        Edge bestEdge;
        Edge secondEdge;
        int bestLength;
        int secondLength;
    }

}
