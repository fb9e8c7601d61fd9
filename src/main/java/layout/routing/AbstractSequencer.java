/*
 * Temporarily splits edges at port nodes so that edge order can be decided, then folds the results
 * back into the original edges. revertLayout runs four steps in a fixed order. collectConstraints
 * adds one port node per qualifying edge and records it in an EdgeRegistry. createComparators
 * builds the two comparators, sequenceEdges hands them to the subclass's sequenceEdge for each
 * unflagged node, and assignPorts copies points and port constraints from each port's edges onto
 * its edge before deleting the ports. The registry is the only state passed between steps, and the
 * ports must exist from the first step until the last.
 */
package layout.routing;

import app.cursor.ArraySorter2;
import y.util.Maps;
import app.layout.LayoutGraph;
import app.layout.PortConstraint2;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;

public abstract class AbstractSequencer implements LayoutStage2 {

    /**
     * Passed as the kind argument of PortConstraint2.getX. The constructor sets it to 0
     * again.
     */
    private byte mode = 0;

    /**
     * Passed as the threshold argument of PortConstraint2.getX. The default is 4.
     */
    private int spacing = 4;

    protected AbstractSequencer() {
        this.mode = 0;
        this.spacing = 4;
    }

    public int getSpacing() {
        return this.spacing;
    }

    /**
     * The value is copied into each SequenceComparator when createComparators runs, so a change
     * only affects later revertLayout calls.
     */
    public void setSpacing(final int spacing) {
        this.spacing = spacing;
    }

    /**
     * Like the spacing, the mode is copied into comparators at creation time, so changing it
     * mid-run has no effect on comparators already built.
     */
    public void setMode(final byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return this.mode;
    }

    public abstract void applyLayout(final LayoutGraph graph, final NodeLayer nodes,
            final ElementResolver resolver, final GraphOperations provider);

    /**
     * The order matters: the comparators are built on the graph that already holds the port nodes,
     * and assignPorts needs the registry from the first step to find and later delete those ports.
     */
    public void revertLayout(final LayoutGraph graph, final NodeLayer nodes,
            final ElementResolver resolver, final GraphOperations provider) {

        final EdgeRegistry mapping = this.collectConstraints(graph, nodes, resolver, provider);
        final Comparator[] result = this.createComparators(mapping, graph, nodes, resolver);
        this.sequenceEdges(result[0], result[1], graph, nodes, resolver, provider);
        this.assignPorts(mapping, graph, resolver, provider);

    }

    /**
     * Walks every chain of the layer in list order and calls sequenceEdge only for nodes whose
     * info flag is 0, so flagged nodes are never sequenced.
     */
    protected void sequenceEdges(final Comparator leftFirstComparator, final Comparator rightFirstComparator,
            final LayoutGraph graph, final NodeLayer nodes, final ElementResolver resolver, final GraphOperations provider) {

        for (int i = 0; i < nodes.size(); i++) {
            for (ListCell it = nodes.getChain(i).getNodes().firstCell(); it != null; it = it.next()) {
                final Node self = (Node) it.getValue();
                final NodeCursor selfInfo = resolver.getInfo(self);
                if (selfInfo.getFlag() == 0) {
                    this.sequenceEdge(self, leftFirstComparator, rightFirstComparator, graph, resolver, provider);
                }
            }
        }

    }

    protected abstract void sequenceEdge(final Node self, final Comparator leftFirstComparator,
            final Comparator rightFirstComparator, final LayoutGraph graph, final ElementResolver resolver,
            final GraphOperations peer);

    /**
     * Only nodes whose info reports a positive count are examined, and their cursor cells are read
     * as edges.
     */
    protected EdgeRegistry collectConstraints(final LayoutGraph graph, final NodeLayer nodes,
            final ElementResolver resolver, final GraphOperations provider) {

        final EdgeRegistry mapping = new EdgeRegistry();
        for (int i = 0; i < nodes.size(); i++) {
            for (ListCell it = nodes.getChain(i).getNodes().firstCell(); it != null; it = it.next()) {
                final Node self = (Node) it.getValue();
                final NodeCursor selfInfo = resolver.getInfo(self);
                if (selfInfo.getCount() > 0) {
                    for (ListCell edges = selfInfo.getCursor(); edges != null; edges = edges.next()) {
                        final Edge e = (Edge) edges.getValue();
                        // An edge can appear in the lists of both of its end nodes, but it gets a
                        // port only when visited from its source. For example, edge a→b listed at
                        // both a and b yields exactly one port, created while visiting a.
                        if (e.source().equals(self)) {
                            final Node port = graph.createNode();
                            mapping.register(port, e);
                            // A reversed edge's port is attached to the source and to the target
                            // through linkNodes and connectNodes with flags (false, true).
                            // Otherwise the flags are (true, false) and the calls swap roles.
                            if (resolver.getEdgeContext(e).isReversed()) {
                                provider.linkNodes(port, self, e, false, true);

                                provider.connectNodes(port, e.target(), e, false, true);
                            } else {
                                provider.connectNodes(self, port, e, true, false);

                                provider.linkNodes(e.target(), port, e, true, false);
                            }
                        }
                    }
                }
            }
        }

        return mapping;

    }

