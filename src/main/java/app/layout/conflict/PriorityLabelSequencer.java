/*
 * Builds an ordered NodeList of candidate nodes that takes at most one node per route entry,
 * checked through placed[groupIndex.indexOf(n)]. In modes other than 4, sequenceGreedy repeatedly
 * polls a priority queue. Each node it places lowers the stored priority of its unplaced,
 * unreached neighbours by the edge cost times the penalty, and drops any neighbour that falls
 * below -100. In mode 4, collectEdges sorts all nodes, done entries first and then by descending
 * computeExcess value. It keeps each node whose group is still open and that is not a neighbour of
 * an earlier pick. The priority field is shared by both paths, the queue adapter and the
 * comparators.
 */
package app.layout.conflict;

import java.util.Comparator;

import app.collections.NodeDoubleQueue;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.EdgeLabelLayout;
import graph.algorithms.Deadline;

public class PriorityLabelSequencer extends AbstractLayerer {
    /**
     * Priority below which a neighbour is dropped, and the offset from which queue keys are
     * derived.
     */
    private static final double penaltyFloor = -100d;
    /**
     * Reassigned by each sequencing run; sequenceGreedy disposes its own map when it finishes.
     */
    private NodeMap priority;


    private NodeList sequenceGreedy(RouteBase[] labels) {
        boolean returnFinal = LayoutSettings.trace;
        priority = network.newNodeMap();

        // Each node starts with the label weight of the candidate it stands for.
        NodeCursor l = network.nodes();
        Node source;
        EdgeLabelLayout lsp;
        while (l.valid()) {
            lsp = (EdgeLabelLayout) nodeMap.get(l.current());
            priority.setDouble(l.current(), getLabelWeight(lsp));
            l.next();
            if (returnFinal) break;
        }

        NodeList result = new NodeList();
        boolean[] placed = new boolean[labels.length];
        Placement boundary = new QueueAdapter();
        boundary.placeNodes(new NodeList(network.nodes()));
        // Indexed by node index; marks nodes already polled or dropped so their priority is no
        // longer lowered.
        boolean[] reached = new boolean[network.nodeCount()];
        Deadline deadline = Deadline.getOrDefault(graph);

        while (!boundary.isDone()) {
            Node n = boundary.getNode();

            deadline.isExpired();
            if (returnFinal) return result;
            // Later nodes of an already placed group are skipped but still marked reached.
            if (!placed[groupIndex.indexOf(n)]) {
                result.add(n);
                placed[groupIndex.indexOf(n)] = true;

                Edge e;
                double p, op;
                for (EdgeCursor ec = n.edges(); ec.valid(); ec.next()) {
                    e = ec.edge();
                    source = e.opposite(n);
                    if (reached[source.index()]) continue;
                    if (placed[groupIndex.indexOf(source)]) continue;
                    op = priority.getDouble(source);
                    // Penalties accumulate, since each placed neighbour lowers the stored value
                    // again. Example: priority 20, edge cost 5 and penalty 10 give -30, which is
                    // kept; an edge cost of 15 gives -130, which is dropped.
                    p = op - (edgeCosts.getDouble(e) * getPenalty());
                    if (p < penaltyFloor) {
                        // too low: drop the neighbour from the queue
                        boundary.removeNode(source);
                        reached[source.index()] = true;
                        if (returnFinal) {
                            boundary.setPosition(source, p);
                        }
                    } else {
                        boundary.setPosition(source, p);
                    }
                }
            }
            reached[n.index()] = true;
            if (returnFinal) break;

        }

        // Releases the priority map of this run.
        network.disposeNodeMap(priority);

        return result;
    }


