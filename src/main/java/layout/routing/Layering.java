/*
 * Distributes the ports of edges along the sides of each node after layering. Same-layer edges are
 * first replaced by dummy nodes, the layer and order of every real node are recorded, and
 * SortOrders turns that into edge comparators. Then, for each node with flag 0, 12 or 13, its in-
 * and out-edges are sorted and the leading unassigned ones are given a side by assignBends. Each
 * edge is then put in a per-side list of a ProfileTable, and each side's lists are spread evenly
 * with computeBend and computeOffset before shiftPoints writes port offsets. Finally each
 * same-layer edge takes its end points and port constraints back from its dummy's edges, and the
 * dummies are removed; setContext and setSpacingPolicy must be called before run, which reads both
 * fields.
 */
package layout.routing;

import y.graph.Config;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import app.cursor.ArraySorter2;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps no per-run state in fields: all arrays and lists live inside run, so one instance can
 * serve several runs once its two collaborators are set.
 */
public class Layering implements SequenceStep
{
    /**
     * Reached in run only as this.context, because run's ElementResolver parameter of the same
     * name shadows it; everywhere else in run, context means that parameter.
     */
    private SameLayerEdgeRouter context;

    /**
     * Asked for every layered node whether extra port lists exist (hasPorts) and, if so, supplies
     * them (getOrCreatePorts).
     */
    private EdgeRouter spacingPolicy;

    /**
     * Fallback ratio used by baseSpacing when a node has no SpacingConfig; with 0.5 the gap
     * between a side's end and its outermost point is half the gap between neighbouring points.
     */
    private double spacing = .5;

    void setContext(SameLayerEdgeRouter context)
    {
        this.context = context;
    }

    void setSpacingPolicy(EdgeRouter spacingPolicy)
    {
        this.spacingPolicy = spacingPolicy;
    }