    /**
     * Builds the order data over the current graph and then wraps the tie-break stage of each
     * backward comparator with a SequenceComparator that reads the source or target candidate map.
     */
    private Comparator[] createComparators(final EdgeRegistry mapping, final LayoutGraph graph,
            final NodeLayer nodes, final ElementResolver resolver) {

        // The array is sized after collectConstraints has added the ports, so every port index
        // fits when it is set to -1 below.
        final int[] rank = new int[graph.nodeCount()];

        final SortOrders config = SortOrders.computeOrder(graph, nodes, resolver, rank,
                new int[graph.nodeCount()], new byte[graph.edgeCount()], new int[graph.edgeCount()],
                new byte[graph.edgeCount()], new int[graph.edgeCount()],
                (byte) 1, (byte) 0);

        // the registered port nodes are marked with -1
        for (y.graph.NodeCursor nc = mapping.getPorts().nodes(); nc.ok(); nc.next()) {
            rank[nc.node().index()] = -1;
        }

        final Comparator left = config.getBackwardComparator(true);
        // When the comparator returned is not of this exact type, it is used unwrapped and the
        // candidate data has no influence on the order.
        if (left instanceof SortOrders.BackwardFullComparator) {
            final SortOrders.BackwardFullComparator tmp = (SortOrders.BackwardFullComparator) left;
            tmp.setNextComparator(new SequenceComparator(graph.getDataMap(PortConstraint2.SOURCE_CANDIDATES_KEY), tmp
                    .getNextComparator(), mode, spacing));
        }

        final Comparator right = config.getBackwardComparator(false);
        if (right instanceof SortOrders.BackwardOrderComparator) {
            final SortOrders.BackwardOrderComparator order = (SortOrders.BackwardOrderComparator) right;
            order.setNextComparator(new SequenceComparator(graph
                    .getDataMap(PortConstraint2.TARGET_CANDIDATES_KEY), order.getNextComparator(),
                    mode, spacing));
        }

        // Element 0 is the comparator from getBackwardComparator(false), and revertLayout passes
        // it as leftFirstComparator. Element 1, from getBackwardComparator(true), becomes
        // rightFirstComparator.
        return new Comparator[] { right, left };

    }

    /**
     * For each port, in registration order, the mapped edge is hidden and its two end points and
     * port constraints are rewritten from the first and last edges at the port. It is then
     * reinserted.
     */
    protected void assignPorts(final EdgeRegistry mapping, final LayoutGraph graph, final ElementResolver resolver,
            final GraphOperations provider) {

        for (y.graph.NodeCursor nc = mapping.getPorts().nodes(); nc.ok(); nc.next()) {
            final Node self = nc.node();
            final Edge mapped = mapping.getMappedEdge(self);
            graph.hideEdge(mapped);

            final LayoutContext props = resolver.getEdgeContext(mapped);

            // A port with outgoing edges (that of a reversed edge) takes its points from their
            // target ends. Otherwise it uses the source ends of its incoming edges, so every port
            // needs at least one incident edge.
            if (self.outDegree() > 0) {
                final Edge first = self.firstOutEdge();
                final Edge last = self.lastOutEdge();
                final LayoutContext firstProps = resolver.getEdgeContext(first);
                final LayoutContext lastProps = resolver.getEdgeContext(last);
                // The direction test keeps first-to-last order when the first out-edge ends at the
                // mapped edge's source. Otherwise the two points are swapped.
                if (first.target() == mapped.source()) {

                    // A constraint is written only when it differs from the mapped edge's current
                    // one at that end. The boolean true pairs with the source-constraint
                    // comparison and false with the target one.
                    if (firstProps.getTargetConstraint() != props.getSourceConstraint()) {
                        provider.setPortConstraint(mapped, true, firstProps.getTargetConstraint());
                    }
                    if (lastProps.getTargetConstraint() != props.getTargetConstraint()) {
                        provider.setPortConstraint(mapped, false, lastProps.getTargetConstraint());
                    }
                    graph.setSourcePoint(mapped, graph.getTargetPoint(first));
                    graph.setTargetPoint(mapped, graph.getTargetPoint(last));
                } else {

                    if (lastProps.getTargetConstraint() != props.getSourceConstraint()) {

                        provider.setPortConstraint(mapped, true, lastProps.getTargetConstraint());
                    }
                    if (firstProps.getTargetConstraint() != props.getTargetConstraint()) {

                        provider.setPortConstraint(mapped, false, firstProps.getTargetConstraint());
                    }
                    graph.setSourcePoint(mapped, graph.getTargetPoint(last));
                    graph.setTargetPoint(mapped, graph.getTargetPoint(first));
                }
            } else {
                final Edge first = self.firstInEdge();
                final Edge last = self.lastInEdge();
                final LayoutContext firstProps = resolver.getEdgeContext(first);
                final LayoutContext lastProps = resolver.getEdgeContext(last);
                // Here the points come from the source ends of the incoming edges. If the first
                // in-edge starts at the mapped edge's source, the first edge gives the source
                // point and the last gives the target point. Otherwise the two are swapped.
                if (first.source() == mapped.source()) {

                    if (firstProps.getSourceConstraint() != props.getSourceConstraint()) {

                        provider.setPortConstraint(mapped, true, firstProps.getSourceConstraint());
                    }
                    if (lastProps.getSourceConstraint() != props.getTargetConstraint()) {

                        provider.setPortConstraint(mapped, false, lastProps.getSourceConstraint());
                    }
                    graph.setSourcePoint(mapped, graph.getSourcePoint(first));
                    graph.setTargetPoint(mapped, graph.getSourcePoint(last));
                } else {

                    if (lastProps.getSourceConstraint() != props.getSourceConstraint()) {

                        provider.setPortConstraint(mapped, true, lastProps.getSourceConstraint());
                    }
                    if (firstProps.getSourceConstraint() != props.getTargetConstraint()) {

                        provider.setPortConstraint(mapped, false, firstProps.getSourceConstraint());
                    }
                    graph.setSourcePoint(mapped, graph.getSourcePoint(last));
                    graph.setTargetPoint(mapped, graph.getSourcePoint(first));
                }
            }
            // Reinsertion happens after both points and constraints are set, so the edge returns
            // to the graph already rewritten.
            graph.reInsertEdge(mapped);
        }

        // Ports are deleted in a separate pass, so every mapped edge has been restored before any
        // port node and its incident edges leave the graph.
        for (y.graph.NodeCursor nc = mapping.getPorts().nodes(); nc.ok(); nc.next()) {
            final Node port = nc.node();
            graph.removeNode(port);
        }

    }