    NodeList collectEdges(RouteBase[] labels) {
        boolean returnFinal = LayoutSettings.trace;

        if (getMode() != 4) {
            return sequenceGreedy(labels);
        }

        // Mode 4 ranks nodes by computeExcess instead of label weights; this map is not disposed
        // here.
        priority = computeExcess();

        Deadline deadline = Deadline.getOrDefault(graph);

        NodeList allNodes = new NodeList(network.nodes());

        // Nodes of done entries come first, then higher priority first.
        allNodes.sort(new LabelAvailabilityComparator(labels));

        NodeList result = new NodeList();

        boolean[] placed = new boolean[labels.length];
        boolean[] reached = new boolean[network.nodeCount()];

        Node nodeCursor;
        for (NodeCursor nc = allNodes.nodeCursor(); nc.valid(); nc.next()) {
            nodeCursor = nc.node();
            deadline.isExpired();
            // A node is taken only if its group is open and no earlier pick is its neighbour.
            if (!reached[nodeCursor.index()] && !placed[groupIndex.indexOf(nodeCursor)]) {
                result.add(nodeCursor);
                placed[groupIndex.indexOf(nodeCursor)] = true;

                // Every neighbour of a pick is excluded from later picks, whatever group it
                // belongs to.
                for (NodeCursor ac = nodeCursor.neighbors(); ac.valid(); ac.next()) {
                    reached[ac.node().index()] = true;
                    if (returnFinal) break;
                }
            }
            if (returnFinal) break;
        }
        return result;
    }


    /**
     * Orders nodes by descending priority; equal priorities compare as 0.
     */
    class PriorityComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            Node n1 = (Node) o1;
            Node n2 = (Node) o2;
            double k1, k2;
            k1 = priority.getDouble(n1);
            k2 = priority.getDouble(n2);

            if (k1 > k2) return -1;
            if (k1 < k2) return 1;
            return 0;
        }

    }

    /**
     * Placement backed by a NodeDoubleQueue on the network, keyed by penaltyFloor minus priority,
     * so higher priorities get smaller keys.
     */
    class QueueAdapter implements Placement {

        NodeDoubleQueue queue;

        public QueueAdapter() {
            queue = new NodeDoubleQueue(network);
        }

        public void placeNodes(NodeList nl) {
            boolean returnFinal = LayoutSettings.trace;
            NodeCursor c = nl.nodeCursor();
            while (c.valid()) {
                this.addNodeEntry(c.node());
                c.next();
                if (returnFinal) break;
            }
        }

        public void addNodeEntry(Node n) {
            // Example: priority 30 gives key -130.
            queue.put(n, (penaltyFloor - priority.getDouble(n)));
        }

        public void removeNode(Node n) {
            queue.remove(n);
        }

        public boolean isDone() {
            return queue.isEmpty();
        }

        public Node getNode() {
            return queue.poll();
        }

        public void setPosition(Node n, double position) {
            priority.setDouble(n, position);
            // Example: lowering a position from 20 to -30 raises the key from -120 to -70.
            queue.increaseKey(n, (penaltyFloor - position));
        }
    }


    /**
     * Sorts nodes of done entries first, then by descending priority.
     */
    class LabelAvailabilityComparator implements Comparator {
        RouteBase[] labels;

        LabelAvailabilityComparator(RouteBase[] slabels) {
            this.labels = slabels;
        }


        public int compare(Object p1, Object p2) {
            Node n1 = (Node) p1;
            Node n2 = (Node) p2;

            boolean b1 = labels[groupIndex.indexOf(n1)].isDone();
            boolean b2 = labels[groupIndex.indexOf(n2)].isDone();
            if (b1 && !b2) return -1;
            if (b2 && !b1) return 1;

            if (priority.getDouble(n1) < priority.getDouble(n2))
                return 1;
            if (priority.getDouble(n2) < priority.getDouble(n1))
                return -1;
            return 0;
        }

        /**
         * Two comparators are equal when they share the same labels array object, matching
         * hashCode.
         */
        public boolean equals(Object obj) {
            return this == obj ||
                    obj instanceof LabelAvailabilityComparator
                            && this.labels == ((LabelAvailabilityComparator) obj).labels;
        }

        public int hashCode() {
            return labels != null ? labels.hashCode() : 0;
        }
    }
}
