/*
 * Works on directed acyclic graphs: addTransitiveEdges links each node to every node it reaches,
 * and the removeRedundantEdges pair collects or removes edges whose target is also reached through
 * another node. Every public entry point first calls topologicalNumbers, which throws a
 * GraphException when TopologicalSort.isAcyclic reports false, records each node's topological
 * number by node index and reorders the edges. The closure splits the topological order into
 * chains whose consecutive nodes are joined by edges, then computes per chain the first position
 * each node reaches. The reduction fills a reachability matrix from the last node backwards.
 * Deadline.stopRequested is sampled at each method's start and cuts loops short.
 */
package graph.algorithms;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.cursor.ArraySorter2;
import y.util.Maps;

public class GraphClosure {
    // Collects and hides every edge that leads from a node back to one of its DFS ancestors.
    private static void removeInterComponentEdges(Graph g, EdgeList edges) {
        boolean deadline = Deadline.stopRequested;

        // A null list is replaced by a local one, so the hidden edges are then not reported back
        // to the caller.
        if (edges == null) edges = new EdgeList();

        // Both arrays are indexed by node index, which the code takes to run from 0 to nodeCount()
        // - 1; dfsNumbers receives preorder and compNumbers postorder numbers.
        final int[] dfsNumbers = new int[g.nodeCount()];
        final int[] compNumbers = new int[g.nodeCount()];

        DepthFirstSearch dfs = new DepthFirstSearch() {
            protected void onNodeNumbered(Node n, int pre, int post) {
                dfsNumbers[n.index()] = pre;
                compNumbers[n.index()] = post;
            }
        };
        // Only out-edges are followed, and traverse starts new trees for unreached nodes, so every
        // node receives both numbers.
        dfs.setDirected(true);
        dfs.traverse(g);

        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();

            int valS = dfsNumbers[e.source().index()];
            int valT = dfsNumbers[e.target().index()];

            // A source discovered after its target but finished before it lies below the target in
            // the DFS tree; for example, a source with (pre 3, post 1) and a target with (pre 1,
            // post 4) qualifies.
            if (valS > valT) {
                int valS2 = compNumbers[e.source().index()];
                int valT2 = compNumbers[e.target().index()];
                if (valS2 < valT2) {
                    edges.add(e);
                    g.hideEdge(e);
                }
            }
            if (deadline) {
                break;
            }
        }
    }

    // Replaces all edges by chains that link the consecutive nodes of each component.
    private static boolean breakCycles(Graph g) {
        boolean deadline = Deadline.stopRequested;

        // An empty graph yields an empty array and returns false without touching the graph; a
        // cyclic one has already thrown.
        int[] topoNumbers = topologicalNumbers(g);
        if (topoNumbers.length == 0) {
            return false;
        }

        NodeList topo = TopologicalSort.nodesByIndex(g, topoNumbers);
        Config components = new Config();
        // groupIntoComponents empties topo while building the chains.
        GraphClosure.groupIntoComponents(topo, components);

        NodeList[] ca = new NodeList[components.size()];
        components.toArray(ca);

        // All edges are removed first and each chain is then relinked in order; chains [a, b, d]
        // and [c], for example, leave only a→b and b→d.
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            g.removeEdge(ec.edge());
            if (deadline) {
                break;
            }
        }

        for (int i = 0; i < ca.length; i++) {
            Node s, t;

            // Every chain holds at least its first node, so reading it is valid; a one-node chain
            // creates no edge.
            NodeCursor nc = ca[i].nodes();
            t = nc.node();
            nc.next();
            while (nc.ok()) {
                s = t;
                t = nc.node();
                g.createEdge(s, t);
                nc.next();
                if (deadline) {
                    break;
                }
            }
            if (deadline) {
                return true;
            }
        }
        return true;
    }

    public static void addTransitiveEdges(Graph g) {
        addTransitiveEdgesCollecting(g, null);
    }

    /**
     * When newEdges is non-null each created edge is also appended to it; the graph is changed
     * either way.
     */
    public static void addTransitiveEdgesCollecting(Graph g, EdgeList newEdges) {
        boolean deadline = Deadline.stopRequested;

        int[] topoNumbers = topologicalNumbers(g);
        NodeList topo = TopologicalSort.nodesByIndex(g, topoNumbers);
        Config components = new Config();
        GraphClosure.groupIntoComponents(topo, components);

        NodeList[] ca = new NodeList[components.size()];
        components.toArray(ca);

        // topo was emptied by groupIntoComponents, so a fresh topological list is built here.
        int[][] distances = computeDistances(ca, TopologicalSort.nodesByIndex(g, topoNumbers), topoNumbers);

        // Distances are computed before any edge is created, so new edges never feed back into
        // this loop. Example: order a, b, c, d with a→b, b→d, a→c gives chains [a, b, d] and [c],
        // and a's thresholds are 0 and 2, so a is offered b, d and c but only a→d is new.
        NodeCursor outer = g.nodes();
        while (outer.ok()) {
            Node n1 = outer.node();
            // round is n1's topological number and selects n1's column in distances.
            int round = topoNumbers[n1.index()];
            int i = 0;
            loop1:
            while (i < ca.length) {
                for (NodeCursor innerNodeCursor = ca[i].nodes(); innerNodeCursor.ok(); innerNodeCursor.next()) {
                    Node nodeChild = innerNodeCursor.node();
                    // n1 reaches every node of chain i numbered at least distances[i][round],
                    // since consecutive chain nodes are joined by edges; Integer.MAX_VALUE means
                    // an unreachable chain. Self-edges and existing edges are skipped, so a second
                    // call adds nothing.
                    if ((distances[i][round] <= topoNumbers[nodeChild.index()] && n1 != nodeChild) && !g.containsEdge(n1, nodeChild)) {
                        Edge e = g.createEdge(n1, nodeChild);
                        if (newEdges != null) {
                            newEdges.add(e);
                        }
                    }
                    if (deadline) {
                        break loop1;
                    }
                }
                i++;
                if (!deadline) {
                    continue;
                } else {
                    break;
                }
            }
            outer.next();
            if (deadline) {
                break;
            }
        }
    }

    public static void removeRedundantEdges(Graph g) {
        // The edges are collected first: a removed edge no longer leads to the next edge of its
        // node, so removing them during the sweep would cut the walk over the out-edges short.
        EdgeList redundant = new EdgeList();
        removeRedundantEdgesCollecting(g, redundant);
        for (EdgeCursor ec = redundant.edges(); ec.ok(); ec.next()) {
            g.removeEdge(ec.edge());
        }
    }

    // Without a list the redundant edges are removed; with a list they are only collected into it.
    public static void removeRedundantEdgesCollecting(Graph g, EdgeList removedEdges) {
        // Without a list the call goes through removeRedundantEdges, which comes back here with a
        // list and then removes what was collected.
        if (removedEdges == null) {
            removeRedundantEdges(g);
            return;
        }
        boolean deadline = Deadline.stopRequested;

        int[] topoNumbers = topologicalNumbers(g);
        NodeList topo = TopologicalSort.nodesByIndex(g, topoNumbers);
        // The code relies on nodes[i] being the node with topological number i, so matrix rows,
        // columns and this array share one index.
        Node[] nodes = topo.toNodeArray();
        final int nnodes = topoNumbers.length;

        // reachable[i][j] marks that node i reaches node j; since nodes reach only higher numbers,
        // only j >= i is ever set, and memory grows with the square of the node count.
        boolean[][] reachable = new boolean[nnodes][nnodes];
        // Scratch for one node's pass: it marks the columns already merged into row i and is all
        // false between passes.
        boolean[] processed = new boolean[nnodes];
        boolean[] removed = null;

        if (removedEdges != null) {
            // Indexed by edge index, it keeps an edge from being collected twice when several
            // intermediate nodes prove it redundant.
            removed = new boolean[g.edgeCount()];
            if (deadline) removed = null;
        }

        // nodes are handled from the last topological index down to the first
        for (int i = nnodes - 1; i > -1; i--) {
            for (int j = 0; j < nnodes; j++) {
                reachable[i][j] = false;
                if (deadline) {
                    break;
                }
            }

            reachable[i][i] = true;
            processed[i] = true;

            Node rootNode = nodes[i];

            // Out-edges are walked in the order topologicalNumbers left them, and the test below
            // sees only intermediate nodes merged from edges walked earlier.
            for (Edge rootEdge = rootNode.firstOutEdge(); rootEdge != null; rootEdge = rootEdge.nextOutEdge()) {
                Node targetNode = rootEdge.target();
                int targetIndex = topoNumbers[targetNode.index()];

                // A target already marked was covered by an earlier edge, so its row is not merged
                // again; otherwise everything the target reaches is copied into row i.
                if (!processed[targetIndex]) {
                    for (int k = targetIndex; k < nnodes; k++) {
                        if (reachable[targetIndex][k] && !processed[k]) {
                            processed[k] = true;
                            reachable[i][k] = true;
                        }
                        if (deadline) break;
                    }
                }

                // the target is also reached over an intermediate node, so the direct edges are redundant
                for (int k = i + 1; k < targetIndex; k++) {
                    if (reachable[i][k] && reachable[k][targetIndex]) {
                        Edge multiEdge;

                        if (removedEdges != null) {
                            // Every parallel edge from root to target is collected, searching
                            // whichever list is shorter: the target's in-edges or the root's
                            // out-edges.
                            if (targetNode.inDegree() < rootNode.outDegree()) {
                                for (multiEdge = targetNode.firstInEdge(); multiEdge != null; multiEdge = multiEdge.nextInEdge()) {
                                    if (multiEdge.source() == rootNode && !removed[multiEdge.index()]) {
                                        removed[multiEdge.index()] = true;
                                        removedEdges.add(multiEdge);
                                    }
                                    if (deadline) break;
                                }
                            } else {
                                for (multiEdge = rootNode.firstOutEdge(); multiEdge != null; multiEdge = multiEdge.nextOutEdge()) {
                                    if (multiEdge.target() == targetNode && !removed[multiEdge.index()]) {
                                        removed[multiEdge.index()] = true;
                                        removedEdges.add(multiEdge);
                                    }
                                    if (deadline) break;
                                }
                            }
                        } else if (targetNode.inDegree() < rootNode.outDegree()) {
                            for (multiEdge = targetNode.firstInEdge(); multiEdge != null; multiEdge = multiEdge.nextInEdge()) {
                                if (multiEdge.source() == rootNode) {
                                    g.removeEdge(multiEdge);
                                }
                                if (deadline) break;
                            }
                        } else {
                            for (multiEdge = rootNode.firstOutEdge(); multiEdge != null; multiEdge = multiEdge.nextOutEdge()) {
                                if (multiEdge.target() == targetNode) {
                                    g.removeEdge(multiEdge);
                                }
                                if (deadline) break;
                            }
                        }
                    }
                    if (deadline) break;
                }
                if (deadline) {
                    break;
                }
            }

            // The columns set in row i are exactly those marked during this pass, so clearing them
            // restores the all-false state the next pass needs.
            for (int j = i; j < nnodes; j++) {
                if (reachable[i][j]) {
                    processed[j] = false;
                }
                if (deadline) break;
            }

            if (deadline) return;
        }
    }

    // Splits the ordered list into chains of nodes that are each connected to their predecessor.
    private static void groupIntoComponents(NodeList list, Config components) {
        NodeCursor nc;
        boolean deadline = Deadline.stopRequested;

        Node s,t;
        // The list is consumed: each round starts a chain at the first remaining node.
        while (!list.isEmpty()) {
            NodeList nl = new NodeList();

            s = list.firstNode();

            do {
                list.remove(s);
                nl.add(s);

                // The remaining list is scanned once in order; when the chain's last node s has an
                // edge to t, t joins the chain and becomes s. Order a, b, c, d with a→b, b→d, a→c,
                // for example, gives [a, b, d] and then [c].
                nc = list.nodes();
                do {
                    if (nc.ok()) {
                        t = nc.node();
                    } else {
                        break;
                    }
                    if (deadline) {
                        break;
                    }
                    if (s.getEdgeTo(t) != null) {
                        list.remove(t);
                        nl.add(t);
                        s = t;
                    }
                    nc.next();
                } while (!deadline);
            } while (false);

            components.add(nl);

            if (deadline) {
                break;
            }
        }
    }

    // dist[k][v] is the smallest topological index of a node in component k that is reachable from v.
    private static int[][] computeDistances(NodeList[] ca, NodeList topo,
                                            int[] indices) {
        boolean deadline = Deadline.stopRequested;

        // c maps a topological number to the index of the chain holding that node.
        int[] c = new int[indices.length];

        int i;

        loop1:
        for (i = 0; i < ca.length; i++) {
            NodeCursor nc = ca[i].nodes();

            for (; nc.ok(); nc.next()) {
                Node n = nc.node();
                c[indices[n.index()]] = i;
                if (deadline) {
                    break loop1;
                }
            }
            if (deadline) break;
        }

        int c1;
        int c2;
        int nj;

        // One row per chain and one column per topological number, all starting at
        // Integer.MAX_VALUE for not reachable.
        int[][] dist = new int[ca.length][c.length];
        int j;

        loop3:
        for (j = 0; j < ca.length; j++) {
            for (i = 0; i < c.length; i++) {
                dist[j][i] = Integer.MAX_VALUE;
                if (deadline) {
                    break loop3;
                }
            }
        }

        boolean sourceCell;

        NodeCursor nc = topo.nodes();
        // Nodes run from the last topological number to the first, so the target of every out-edge
        // already holds its final column.
        for (nc.toLast(); (sourceCell = nc.ok()); nc.prev()) {
            int index = indices[nc.node().index()];

            EdgeCursor targetCell = nc.node().outEdges();

            while (true) {
                if (targetCell.ok()) {
                    nj = indices[targetCell.edge().target().index()];
                } else {
                    break;
                }
                if (deadline) {
                    break;
                }
                // A handled column holds its own number in its own chain's row, so this test
                // passes for each target already handled.
                sourceCell = nj <= dist[c[nj]][nj];

                loop7:
                if (sourceCell) {
                    j = 0;

                    while (true) {
                        if (j < ca.length) {
                            // Per chain the node keeps the smaller of its value and the target's,
                            // since it reaches whatever the target reaches.
                            c1 = dist[j][index];
                            c2 = dist[j][nj];
                            dist[j][index] = Math.min(c1, c2);
                        } else {
                            break loop7;
                        }
                        j++;
                        if (deadline) break;
                    }
                }

                targetCell.next();
                if (deadline) break;
            }

            // The node's own chain gets its own number because it reaches itself; with chains [a,
            // b, d] and [c] and numbers a0 b1 c2 d3, b's column ends as 1 for the first chain and
            // MAX for the second.
            dist[c[index]][index] = index;

            if (deadline) break;
        }

        return dist;
    }

    private static int[] topologicalNumbers(Graph g) {
        int[] topo = new int[g.nodeCount()];

        // topo[n.index()] holds n's topological number; a cyclic graph aborts here before any edge
        // is reordered.
        if (!TopologicalSort.isAcyclic(g, topo)) {
            throw new GraphException(
                    "Graph must be acyclic for this operation");
        }

        // sort the graph's edges by the topological numbers
        g.sortEdges(null, ArraySorter2.create(Maps.createMap(topo)));
        return topo;
    }
}