    /**
     * Orders elements first by a wrapped comparator and only on ties by the mean value of their
     * port constraint candidates.
     */
    static class SequenceComparator implements Comparator, ArraySorter2.OrderedComparator {

        private final DataMap key;

        private final Comparator tieBreaker;

        private final byte kind;

        private final int threshold;

        /**
         * The comparator passed as left is stored as tieBreaker and is consulted first in compare,
         * ahead of the candidate data.
         */
        SequenceComparator(final DataMap mapping, final Comparator left, final byte kind, final int spacing) {
            this.key = mapping;
            this.tieBreaker = left;
            this.threshold = spacing;
            this.kind = kind;
        }

        /**
         * When the wrapped comparator is present and returns non-zero, its result is returned
         * unchanged. The candidate comparison is reached only when it is absent or reports
         * equality.
         */
        public int compare(final Object left, final Object right) {

            if (this.tieBreaker != null && this.tieBreaker.compare(left, right) != 0) {
                return this.tieBreaker.compare(left, right);
            }

            if (this.key == null) {
                return 0;
            } else {
                final Collection firstSequences = (Collection) this.key.get(left);
                final Collection secondSequences = (Collection) this.key.get(right);
                // An element with no candidate collection sorts before one that has candidates,
                // and two elements without candidates compare as equal.
                if (firstSequences == null && secondSequences == null) {
                    return 0;
                } else if (firstSequences == null) {
                    return -1;
                } else if (secondSequences == null) {
                    return 1;
                } else {
                    // compare the mean weights of both collections
                    double firstValue = 0.0;
                    for (final Iterator firsts = firstSequences.iterator(); firsts.hasNext();) {
                        final PortConstraint2 constraint = (PortConstraint2) firsts.next();
                        firstValue += constraint.getX(this.kind, this.threshold);
                    }
                    // An empty collection divides 0.0 by 0, giving NaN. The final cast then turns
                    // the difference into 0, so such an element compares equal to any other.
                    firstValue /= firstSequences.size();
                    double secondValue = 0.0;
                    for (final Iterator secondcs = secondSequences.iterator(); secondcs.hasNext();) {
                        final PortConstraint2 constraint = (PortConstraint2) secondcs.next();
                        secondValue += constraint.getX(this.kind, this.threshold);
                    }
                    secondValue /= secondSequences.size();
                    // The difference of means is scaled by 100 and truncated toward zero. Means
                    // 3.0 and 1.5 give 150, while means differing by 0.004 give (int) 0.4 = 0 and
                    // count as equal.
                    return (int) (100.0 * (firstValue - secondValue));
                }
            }
        }

    }

    /**
     * Records the port nodes created by collectConstraints in creation order, together with the
     * edge each one stands for.
     */
    public static class EdgeRegistry {

        private final NodeList ports;

        private final NodeMap portMap;

        public EdgeRegistry() {
            this.ports = new NodeList();
            this.portMap = Maps.createNodeMap();
        }

        public void register(final Node port, final Edge mapped) {
            this.ports.add(port);
            this.portMap.set(port, mapped);
        }

        /**
         * Returns the registry's own list, so iterating it while calling register would see the
         * added ports.
         */
        public NodeList getPorts() {
            return this.ports;
        }

        public Edge getMappedEdge(final Node port) {
            return (Edge) this.portMap.get(port);
        }

    }

}
