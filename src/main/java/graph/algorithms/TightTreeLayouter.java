/*
 * Assigns integer offsets to graph nodes so that as many edges as possible are tight, meaning
 * target offset minus source offset equals the edge's length. It does this by growing a tight
 * spanning tree from the first node. growTightEdges pulls in unreached neighbours over zero-slack
 * edges and retires nodes whose unreached neighbours are all tight. When that stalls, growTree
 * finds the smallest positive slack to an outside node and shifts the remaining tree nodes to
 * close it. Retired nodes and shifts are logged together in order, which layout replays backwards
 * so that each retired node also receives every later shift; it then normalizes the offsets so the
 * smallest is zero. All working state lives in fields that layout sets up before the loop and
 * releases afterwards.
 */
package graph.algorithms;

import java.util.ArrayList;
import java.util.List;

class TightTreeLayouter {

    /**
     * List cell of each node that has been added to the tight tree, indexed
     * by node.
     */
    private y.graph.ListCell[] nodeEdges;

    /**
     * Nodes in the order they were removed from the tight tree, interleaved
     * with the offset shifts (stored as Integer) applied in between.
     */
    private List order;

    /**
     * Number of nodes removed from the tight tree.
     */
    private int addedCount;

    /**
     * The caller's offsets array itself, indexed by node index, so results are written straight
     * into it.
     */
    private int[] nodeOffsets;
    /**
     * Required length of each edge, indexed by edge index.
     */
    private int[] edgeLengths;
    /**
     * A node is already queued for the current minimal slack exactly when its stamp equals stamp;
     * raising stamp invalidates all earlier marks at once.
     */
    private int[] nodeStamps;
    private int stamp;

    /**
     * Nodes whose neighbours growTightEdges still has to inspect; growTree refills it with the
     * nodes reached at the minimal slack.
     */
    private app.cursor.ObjectQueue nodeQueue;

    private static final boolean DEBUG = false;

    /**
     * Nodes of the current tight tree.
     */
    private y.graph.NodeList tightTree;

    public TightTreeLayouter() {
    }

    /**
     * Assigns offsets to the nodes by growing a tight spanning tree, shifts
     * them so that the smallest one is zero and returns the size of the
     * resulting offset range.
     */
    public int layout(y.graph.Graph graph, int[] offsets, int[] lengths, long maxTime) {
        // Read once, so the whole pass behaves the same even if the flag changes later.
        boolean interrupted = Deadline.stopRequested;
        long t0 = System.currentTimeMillis();

        Deadline dl = Deadline.getOrDefault(graph);

        // Node and edge indices are used as array positions, so they must lie below nodeCount and
        // the length of lengths respectively.
        nodeEdges = new y.graph.ListCell[graph.nodeCount()];
        tightTree = new y.graph.NodeList();

        nodeOffsets = offsets;
        edgeLengths = lengths;
        nodeStamps = new int[graph.nodeCount()];
        stamp = 0;

        nodeQueue = new app.cursor.ObjectQueue(nodeEdges.length);
        // Sized for each node plus the Integer shifts logged between them.
        order = new ArrayList(2 * graph.nodeCount());
        addedCount = 0;

        // insert starting node
        y.graph.Node n1 = graph.firstNode();
        int pos = n1.index();
        nodeQueue.add(n1);
        nodeEdges[pos] = tightTree.addLast(n1);

        // growTightEdges always empties the queue, so the loop only goes on if growTree reached
        // new nodes.
        while (!nodeQueue.isEmpty()
            && System.currentTimeMillis() - t0 < maxTime) {
            dl.isExpired();
            growTightEdges();
            // When every node is either in the tree or retired, continue hits the empty queue and
            // the loop ends.
            if (tightTree.size() + addedCount >= graph.nodeCount()) {
                continue;
            }

            growTree();

            if (interrupted) {
                break;
            }
        }

        // accumulate the shifts stored in "order" into nodeOffsets
        // (remember that "order" stores minimal distances as Integers
        // and must be distinguished by instanceof!)
        int runningOffset = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        // Walking backwards, runningOffset holds the sum of all shifts logged after a node. That
        // node was retired before those shifts were applied to the tree, so adding the sum brings
        // it level with the rest.
        for (int i = order.size() - 1; i >= 0; i--) {
            Object o = order.get(i);
            boolean isInt = o instanceof Integer;
            if (interrupted) {
                // an interrupted pass seeds the range with the current position
                min = i;
                max = isInt ? 1 : 0;
                break;
            }

            if (isInt) {
                runningOffset += ((Integer) o).intValue();
                if (interrupted) {
                    nodeOffsets[((y.graph.Node) o).index()] += runningOffset;
                }
            } else {
                nodeOffsets[((y.graph.Node) o).index()] += runningOffset;
            }

            if (interrupted) {
                break;
            }
        }

        // nodeOffsets and offsets are the same array here, so this scans the final positions.
        int i = nodeOffsets.length - 1;
        scanRange:
        {
            while (i >= 0) {
                min = Math.min(min, nodeOffsets[i]);
                max = Math.max(max, nodeOffsets[i]);
                i--;
                if (interrupted) {
                    break scanRange;
                }
            }
            // Reset so that shiftOffsets walks the whole array.
            i = offsets.length - 1;
        }

        shiftOffsets:
        {
            while (i >= 0) {
                offsets[i] -= min;
                i--;
                if (interrupted) {
                    break shiftOffsets;
                }
            }

            // Drop references to the working structures; the caller still holds offsets.
            nodeEdges = null;
            tightTree = null;
            order = null;
            edgeLengths = null;
            nodeQueue = null;
            nodeOffsets = null;
        }
        // Offsets from 3 to 7 become 0 to 4, and 7 - 3 + 1 = 5 is returned.
        return max - min + 1;
    }