    /**
     * Order matters here: dummies are created before the edge-indexed arrays are sized, so their
     * edges get slots, and they are removed only at the very end, after the restore pass has read
     * them.
     */
    public void run(LayoutGraph graph, NodeLayer layering, ElementResolver context, GraphOperations dataProvider)
    {
        this.context.getEdges();

        final List es = new ArrayList(64);
        // Sum of the per-node counts; halved below to size the slots for dummy nodes.
        int numSameLayer = 0;
        for(NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next())
        {
            numSameLayer += context.getInfo(nc.node()).getCount();
        }

        // Room for the n real nodes plus numSameLayer / 2 dummies; for example 10 nodes and a
        // total count of 6 give 13 slots, so every dummy index must stay below that.
        final int[] layers = new int[graph.getNodeCount() + numSameLayer / 2];
        final int[] orders = new int[graph.getNodeCount() + numSameLayer / 2];

        final int n = graph.getNodeCount();
        // Indexed by dummy index minus n, so each dummy is expected to get an index of at least n;
        // with n = 10, a dummy at index 10 lands in slot 0.
        final Edge[] sameLayer = new Edge[numSameLayer / 2];
        // Sizes the shared edges buffer below, so it must reach the largest in- or out-degree of
        // any node whose edges are gathered there; 2 is the floor.
        int maxDegree = 2;
        for(int layer = 0; layer < layering.size(); ++layer)
        {
            final NodeChain nc = layering.getChain(layer);
            int order = 0;
            for(ListCell cell = nc.getNodes().firstCell(); cell != null; cell = cell.getNext(), ++order)
            {
                final Node v = (Node)cell.getValue();
                // Layer and position inside the layer for each real node, handed to SortOrders
                // below.
                layers[v.getIndex()] = layer;
                orders[v.getIndex()] = order;

                final layout.routing.NodeCursor linfo = context.getInfo(v);

                if(linfo.getCount() > 0)
                {
                    for(ListCell elem = linfo.getCursor(); elem != null; elem = elem.getNext())
                    {
                        final Edge e = (Edge)elem.getValue();
                        if(e.getSource() == v)
                        {
                            // each same-layer edge is temporarily replaced by a dummy node
                            final Node vSwap = graph.createNode();
                            // Locked edges attach the dummy by passing it first to both calls and
                            // track the target's in-degree; the others pass it second and track
                            // the target's out-degree.
                            final LayoutContext linfoSwap = context.getEdgeContext(e);
                            es.add(vSwap);
                            if(linfoSwap.isLocked())
                            {
                                dataProvider.linkNodes(vSwap, v, e, false, true);
                                dataProvider.connectNodes(vSwap, e.getTarget(), e, false, true);
                                maxDegree = Math.max(maxDegree, e.getTarget().inDegree());
                            }
                            else
                            {
                                dataProvider.connectNodes(v, vSwap, e, true, false);
                                dataProvider.linkNodes(e.getTarget(), vSwap, e, true, false);
                                maxDegree = Math.max(maxDegree, e.getTarget().outDegree());
                            }
                            maxDegree = Math.max(2, maxDegree);
                            // Order -1 and layer -(layer + 1) mark the dummy as outside every
                            // chain while keeping its layer: layer 0 becomes -1 and layer 3
                            // becomes -4, so no dummy value is 0 or above.
                            orders[vSwap.getIndex()] = -1;
                            layers[vSwap.getIndex()] = -(layer + 1);
                            sameLayer[vSwap.getIndex() - n] = e;
                        }
                    }
                }
                // Taken after any dummy edges at v were added, so the buffer also fits those.
                maxDegree = Math.max(maxDegree, Math.max(v.inDegree(), v.outDegree()));
            }
        }

        // Sized after the dummies exist, so every edge, dummy edges included, has a slot; the four
        // arrays are handed to SortOrders and then rewritten per node below.
        final byte[] sides = new byte[graph.getEdgeCount()];
        final byte[] bendInSides = new byte[graph.getEdgeCount()];
        final int[] sideOrders = new int[graph.getEdgeCount()];
        final int[] bendInOrders = new int[graph.getEdgeCount()];

        SortOrders analyser = SortOrders.computeOrder(graph, layering, context, layers, orders, sides, sideOrders,
            bendInSides, bendInOrders, (byte)1, (byte)0x00);

        // The context-aware comparators are applied first and the forward comparators last; the
        // true variants serve outgoing edges and the false variants incoming ones.
        final Comparator edp1 = analyser.getComparatorWithContext(true, context);
        final Comparator edp2 = analyser.getComparatorWithContext(false, context);
        final Comparator fwdep1 = analyser.getForwardComparator(true);
        final Comparator fwdep2 = analyser.getForwardComparator(false);

        // A second analyser over the same arrays supplies ep1 and ep2, used only by sortByBend and
        // assignBends: incoming edges use ep1 and outgoing ones ep2.
        analyser = SortOrders.create(layers, orders, sides, sideOrders, bendInSides, bendInOrders,
            (byte)0x03, (byte)0x03);
        final Comparator ep1 = analyser.getForwardComparator(true);
        final Comparator ep2 = analyser.getForwardComparator(false);

        // One buffer and two cell lists are reused for every node: in holds the current node's
        // edges, and out keeps spare cells so later nodes can reuse them instead of growing in.
        Edge[] edges = new Edge[maxDegree];
        Config in = new Config();
        Config out = new Config();

        for(int layer = 0; layer < layering.size(); ++layer)
        {
            final NodeChain nc = layering.getChain(layer);
            for(ListCell cell = nc.getNodes().firstCell(); cell != null; cell = cell.getNext())
            {
                final Node v = (Node)cell.getValue();
                DelegatingTable dt = null;
                // dt stays null when the policy reports no ports for v; the per-side loop then
                // skips the extra lists.
                if(spacingPolicy.hasPorts(v))
                {
                    dt = spacingPolicy.getOrCreatePorts(graph, v);
                }

                final byte na = context.getInfo(v).getFlag();
                // Only nodes with flag 0, 12 or 13 get their ports distributed; all others are
                // left as they are.
                if((na == 0) || (na == 12) || (na == 13))
                {
                    final ProfileTable prof = new ProfileTable(graph.getNodeLayout(v));

                    // For incoming edges the lists are lane 0, item 1 and segment 3, matching
                    // toSide indices 0, 1 and 3: the default in-edge side, east and west.
                    RouteMetrics lanes = prof.getLane(0);
                    RouteMetrics segments = prof.getItemAt(1);
                    RouteMetrics points = prof.getSegment(3);
                    int n2 = 0;

                    // incoming edges
                    for(Edge e = v.firstInEdge(); e != null; e = e.nextInEdge())
                    {
                        edges[n2++] = e;
                    }
                    if(n2 > 0)
                    {
                        // The fwdep2 sort runs last and so decides the final order; edp2 only
                        // shows through for edges fwdep2 treats as equal, and only if the sorter
                        // leaves equal elements in place.
                        ArraySorter2.sort(edges, 0, n2, edp2);
                        ArraySorter2.sort(edges, 0, n2, fwdep2);
                        // Reuses the cells already in in, takes spare cells from out when in runs
                        // short, and creates a cell only when both are used up; with 2 cells in
                        // in, 1 in out and 4 edges, one cell moves over and one is created.
                        ListCell tmp = in.firstCell();
                        for(int j = 0; j < n2; ++j)
                        {
                            if(tmp == null)
                            {
                                if(out.isEmpty())
                                {
                                    tmp = in.addLast(null);
                                }
                                else
                                {
                                    tmp = out.firstCell();
                                    out.unlink(tmp);
                                    in.append(tmp);
                                }
                            }
                            tmp.setValue(edges[j]);
                            tmp = tmp.getNext();
                        }
                        // move unused cells back to the spare list
                        while(tmp != null)
                        {
                            final ListCell next = tmp.getNext();
                            in.unlink(tmp);
                            out.append(tmp);
                            tmp = next;
                        }
                        // Order is fixed first, then assignBends places the leading unassigned
                        // edges and gives them constraints, so the constraints read just below
                        // already include those.
                        sortByBend(in, ep1, bendInSides, bendInOrders);
                        assignBends(dataProvider, in, ep1, bendInSides, bendInOrders, false);
                        int i = 0;
                        for(tmp = in.firstCell(); tmp != null; tmp = tmp.getNext())
                        {
                            final Edge e2 = (Edge)tmp.getValue();
                            final ArrowEnd ps = context.getEdgeContext(e2).getTargetConstraint();
                            // Null, any-side and north constraints go to side 0, east to 1 and
                            // west to -1; a strong constraint still gets a side and an order but
                            // stays out of the lists, so shiftPoints leaves its port alone, and a
                            // constraint matching none of the branches keeps its earlier side
                            // entry.
                            if((ps == null) || ps.isAtAnySide() || ps.isNorth())
                            {
                                if((ps == null) || !ps.isStrong())
                                {
                                    lanes.addPoint(e2);
                                }
                                bendInSides[e2.getIndex()] = (byte)0x00;
                            }
                            else if(ps.isEast())
                            {
                                if(!ps.isStrong())
                                {
                                    segments.addPoint(e2);
                                }
                                bendInSides[e2.getIndex()] = 0x01;
                            }
                            else if(ps.isWest())
                            {
                                if(!ps.isStrong())
                                {
                                    // addFirst builds the west list in the reverse of the sorted
                                    // order.
                                    points.getPoints().addFirst(e2);
                                }
                                bendInSides[e2.getIndex()] = (byte)-0x01;
                            }
                            // Incoming orders run 1, 2, 3 in list order.
                            bendInOrders[e2.getIndex()] = ++i;
                        }
                    }

                    // Outgoing edges use lane 2, segment 1 and item 3: the default out-edge side
                    // (index 2), east and west; the reused variable names now point at different
                    // lists.
                    lanes = prof.getLane(2);
                    segments = prof.getSegment(1);
                    points = prof.getItemAt(3);
                    n2 = 0;

                    // outgoing edges
                    for(Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
                    {
                        edges[n2++] = e;
                    }
                    if(n2 > 0)
                    {
                        ArraySorter2.sort(edges, 0, n2, edp1);
                        ArraySorter2.sort(edges, 0, n2, fwdep1);
                        // The working list is in again, so this refill overwrites the node's
                        // incoming entries, which have already been recorded.
                        ListCell tmp = in.firstCell();
                        for(int j = 0; j < n2; ++j)
                        {
                            if(tmp == null)
                            {
                                if(out.isEmpty())
                                {
                                    tmp = in.addLast(null);
                                }
                                else
                                {
                                    tmp = out.firstCell();
                                    out.unlink(tmp);
                                    in.append(tmp);
                                }
                            }
                            tmp.setValue(edges[j]);
                            tmp = tmp.getNext();
                        }
                        // move unused cells back to the spare list
                        while(tmp != null)
                        {
                            final ListCell next = tmp.getNext();
                            in.unlink(tmp);
                            out.append(tmp);
                            tmp = next;
                        }
                        sortByBend(in, ep2, sides, sideOrders);
                        assignBends(dataProvider, in, ep2, sides, sideOrders, true);
                        int i = 0;
                        for(tmp = in.firstCell(); tmp != null; tmp = tmp.getNext())
                        {
                            final Edge e2 = (Edge)tmp.getValue();
                            final ArrowEnd ps = context.getEdgeContext(e2).getSourceConstraint();
                            // South takes the role north had for incoming edges; the default list
                            // is filled with addFirst here, reversing its order.
                            if((ps == null) || ps.isAtAnySide() || ps.isSouth())
                            {
                                if((ps == null) || !ps.isStrong())
                                {
                                    lanes.getPoints().addFirst(e2);
                                }
                                sides[e2.getIndex()] = (byte)0x00;
                            }
                            else if(ps.isEast())
                            {
                                if(!ps.isStrong())
                                {
                                    segments.addPoint(e2);
                                }
                                sides[e2.getIndex()] = 0x01;
                            }
                            else if(ps.isWest())
                            {
                                if(!ps.isStrong())
                                {
                                    points.getPoints().addFirst(e2);
                                }
                                sides[e2.getIndex()] = (byte)-0x01;
                            }
                            // Outgoing orders step by two, 1, 3, 5, leaving a free even number
                            // between neighbours.
                            sideOrders[e2.getIndex()] = ++i;
                            ++i;
                        }
                    }

                    // Side indices 0 to 3 follow toSide; each side has three lists in prof and,
                    // when dt exists, three more.
                    for(int i = 0; i < 4; ++i)
                    {
                        lanes = prof.getItemAt(i);
                        final RouteMetrics nodeSegments = prof.getLane(i);
                        final RouteMetrics portSegments = prof.getSegment(i);
                        final double offset = prof.getOffset(i);

                        // Total number of points to place on this side; a side with none is
                        // skipped.
                        int side = lanes.getSide() + nodeSegments.getSide() + portSegments.getSide();

                        RouteMetrics laneNode = null;
                        RouteMetrics nodeSegNode = null;
                        RouteMetrics portSegNode = null;

                        if(dt != null)
                        {
                            laneNode = dt.getItemAt(i);
                            nodeSegNode = dt.getLane(i);
                            portSegNode = dt.getSegment(i);
                            side += laneNode.getSide() + nodeSegNode.getSide() + portSegNode.getSide();
                        }
                        if(side > 0)
                        {
                            // bend is the distance from the side's start to the first point and
                            // size the gap between points; see computeBend for a worked example.
                            final double bend = computeBend(graph, context, v, i, offset, side);
                            final double size = computeOffset(graph, context, v, i, offset, side, bend);
                            lanes.setHeight(size);
                            nodeSegments.setHeight(size);
                            portSegments.setHeight(size);
                            // With port lists the lists are chained: each starts at getCenterY()
                            // of the one placed before it, in the order laneNode, nodeSegNode,
                            // lanes, and separately portSegNode, portSegments, both chains
                            // beginning at bend.
                            if(dt != null)
                            {
                                laneNode.setHeight(size);
                                laneNode.setCenterX(bend);
                                nodeSegNode.setHeight(size);
                                nodeSegNode.setCenterX(laneNode.getCenterY());
                                lanes.setCenterX(nodeSegNode.getCenterY());
                                portSegNode.setHeight(size);
                                portSegNode.setCenterX(bend);
                                portSegments.setCenterX(portSegNode.getCenterY());
                            }
                            else
                            {
                                lanes.setCenterX(bend);
                                portSegments.setCenterX(bend);
                            }
                            shiftPoints(graph, lanes, v);
                            // nodeSegments starts at lanes.getCenterY(), so it is set only after
                            // lanes has received its own center.
                            nodeSegments.setCenterX(lanes.getCenterY());
                            shiftPoints(graph, nodeSegments, v);
                            shiftPoints(graph, portSegments, v);
                        }
                    }
                }
            }
        }

        // restore the same-layer edges from their dummy nodes
        for(int i = 0; i < es.size(); ++i)
        {
            // Each dummy leads back to its original edge through the same index offset used when
            // it was created.
            final Node v = (Node)es.get(i);
            final Edge f = sameLayer[v.getIndex() - n];

            // The end-point and constraint changes to f are made between createBends and
            // applyBends.
            graph.createBends(f);
            LayoutContext linfoSwap = context.getEdgeContext(f);
            // A dummy with out-edges is read through their target ends; otherwise through its
            // in-edges' source ends, with the first and last edge giving f's two ends.
            if(v.outDegree() > 0)
            {
                final Edge src = v.firstOutEdge();
                final Edge tgt = v.lastOutEdge();
                final LayoutContext linfo = context.getEdgeContext(src);
                final LayoutContext linfo2 = context.getEdgeContext(tgt);

                // If the first edge reaches f's source, it supplies f's source end and the last
                // edge the target end; otherwise the roles swap, and setPortConstraint returns the
                // updated context so the second check compares against it.
                if(src.getTarget() == f.getSource())
                {
                    if(linfo.getTargetConstraint() != linfoSwap.getSourceConstraint())
                    {
                        linfoSwap = dataProvider.setPortConstraint(f, true, linfo.getTargetConstraint());
                    }
                    if(linfo2.getTargetConstraint() != linfoSwap.getTargetConstraint())
                    {
                        linfoSwap = dataProvider.setPortConstraint(f, false, linfo2.getTargetConstraint());
                    }
                    graph.setSourcePoint(f, graph.getTargetPoint(src));
                    graph.setTargetPoint(f, graph.getTargetPoint(tgt));
                }
                else
                {
                    if(linfo2.getTargetConstraint() != linfoSwap.getSourceConstraint())
                    {
                        linfoSwap = dataProvider.setPortConstraint(f, true, linfo2.getTargetConstraint());
                    }
                    if(linfo.getTargetConstraint() != linfoSwap.getTargetConstraint())
                    {
                        linfoSwap = dataProvider.setPortConstraint(f, false, linfo.getTargetConstraint());
                    }
                    graph.setSourcePoint(f, graph.getTargetPoint(tgt));
                    graph.setTargetPoint(f, graph.getTargetPoint(src));
                }
            }
            else
            {
                final Edge src = v.firstInEdge();
                final Edge tgt = v.lastInEdge();
                final LayoutContext linfo = context.getEdgeContext(src);
                final LayoutContext linfo2 = context.getEdgeContext(tgt);

                // Same matching as above, using the source ends of the dummy's in-edges.
                if(src.getSource() == f.getSource())
                {
                    if(linfo.getSourceConstraint() != linfoSwap.getSourceConstraint())
                    {
                        linfoSwap = dataProvider.setPortConstraint(f, true, linfo.getSourceConstraint());
                    }
                    if(linfo2.getSourceConstraint() != linfoSwap.getTargetConstraint())
                    {
                        linfoSwap = dataProvider.setPortConstraint(f, false, linfo2.getSourceConstraint());
                    }
                    graph.setSourcePoint(f, graph.getSourcePoint(src));
                    graph.setTargetPoint(f, graph.getSourcePoint(tgt));
                }
                else
                {
                    if(linfo2.getSourceConstraint() != linfoSwap.getSourceConstraint())
                    {
                        linfoSwap = dataProvider.setPortConstraint(f, true, linfo2.getSourceConstraint());
                    }
                    if(linfo.getSourceConstraint() != linfoSwap.getTargetConstraint())
                    {
                        dataProvider.setPortConstraint(f, false, linfo.getSourceConstraint());
                    }
                    graph.setSourcePoint(f, graph.getSourcePoint(tgt));
                    graph.setTargetPoint(f, graph.getSourcePoint(src));
                }
            }
            graph.applyBends(f);
        }

        // Dummies are removed only after every original edge has been restored, since the restore
        // pass reads their edges and indices.
        for(int i = 0; i < es.size(); ++i)
        {
            graph.removeNode((Node)es.get(i));
        }
    }

    /**
     * Offset of the first point from the side's start for sides points over length height: base *
     * height / ((sides - 1) + 2 * base); with height 30, 3 points and base 0.5 this is 0.5 * 30 /
     * 3 = 5, while a single point or an infinite base puts it at the centre, 15.
     */
    protected double computeBend(LayoutGraph graph, ElementResolver context, Node v, int vertLine, double height, int sides)
    {
        if(sides <= 1)
        {
            return .5 * height;
        }

        final double maxVal = baseSpacing(graph, context, v, vertLine, height, sides);
        if(maxVal == Double.POSITIVE_INFINITY)
        {
            return .5 * height;
        }

        return maxVal * (height / ((sides - 1) + 2 * maxVal));
    }

    /**
     * Gap between neighbouring points, chosen so the last point sits bend away from the far end:
     * with height 30, bend 5 and 3 points, (30 - 10) / 2 = 10, giving 5, 15, 25; with bend at
     * height / 2 the gap is 0 and all points share the centre.
     */
    protected double computeOffset(LayoutGraph graph, ElementResolver context,
        Node v, int vertLine, double height, int sides, double bend)
    {
        if(sides <= 1)
        {
            return 0.0;
        }

        return (height - 2 * bend) / (sides - 1);
    }

    /**
     * Ratio of end gap to point gap for side vertLine, taken from the node's SpacingConfig when it
     * has one, else from the spacing field; Double.POSITIVE_INFINITY makes computeBend centre
     * every point.
     */
    protected double baseSpacing(LayoutGraph graph, ElementResolver context,
        Node v, int vertLine, double height, int sides)
    {
        SpacingConfig offsets = context.getInfo(v).getLayerList();
        return (offsets != null) ? offsets.getSpacing(vertLine) : spacing;
    }

    /**
     * Writes one port offset per edge in prof, reading getRightX() afresh for each; an edge whose
     * source is v gets its source offset set and any other its target offset, so a self-loop at v
     * only gets a source offset here.
     */
    private static final void shiftPoints(LayoutGraph graph, RouteMetrics prof, Node v)
    {
        if(prof.getSide() > 0)
        {
            for(ListCell tmp = prof.getPoints().firstCell(); tmp != null; tmp = tmp.getNext())
            {
                Edge e = (Edge)tmp.getValue();
                final double p = prof.getRightX();
                if(e.getSource() == v)
                {
                    graph.setPortOffset(e, prof.lineAt(p, 0.0));
                }
                else
                {
                    graph.setTargetPortOffset(e, prof.lineAt(p, 0.0));
                }
            }
        }
    }

    /**
     * Maps constraint bytes 1, 4, 2 and 8 to side indices 0, 1, 2 and 3, the indices run uses with
     * ProfileTable; any other byte, combined bits included, returns defaultVal.
     */
    static final int toSide(final byte side, int defaultVal)
    {
        switch(side)
        {
            case 1:
                return 0;
            case 2:
                return 2;
            case 4:
                return 1;
            case 8:
                return 3;
        }
        return defaultVal;
    }

    /**
     * A null constraint yields defaultVal.
     */
    static final int toSide(final ArrowEnd side, int defaultVal)
    {
        return (side == null) ? defaultVal : toSide(side.getSide(), defaultVal);
    }

    // moves each run of unordered edges of a side into the following run of ordered edges of that side
    private void sortByBend(Config lst, Comparator comparator, byte[] sides, int[] bendOrders)
    {
        // Fewer than two edges leave nothing to reorder.
        if(lst.size() <= 1)
        {
            return;
        }

        final Config res = lst;
        ListCell start = lst.firstCell();

        // Works through sides -1 to 1 in order; start marks where the search for the next side
        // begins.
        byte side = -1;
        while(side <= 1)
        {
            ListCell pit = start;
            // Skips to the first edge of this side or a later one; reaching the end ends the
            // method, and side jumps to that edge's side.
            while((pit != null) && ((sides[((Edge)pit.getValue()).getIndex()]) < side))
            {
                pit = pit.getNext();
            }
            if(pit == null)
            {
                return;
            }
            side = sides[((Edge)pit.getValue()).getIndex()];
            // If the side begins with an ordered edge (order above 0), its edges are left alone
            // and the next side is searched from here.
            if((bendOrders[((Edge)pit.getValue()).getIndex()]) > 0)
            {
                start = pit;
            }
            else
            {
                ListCell it = pit;
                // n counts the run of unordered edges of this side starting at pit; node ends at
                // the first cell after that run.
                int n = 1;
                ListCell node = it.getNext();
                while((node != null) && ((sides[((Edge)node.getValue()).getIndex()]) == side) &&
                    ((bendOrders[((Edge)node.getValue()).getIndex()]) == 0))
                {
                    n++;
                    node = node.getNext();
                }
                if(node == null)
                {
                    return;
                }
                // No ordered edge of the same side follows the run, so the run stays where it is.
                if((sides[((Edge)node.getValue()).getIndex()]) != side)
                {
                    start = node;
                }
                else
                {
                    // The window from node up to start is the run of ordered edges of this side
                    // that follows the unordered run.
                    start = node.getNext();
                    while((start != null) && ((sides[((Edge)start.getValue()).getIndex()]) == side) &&
                        ((bendOrders[((Edge)start.getValue()).getIndex()]) > 0))
                    {
                        start = start.getNext();
                    }
                    // Each unordered edge goes where the prefix count of greater minus smaller
                    // window edges is lowest, which minimises pairs out of comparator order; with
                    // window A < B < C and e between B and C, from goes -1, -2, -1, so e lands
                    // before C.
                    for(int k = n; k > 0; --k)
                    {
                        int from = 0;
                        int num = 0;
                        ListCell it2 = node;
                        final Edge e = (Edge)it.getValue();
                        for(ListCell it1 = node; it1 != start; it1 = it1.getNext())
                        {
                            final int cmp = comparator.compare((Edge)it1.getValue(), e);
                            if(cmp < 0)
                            {
                                --from;
                                if(from < num)
                                {
                                    num = from;
                                    it2 = it1.getNext();
                                }
                            }
                            else if(cmp > 0)
                            {
                                ++from;
                            }
                        }
                        final ListCell bended = it;
                        it = it.getNext();
                        // it2 equals it only when the edge would stay where it is, which skips the
                        // unlink and insert.
                        if(it2 != it)
                        {
                            res.unlink(bended);
                            if(it2 == null)
                            {
                                res.append(bended);
                            }
                            else
                            {
                                res.insertBefore(bended.getValue(), it2);
                            }
                        }
                        // The next unordered edge searches from it2 onward, so the run keeps its
                        // own order inside the window.
                        node = it2;
                    }
                }
            }
            side = (byte)(side + 1);
        }
    }

    // places the leading unassigned edges (side -2) and gives each a side constraint
    private void assignBends(GraphOperations dataProvider, Config lst, Comparator comparator, byte[] sides, int[] bendOrders, boolean orientation)
    {
        // Fewer than two edges leave nothing to place against.
        if(lst.size() <= 1)
        {
            return;
        }

        ListCell it = lst.firstCell();
        int n = 0;
        while((it != null) && ((sides[((Edge)it.getValue()).getIndex()]) == -2))
        {
            n++;
            it = it.getNext();
        }

        if(n == 0)
        {
            return;
        }

        // If every edge is unassigned there is nothing to place them against, so they keep side -2
        // and get no constraint.
        if(n != lst.size())
        {
            // pivot walks the unassigned edges from the front; pit is where the search for the
            // current one begins, first the leading assigned edge.
            ListCell pivot = lst.firstCell();
            ListCell pit = it;
            while(n > 0)
            {
                int t = 0;
                ListCell smallEnd = pit;
                int min = 0;
                final Edge e = (Edge)pivot.getValue();
                byte prev = -1;
                // Same lowest-prefix search as in sortByBend over the edges from pit to the end;
                // on a tie at the minimum, the edge prefers a spot where sides rise from west or
                // default (prev <= 0) to default or east (side >= 0).
                for(ListCell it1 = pit; it1 != null; it1 = it1.getNext())
                {
                    final Edge f = (Edge)it1.getValue();
                    final byte side = sides[f.getIndex()];
                    final int cmp = comparator.compare(f, e);
                    if(cmp < 0)
                    {
                        --t;
                        if(t < min)
                        {
                            min = t;
                            smallEnd = it1.getNext();
                        }
                    }
                    else if(cmp > 0)
                    {
                        ++t;
                    }
                    else if((min == t) && (prev <= 0) && (side >= 0))
                    {
                        smallEnd = it1;
                    }
                    prev = side;
                }
                final ListCell it2 = pivot;
                pivot = pivot.getNext();
                int v = 0;
                // smallEnd equals pivot only when the edge is already in place, which can happen
                // only for the last unassigned edge, whose next cell is the first assigned one.
                if(smallEnd != pivot)
                {
                    lst.unlink(it2);
                    if(smallEnd == null)
                    {
                        // Appended at the end, the edge becomes east if the last edge is east,
                        // else it takes the default side.
                        final byte last = sides[((Edge)lst.lastCell().getValue()).getIndex()];
                        if(last > 0)
                        {
                            v = last;
                        }
                        lst.append(it2);
                    }
                    else
                    {
                        // Inserted inside, the edge takes east if the edge before is east and west
                        // if the edge after is west, west winning when both hold, else the default
                        // side; both neighbours are read before the insert.
                        byte before;
                        if(smallEnd.getPrev() != null)
                        {
                            before = sides[((Edge)smallEnd.getPrev().getValue()).getIndex()];
                        }
                        else
                        {
                            before = -1;
                        }
                        final byte side = sides[((Edge)smallEnd.getValue()).getIndex()];
                        lst.insertBefore(it2.getValue(), smallEnd);
                        if(before > 0)
                        {
                            v = before;
                        }
                        if(side < 0)
                        {
                            v = side;
                        }
                    }
                }
                else
                {
                    final byte side = sides[((Edge)smallEnd.getValue()).getIndex()];
                    if(side < 0)
                    {
                        v = side;
                    }
                }
                // v of 0 gives byte 2 for outgoing and 1 for incoming edges, toSide indices 2 and
                // 0; negative v gives 8 (west, index 3) and positive v gives 4 (east, index 1).
                dataProvider.setPortConstraint(e, orientation,
                    (v == 0) ? ArrowEnd.create(orientation ? (byte)2 : (byte)1) :
                        ArrowEnd.create((v < 0) ? (byte)8 : (byte)4));
                sides[e.getIndex()] = (byte)v;
                // The next unassigned edge searches from here onward, so unassigned edges keep
                // their relative order.
                pit = smallEnd;
                n--;
            }
        }
    }

    public double getSpacing()
    {
        return spacing;
    }

    /**
     * No range check is made on the value; computeBend divides by (sides - 1) + 2 * spacing when
     * no SpacingConfig is present.
     */
    public void setSpacing(double spacing)
    {
        this.spacing = spacing;
    }
}