    /**
     * Runs without a time limit.
     */
    public int layout(y.graph.Graph graph, int[] offsets, int[] lengths) {
        return layout(graph, offsets, lengths, Long.MAX_VALUE);
    }

    /**
     * Removes the leaves of the tight tree, shifts the offsets of the
     * remaining tree nodes by the smallest positive slack of an edge to a
     * node outside the tree and adds the nodes reached with that slack to
     * the tree and the queue.
     */
    private void growTree() {

        boolean interrupted = Deadline.stopRequested;

        // A new stamp per round keeps marks from earlier rounds from blocking nodes now.
        stamp += 1;
        int mindist = Integer.MAX_VALUE;

        // Direction of the current minimum: 1 for an in-edge, which needs the tree moved down, and
        // 0 for an out-edge, which needs it moved up.
        int lastd = 1;
        cells:
        for (y.graph.ListCell delete = tightTree.firstCell(); delete != null; ) {
            y.graph.Node node = (y.graph.Node) delete.getInfo();
            // Read before a removal below unlinks the cell.
            y.graph.ListCell nextCell = delete.succ();

            // Stays true only if the node has no unreached neighbour, in which case it is retired
            // below.
            boolean isLeave = true;
            if (interrupted) {
                // an interruption leaves the distance unnegated
                lastd = 0;
                break;
            }
            for (y.graph.Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
                y.graph.Node chk = e.source();
                y.graph.ListCell cell = nodeEdges[chk.index()];

                if (interrupted) {
                    break cells;
                }
                checkEdge:
                {
                    // A null cell means chk has never been reached; retired nodes keep their cell
                    // and so are skipped.
                    if (cell == null) {
                        isLeave = false;

                        // For example, chk at 1 with an edge of length 2 into a node at 5 gives d
                        // = 2; shifting the tree by -2 puts the node at 3, and 3 - 1 - 2 = 0.
                        int d = nodeOffsets[node.index()] - nodeOffsets[chk.index()]
                                                              - edgeLengths[e.index()];
                        // Edges that are already tight or overstretched cannot be closed by moving
                        // the tree toward them.
                        if (d <= 0) {
                            break checkEdge;
                        }
                        // A strictly smaller slack discards the nodes queued for the old minimum.
                        if (d < mindist) {
                            mindist = d;
                            lastd = 1;
                            nodeQueue.clear();
                            stamp += 1;
                            nodeQueue.add(chk);
                            nodeStamps[chk.index()] = stamp;
                            if (!interrupted) {
                                break checkEdge;
                            }
                        }
                        // Ties are queued only if they need a shift in the same direction as the
                        // current minimum, and only once each thanks to the stamp.
                        if (lastd == 1 && d == mindist
                                && (nodeStamps[chk.index()] < stamp)) {
                            nodeQueue.add(chk);
                            nodeStamps[chk.index()] = stamp;
                        }
                    }
                }
            }

            for (y.graph.Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                y.graph.Node chk = e.target();
                y.graph.ListCell cell = nodeEdges[chk.index()];

                if (interrupted) {
                    break cells;
                }
                checkEdge:
                {
                    if (cell == null) {
                        isLeave = false;

                        // For example, a node at 5 with an edge of length 2 to chk at 9 gives d =
                        // 2; shifting by +2 moves the node to 7, and 9 - 7 - 2 = 0.
                        int d = nodeOffsets[chk.index()] - nodeOffsets[node.index()]
                                                              - edgeLengths[e.index()];
                        if (d <= 0) {
                            break checkEdge;
                        }
                        if (d < mindist) {
                            mindist = d;
                            lastd = 0;
                            nodeQueue.clear();
                            stamp += 1;
                            nodeQueue.add(chk);
                            nodeStamps[chk.index()] = stamp;
                            if (!interrupted) {
                                break checkEdge;
                            }
                        }
                        if (lastd == 0 && d == mindist
                                && (nodeStamps[chk.index()] < stamp)) {
                            nodeQueue.add(chk);
                            nodeStamps[chk.index()] = stamp;
                        }
                    }
                }
            }

            // Its cell stays in nodeEdges, so the node is never reached again.
            if (isLeave) {
                order.add(node);
                addedCount += 1;
                tightTree.removeCell(nodeEdges[node.index()]);
            }
            delete = nextCell;
            if (interrupted) {
                break;
            }
        }

        // In-edge minima move the tree down, so the shift is negated.
        if (lastd != 0) {
            mindist = -mindist;
        }

        // update offsets
        order.add(new Integer(mindist));
        // Only nodes still in the tree move; the nodes about to be added keep their offsets, so
        // their connecting edges become tight.
        for (y.graph.ListCell op = tightTree.firstCell(); op != null; op = op.succ()) {
            if (interrupted) {
                break;
            }
            nodeOffsets[((y.graph.Node) op.getInfo()).index()] += mindist;
        }

        // Each queued node is taken off, added to the tree and put back, so the queue keeps the
        // same nodes for the next growTightEdges call.
        int npos = nodeQueue.size();
        while (npos > 0) {
            y.graph.Node node = (y.graph.Node) nodeQueue.removeFirst();
            nodeEdges[node.index()] = tightTree.addLast(node);
            nodeQueue.add(node);
            npos -= 1;

            if (interrupted) {
                break;
            }
        }
    }

    /**
     * Breadth-first expansion over zero-slack edges: each tightly reached neighbour joins both the
     * queue and the tree, and a node is retired into order once all of its unreached neighbours
     * were tight.
     */
    private void growTightEdges() {
        y.graph.Node node;
        y.graph.Node chk;
        y.graph.ListCell cell;
        boolean interrupted = Deadline.stopRequested;

        nextNode:
        while (!nodeQueue.isEmpty()) {

            // Any unreached neighbour with nonzero slack keeps the node in the tree, so growTree
            // can later consider its edges.
            boolean tight = true;

            Object next = nodeQueue.removeFirst();
            restart:
            while (true) {
                node = (y.graph.Node) next;
                int pos = node.index();

                for (y.graph.Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    chk = e.target();

                    cell = nodeEdges[chk.index()];
                    if (interrupted) {
                        // on interruption the rest of this node is skipped
                        continue nextNode;
                    }

                    if (cell != null) {
                        continue;
                    }

                    // Zero means the out-edge already has exactly its required length.
                    int d = nodeOffsets[chk.index()] - nodeOffsets[pos] - edgeLengths[e.index()];
                    if (d == 0) {
                        nodeQueue.add(chk);
                        nodeEdges[chk.index()] = tightTree.addLast(chk);
                        if (interrupted) {
                            tight = false;
                        }
                    } else {
                        tight = false;
                    }
                }

                for (y.graph.Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
                    chk = e.source();

                    cell = nodeEdges[chk.index()];
                    if (interrupted) {
                        continue nextNode;
                    }

                    if (cell != null) {
                        continue;
                    }

                    // The same test for in-edges, with the roles of the two ends swapped.
                    int d = nodeOffsets[pos] - nodeOffsets[chk.index()] - edgeLengths[e.index()];
                    if (d == 0) {
                        nodeQueue.add(chk);
                        nodeEdges[chk.index()] = tightTree.addLast(chk);
                        if (interrupted) {
                            tight = false;
                        }
                    } else {
                        tight = false;
                    }
                }

                // Every unreached neighbour has joined the tree, so the node has nothing left to
                // grow and is retired.
                if (tight) {
                    order.add(node);
                    addedCount += 1;

                    tightTree.removeCell(nodeEdges[pos]);

                    if (interrupted) {
                        return;
                    }
                }
                continue nextNode;
            }
        }
    }

    /**
     * Recounts the nodes reachable over tight edges from the first node and
     * reports when they do not cover the whole graph.
     */
    private void verifyTree(y.graph.Graph graph) {
        boolean interrupted = Deadline.stopRequested;

        avoid_resetStates:
        {
            // Clearing all cells marks every node as unvisited for the recount.
            for (int i = nodeEdges.length - 1; i >= 0; i--) {
                nodeEdges[i] = null;
                if (interrupted) {

                    break avoid_resetStates;

                }
            }

            // Any node left unreached over tight edges makes the difference nonzero.
            int tree = countTightSubtree(graph.firstNode());
            int d = graph.nodeCount() - tree;
            if (d != 0) {
                System.err.println("TightTree Check failed! ");

            }

        } // avoid_resetStates

    }

    /**
     * Depth-first count of the nodes reachable from node over zero-slack edges, marking each
     * visited node by giving it a cell; recursion depth can reach the node count.
     */
    private int countTightSubtree(y.graph.Node node) {
        boolean interrupted = Deadline.stopRequested;

        // Marked before any recursion so that cycles cannot revisit it.
        nodeEdges[node.index()] = tightTree.addLast(node);

        int tight = 1; // include the node itself
        y.graph.Node chk = null;
        y.graph.ListCell cell = null;

        y.graph.EdgeCursor succ = node.outEdges();
        boolean pending = false;
        avoid_countOutInEdge:
        {
            for (; succ.ok(); succ.next()) {

                chk = succ.edge().opposite(node);
                cell = nodeEdges[chk.index()];

                if (interrupted) {
                    pending = true;
                    break avoid_countOutInEdge;
                }

                if (cell != null) {
                    continue;
                }

                int d = nodeOffsets[chk.index()] - nodeOffsets[node.index()]
                                                   - edgeLengths[succ.edge().index()];
                if (d == 0) {
                    tight += countTightSubtree(chk);
                }
            }
            // Out-edges are done, so the same cursor variable moves on to the in-edges.
            succ = node.inEdges();
        } // avoid_countOutInEdge

        // an edge left pending by an interruption is checked here first,
        // with the cursor of the first pass
        while (pending || succ.ok()) {
            if (!pending) {
                chk = succ.edge().opposite(node);
                cell = nodeEdges[chk.index()];
            }
            pending = false;

            // In-edges are tight when the node's offset minus the source's offset equals the
            // length.
            if (cell == null) {
                int d = nodeOffsets[node.index()] - nodeOffsets[chk.index()]
                                                   - edgeLengths[succ.edge().index()];
                if (d == 0) {
                    tight += countTightSubtree(chk);
                }
            }
            succ.next();
            if (interrupted) {
                break;
            }
        }

        return tight;
    }

}

// End of TightTreeLayouter.java
