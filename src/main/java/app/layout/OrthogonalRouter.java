/*
 * Cuts a drawing that is too wide for the wanted aspect ratio, or for a fixed lane width, into x
 * strips (lanes) at positions no node spans, places the lanes one below another and reroutes every
 * edge that crosses a cut around the lane sides with extra bends. doLayout sorts node begin and
 * end events by x, wraps runs of overlapping nodes in block events, adds edge source, bend and
 * target events, and sweeps them all in createSegments to build Lane objects. That sweep writes
 * lane references into the lanes array and into every event, and the later steps in doLayout read
 * them in a fixed order: split long edge steps, file crossings per lane boundary, assign tracks,
 * compute each lane's shift and offset, rebuild bends, then move nodes. In stacked mode odd lanes
 * are mirrored in x and y; otherwise lanes are only translated. Axis swapping wraps the whole run
 * in a pair of orientation transforms.
 */
package app.layout;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.cursor.ArraySorter2;
import app.geometry.GeometryUtils;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * A layout stage whose settings are the fields below; each doLayout call builds its own events,
 * arrays and lanes, so nothing from one run carries into the next.
 */
public class OrthogonalRouter extends AbstractLayoutStage {

    /**
     * Gap between placed lanes and between a lane and the edge gutter beside it.
     */
    private double padding;

    /**
     * When true, odd-indexed lanes are mirrored in both axes and detours alternate sides; when
     * false, lanes are only translated and each gutter also gets room below its lane.
     */
    private boolean stacked;

    /**
     * When true, lanes are cut at maxWidth and the ratio search is skipped; it also forces the
     * split when the drawing is not wider than the target ratio.
     */
    private boolean fixedWidth;

    /**
     * Wanted width divided by height; the split runs only when the drawing's own ratio is larger,
     * unless fixedWidth is set.
     */
    private double aspectRatio;

    /**
     * Lane width budget in fixed-width mode; open-edge gutters are taken out of it, and
     * createSegments never lets a lane's budget drop below 100.
     */
    private double maxWidth;

    /**
     * Wraps the run in two PartitionOrientation transforms, applied before and undone afterwards
     * in reverse order, and inverts the target ratio.
     */
    private boolean swapAxes;
    /**
     * Distance between neighbouring edge tracks in a gutter; n edges need (n - 1) * spacing plus
     * padding.
     */
    double spacing;

    public double getSpacing() {
        return spacing;
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public boolean isSwapAxes() {
        return swapAxes;
    }

    public void setSwapAxes(boolean swapAxes) {
        this.swapAxes = swapAxes;
    }

    public double getPadding() {
        return padding;
    }

    public void setPadding(double padding) {
        this.padding = padding;
    }

    public boolean isStacked() {
        return stacked;
    }

    public boolean isFixedWidth() {
        return fixedWidth;
    }

    public void setFixedWidth(boolean fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public double getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(double maxWidth) {
        this.maxWidth = maxWidth;
    }

    public OrthogonalRouter() {
        this.padding = 10.0;
        this.stacked = true;
        this.fixedWidth = false;
        this.aspectRatio = 1.0;
        this.maxWidth = 500.0;
        this.swapAxes = false;
        this.spacing = 5.0;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    /**
     * True when there is no child; otherwise the child decides.
     */
    public boolean canLayout(LayoutGraph graph) {
        return (getChild() == null) || getChild().canLayout(graph);
    }

    /**
     * Lets the child stage lay out first, then routes only when the graph has nodes, the drawing
     * is wider than the target ratio (or fixedWidth is set) and the nodes form at least two
     * separate x runs; otherwise node positions are left as they were.
     */
    public void doLayout(LayoutGraph graph) {
        Lane[] lanes;
        PartitionOrientation partiOrientation;
        PartitionOrientation partiOrientation_1;
        if (getChild() != null) {
            getChild().doLayout(graph);
        }
        if ((graph != null) && (graph.getNodeCount() > 0)) {
            double targetRatio = aspectRatio;
            partiOrientation = null;
            partiOrientation_1 = null;
            if (swapAxes) {
                partiOrientation = new PartitionOrientation((byte) 2);
                partiOrientation_1 = new PartitionOrientation((byte) 1);
                partiOrientation.transformBeforeLayout(graph);
                partiOrientation_1.transformBeforeLayout(graph);
                // The transforms turn the axes, so the wanted ratio becomes its reciprocal: a
                // target of 2.0 becomes 0.5.
                targetRatio = 1.0 / aspectRatio;
            }
            Rectangle bounds = graph.getBoundingBox();
            // For bounds 800 wide and 200 high this is 4.0, which exceeds the default target 1.0
            // and starts the split.
            double graphRatio = (double) bounds.width / bounds.height;
            EventComparator eventComparator = new EventComparator();
            if (fixedWidth || (targetRatio < graphRatio)) {
                EdgeEvent[][] edgeEvents = new EdgeEvent[graph.getEdgeCount()][];
                // Only node events at this point, so the depth count below sees nodes alone; edge
                // events join later.
                Config eventsList = collectEvents(graph, edgeEvents);
                eventsList.sort(eventComparator);
                List layouts = new ArrayList();
                int depth = 0;
                // Never empty here, because the graph has at least one node and each node gives
                // two events.
                double blockStart = ((NodeEvent) eventsList.first()).xPos;
                BlockEvent blockEvent = null;
                // enclose every run of overlapping nodes in a pair of block events
                for (ListCell event = eventsList.firstCell(); event != null; event = event.next()) {
                    NodeEvent ne = (NodeEvent) event.getValue();
                    if (ne.begin) {
                        // Depth counts open nodes; begin events sort before end events at the same
                        // x, so two nodes that merely touch stay in one run.
                        if (depth == 0) {
                            eventsList.insertBefore(blockEvent = new BlockEvent(ne.xPos, true), event);
                            blockStart = ne.xPos;
                        }
                        depth++;
                    } else if (--depth == 0) {
                        // The opening BlockEvent learns the run's right end as its extent, which
                        // becomes its maxX in the sweep.
                        blockEvent.extent = ne.xPos;
                        blockEvent = null;
                        // The loop moves onto the inserted cell so the next step does not reach
                        // the BlockEvent and cast it to NodeEvent.
                        event = eventsList.insertAfter(new BlockEvent(ne.xPos, false), event);
                        layouts.add(new double[]{ blockStart, ne.xPos });
                    }
                }
                int layoutsCount = layouts.size();

                // Each entry holds a run's start and end, but only the count is read: a single run
                // leaves no free x gap to cut at.
                if (layoutsCount > 1) {

                    // Edge events join now that block events exist, and the list is sorted again
                    // so all kinds share one sweep order.
                    registerNodeEvents(graph, edgeEvents, eventsList);
                    eventsList.sort(eventComparator);
                    // Indexed by node index; every createSegments call refills it with the lane of
                    // each node.
                    lanes = new Lane[graph.nodeCount()];
                    Lane[] resultLanes;

                    if (fixedWidth) {
                        resultLanes = createSegments(eventsList, edgeEvents, lanes, maxWidth);
                    } else {
                        resultLanes = routeByRatio(eventsList, edgeEvents, lanes, targetRatio);
                    }
                    // The order of the calls below matters: endpoint events must carry their
                    // node's lane before insertBends compares lane indices, crossings must be
                    // filed and given tracks before offsets are computed, and assignEdgeEvents
                    // needs the shifts and offsets set by computeOffsets.
                    linkSegments(graph, lanes, edgeEvents);
                    insertBends(graph, edgeEvents, resultLanes);
                    computeEdgeIndexes(graph, edgeEvents);
                    layoutSegments(resultLanes);
                    // Shifts and offsets are set from the bounds layoutSegments has just widened;
                    // values left from routeByRatio's trial runs were zeroed by computeBounds.
                    computeOffsets(resultLanes);
                    assignEdgeEvents(graph, edgeEvents, resultLanes, lanes);
                    shiftNodes(resultLanes, graph);
                    BendSimplifier bendSimplifier = new BendSimplifier();
                    bendSimplifier.doLayout(graph);
                }
            }
            // Undone in the reverse order of application.
            if (swapAxes) {
                partiOrientation_1.transformAfterLayout(graph);
                partiOrientation.transformAfterLayout(graph);
            }
        }
    }

    // bisects the lane width until the layout's aspect ratio is close to the target
    private Lane[] routeByRatio(Config eventsList, EdgeEvent[][] edgeEvents, Lane[] lanes, double targetRatio) {
        Rectangle2D.Double bounds;
        // The narrowest trial; createSegments lifts any lane budget below 100 to 100, so this
        // gives the tallest, narrowest split.
        double minWidth = 50.0;
        Lane[] minSegments = createSegments(eventsList, edgeEvents, lanes, minWidth);
        bounds = computeBounds(minSegments);
        double minBoundsRatio = bounds.width / bounds.height;
        // Even the narrowest split is wider than wanted, so no other width can do better.
        if (targetRatio < minBoundsRatio) {
            return minSegments;
        }
        // Shadows the maxWidth field. The whole x span of the events plus 1000 serves as the
        // widest trial.
        double maxWidth = ((SweepEvent) eventsList.lastCell().getValue()).xPos - ((SweepEvent) eventsList.firstCell().getValue()).xPos + 1000.0;
        Lane[] maxSegments = createSegments(eventsList, edgeEvents, lanes, maxWidth);
        bounds = computeBounds(maxSegments);
        double maxBoundsRatio = bounds.width / bounds.height;
        if (targetRatio > maxBoundsRatio) {
            return maxSegments;
        }
        double bestWidth = maxWidth;
        double bestRatio = maxBoundsRatio;
        // Closeness is relative error |ratio / target - 1|; for target 1.0 a ratio of 0.8 (error
        // 0.2) beats 1.5 (error 0.5).
        if (Math.abs(minBoundsRatio / targetRatio - 1.0) < Math.abs(bestRatio / targetRatio - 1.0)) {
            bestWidth = minWidth;
            bestRatio = minBoundsRatio;
        }
        // Each step halves the interval; an interval 1000 wide drops below 10 after seven halvings
        // (500, 250, 125, 62.5, 31.25, 15.6, 7.8), well inside the cap of 20.
        for (int iteration = 0; iteration < 20; iteration++) {
            double midWidth = maxWidth * 0.5 + minWidth * 0.5;
            Lane[] midSegments = createSegments(eventsList, edgeEvents, lanes, midWidth);
            Rectangle2D.Double midBounds = computeBounds(midSegments);
            double midRatio = midBounds.width / midBounds.height;
            if (Math.abs(midRatio / targetRatio - 1.0) < Math.abs(bestRatio / targetRatio - 1.0)) {
                bestWidth = midWidth;
                bestRatio = midRatio;
            }
            // Wider lanes give fewer lanes and a wider, lower drawing, so a ratio above the target
            // lowers the upper bound.
            if (midRatio > targetRatio) {
                maxWidth = midWidth;
            } else {
                minWidth = midWidth;
            }
            if (maxWidth - minWidth < 10.0) {
                break;
            }
        }
        // The best width is run once more because every createSegments call overwrites the lanes
        // array and the lane fields of the events, and all later steps read those.
        return createSegments(eventsList, edgeEvents, lanes, bestWidth);
    }

    /**
     * Measures a trial lane set as it would be placed: computeOffsets sets the moves, each lane's
     * bounds are shifted by them and widened by its edge gutter, and the union is returned. Shift
     * and offset are zeroed afterwards because computeOffsets adds to shift with +=, so leftovers
     * would pile up across trials.
     */
    private Rectangle2D.Double computeBounds(Lane[] segments) {
        computeOffsets(segments);
        // Same negative-size start value as Lane.bounds.
        Rectangle2D.Double bounds = new Rectangle2D.Double(0.0, 0.0, -1.0, -1.0);
        for (int i = 0; i < segments.length; i++) {
            Lane segment = segments[i];
            Rectangle2D.Double segRect = (Rectangle2D.Double) segment.bounds.clone();
            segRect.x += segment.shift;
            segRect.y += segment.offset;
            if (segment.blocks != null && segment.blocks.size() > 0) {
                // The gutter is spacing per blocked edge plus padding; mirrored odd lanes of a
                // stacked layout carry it on the left. Example: 4 blocks, spacing 5, padding 10
                // widen the rectangle by 30.
                if (!stacked) {
                    segRect.width += (spacing * (double) segment.blocks.size() + padding);
                } else if ((i & 1) == 1) {
                    segRect.x -= spacing * (double) segment.blocks.size() + padding;
                    segRect.width += spacing * (double) segment.blocks.size() + padding;
                } else {
                    segRect.width += (spacing * (double) segment.blocks.size() + padding);
                }
            }
            // Without stacking the previous lane's gutter is counted as well, on the left for even
            // lanes and on the right for odd ones.
            if (i > 0 && !stacked) {
                Lane before = segments[i - 1];
                if (before.blocks != null && before.blocks.size() > 0) {
                    if ((i & 1) == 0) {
                        segRect.x -= spacing * (double) before.blocks.size() + padding;
                        segRect.width += (spacing * (double) before.blocks.size() + padding);
                    } else {
                        segRect.width += (spacing * (double) before.blocks.size() + padding);
                    }
                }
            }
            GeometryUtils.unionRectangles(bounds, segRect, bounds);
        }
        for (int i = 0; i < segments.length; i++) {
            Lane segment = segments[i];
            segment.offset = 0.0;
            segment.shift = 0.0;
        }
        return bounds;
    }

    /**
     * Adds a begin event at each node's left x and an end event at its right x; the caller sorts
     * the list.
     */
    private Config collectEvents(LayoutGraph graph, EdgeEvent[][] edgeEvents) {
        Config eventsList = new Config();
        NodeCursor nodeCursor = graph.getNodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            MutableBounds nodeBounds = graph.getNodeLayout(node);
            eventsList.add(new NodeEvent(node, nodeBounds.getX(), true));
            eventsList.add(new NodeEvent(node, nodeBounds.getX() + nodeBounds.getWidth(), false));
            nodeCursor.next();
        }
        return eventsList;
    }

    /**
     * Builds the edge events: per edge an array of source, one event per bend, then target, each
     * also added to the shared sweep list. Bend k gets index k and the target gets the bend count,
     * so an event with index k closes edge step k, a bend also opens step k + 1, and the source
     * opens step 0.
     */
    private void registerNodeEvents(LayoutGraph graph, EdgeEvent[][] edgeEvents, Config eventsList) {
        EdgeCursor edgeCursor = graph.getEdgeCursor();
        while (edgeCursor.valid()) {
            Edge edge = edgeCursor.edge();
            EdgeEvent[] events = new EdgeEvent[graph.getEdgeLayout(edge).pointCount() + 2];
            edgeEvents[edge.index()] = events;
            EdgeEvent sourceEvent = new EdgeEvent(edge, graph.getSourcePoint(edge), 0, (byte) 0);
            events[0] = sourceEvent;
            eventsList.add(sourceEvent);
            // Bends are read from getLabelCollection as Point2 values; bend k goes into slot k + 1
            // because slot 0 holds the source.
            Config bends = graph.getLabelCollection(edge);
            int idx = 0;
            for (ListCell bendCell = bends.firstCell(); bendCell != null; bendCell = bendCell.next()) {
                Point2 bendPos = (Point2) bendCell.getValue();
                EdgeEvent bendEvent = new EdgeEvent(edge, bendPos, idx, (byte) 1);
                events[idx + 1] = bendEvent;
                eventsList.add(bendEvent);
                idx++;
            }
            EdgeEvent targetEvent = new EdgeEvent(edge, graph.getTargetPoint(edge), idx, (byte) 2);
            events[idx + 1] = targetEvent;
            eventsList.add(targetEvent);
            edgeCursor.next();
        }
    }

    /**
     * Lane 0 stays in place, matching computeOffsets, which never sets a shift or offset for it.
     */
    private void shiftNodes(Lane[] segments, LayoutGraph graph) {
        for (int i = 1; i < segments.length; i++) {
            Lane segment = segments[i];
            if ((i & 1) == 0 || !stacked) {
                double s = segment.shift;
                double o = segment.offset;
                for (ListCell cell = segment.nodes.firstCell(); cell != null; cell = cell.next()) {
                    MutableBounds bounds = graph.getNodeLayout((Node) cell.getValue());
                    bounds.setLocation(bounds.getX() + s, bounds.getY() + o);
                }
            } else {
                // odd lanes of a stacked layout are mirrored in both directions
                for (ListCell cell = segment.nodes.firstCell(); cell != null; cell = cell.next()) {
                    Node node = (Node) cell.getValue();
                    MutableBounds bounds = graph.getNodeLayout(node);
                    // Mirrors against the lane's far corner: in x, bounds.x + shift + (lane maxX -
                    // node right); for a lane spanning 0 to 300 and a node at 40 to 100 the node
                    // lands at 200 + shift.
                    bounds.setLocation(
                            segment.bounds.x + segment.shift + (segment.bounds.getMaxX() - (bounds.getX() + bounds.getWidth())),
                            segment.offset + segment.bounds.y + (segment.bounds.y + segment.bounds.height) - (bounds.getY() + bounds.getHeight()));
                    // A node flipped in both axes has its port offsets negated for its outgoing
                    // and incoming edges, so they flip with it.
                    for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                        Point2 sp = graph.getSourcePortOffset(edge);
                        graph.setSourceOffset(edge, new Point2(-sp.x, -sp.y));
                    }
                    for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        Point2 tp = graph.getTargetPortOffset(edge);
                        graph.setTargetOffset(edge, new Point2(-tp.x, -tp.y));
                    }
                }
            }
        }
    }

    /**
     * Ties each edge's first event to the lane of its source node and its last event to the lane
     * of its target node, replacing the lane the sweep gave those events by their x.
     */
    private void linkSegments(LayoutGraph graph, Lane[] lanes, EdgeEvent[][] edgeEvents) {
        NodeCursor nodeCursor = graph.getNodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            Lane lane = lanes[node.index()];
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                edgeEvents[edge.index()][0].segment = lane;
            }
            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                EdgeEvent[] events = edgeEvents[edge.index()];
                events[events.length - 1].segment = lane;
            }
            nodeCursor.next();
        }
    }

    // splits edge steps that skip lanes into steps between neighbouring lanes
    private void insertBends(
            LayoutGraph graph, EdgeEvent[][] edgeEvents, Lane[] lanes
    ) {
        EdgeCursor edgeCursor = graph.getEdgeCursor();
        while (edgeCursor.valid()) {
            Edge edge = edgeCursor.edge();
            EdgeEvent[] events = edgeEvents[edge.index()];
            EdgeEvent ep0 = events[0];
            int i = 1;
            while (i < events.length) {
                EdgeEvent ep1 = events[i];
                // Lane index difference of this step; a difference of 3 inserts two bends, one per
                // boundary between.
                int dir = ep1.segment.index - ep0.segment.index;
                while (dir > 1 || dir < -1) {
                    // The event array is rebuilt for each insertion and stored back, so later
                    // passes see the longer array.
                    List epList = new ArrayList(Arrays.asList(events));
                    Lane segment;
                    Point2 p;
                    // Going right the new point sits on the current lane's right boundary and
                    // belongs to the next lane; going left it sits on the boundary of the lane to
                    // the left and belongs to that lane.
                    if (dir > 0) {
                        segment = lanes[ep0.segment.index + 1];
                        Point2 p0 = ep0.point;
                        Lane segment0 = ep0.segment;
                        double y = ratioPosition(ep1.point, p0, segment0);
                        p = new Point2(segment0.coordinate, y);
                    } else {
                        segment = lanes[ep0.segment.index - 1];
                        Point2 p0 = ep0.point;
                        double y = ratioPosition(ep1.point, p0, segment);
                        p = new Point2(segment.coordinate, y);
                    }

                    ep0 = new EdgeEvent(edge, p, i, (byte) 1);
                    ep0.segment = segment;
                    epList.add(i, ep0);

                    // The bend goes into the edge's bend list at i - 1, the position matching
                    // event slot i, so assignEdgeEvents can later walk bends and events in step.
                    Config bends = graph.getLabelCollection(edge);
                    bends.add(i - 1, p);
                    graph.setBends(edge, bends);

                    for (int j = i + 1; j < epList.size(); ++j) {
                        ((EdgeEvent) epList.get(j)).index = j;
                    }
                    events = (EdgeEvent[]) epList.toArray(new EdgeEvent[epList.size()]);
                    edgeEvents[edge.index()] = events;
                    // i moves past the inserted event, so events[i] is still ep1 and the next
                    // inserted bend follows this one.
                    i++;
                    if (dir > 0) {
                        dir--;
                    } else {
                        dir++;
                    }
                }
                ep0 = events[i];
                i++;
            }
            edgeCursor.next();
        }
    }

    /**
     * Files every lane change of an edge as a crossing of one boundary: under the left of the two
     * lanes, whose coordinate is that boundary, with the step's y at that x as its sort key. After
     * insertBends every change is to a neighbouring lane.
     */
    private void computeEdgeIndexes(LayoutGraph graph, EdgeEvent[][] edgeEvents) {
        EdgeCursor edgeCursor = graph.getEdgeCursor();
        while (edgeCursor.valid()) {
            EdgeEvent[] events = edgeEvents[edgeCursor.edge().index()];
            EdgeEvent ep0 = events[0];
            for (int i = 1; i < events.length; ++i) {
                EdgeEvent ep1 = events[i];
                int dir = ep1.segment.index - ep0.segment.index;
                if (dir != 0) {
                    Point2 p0 = ep0.point;
                    Point2 p1 = ep1.point;
                    Lane segment = dir > 0 ? ep0.segment : ep1.segment;
                    double pos = ratioPosition(p1, p0, segment);
                    ep1.sortKey = pos;
                    segment.events.add(ep1);
                }
                ep0 = ep1;
            }
            edgeCursor.next();
        }
    }

    // gives each crossing a track in its lane and widens the lane bounds to cover them
    private void layoutSegments(Lane[] segments) {
        for (int i = 0; i < segments.length; i++) {
            Lane segment = segments[i];
            segment.events.sort(new Comparator() {
                public int compare(Object o, Object o1) {
                    EdgeEvent first = (EdgeEvent) o;
                    EdgeEvent second = (EdgeEvent) o1;
                    return ArraySorter2.compare(first.sortKey, second.sortKey);
                }
            });
            // Crossings with equal y share a track and the first gets track 0: keys 10, 10, 25
            // give tracks 0, 0, 1.
            int track = -1;
            double maxKey = -Double.MAX_VALUE;
            double minKey = Double.MAX_VALUE;
            double lastKey = Double.MAX_VALUE;
            for (ListCell cell = segment.events.firstCell(); cell != null; cell = cell.next()) {
                EdgeEvent event = (EdgeEvent) cell.getValue();
                if (lastKey != event.sortKey) {
                    track++;
                    lastKey = event.sortKey;
                }
                event.lane = track;
                maxKey = Math.max(maxKey, event.sortKey);
                minKey = Math.min(minKey, event.sortKey);
            }
            // The crossed y range is added as a zero-width strip at both boundaries of this lane
            // and at the left boundary of the next one, so lane bounds reach every point where an
            // edge leaves or enters.
            if (segment.events.size() > 0) {
                if (i > 0) {
                    GeometryUtils.unionRectangles(segment.bounds, new Rectangle2D.Double(segments[i - 1].coordinate, minKey, 0.0, maxKey - minKey), segment.bounds);
                    GeometryUtils.unionRectangles(segment.bounds, new Rectangle2D.Double(segment.coordinate, minKey, 0.0, maxKey - minKey), segment.bounds);
                } else {
                    GeometryUtils.unionRectangles(segment.bounds, new Rectangle2D.Double(segment.coordinate, minKey, 0.0, maxKey - minKey), segment.bounds);
                }
                if (i < segments.length - 1) {
                    GeometryUtils.unionRectangles(segments[i + 1].bounds, new Rectangle2D.Double(segment.coordinate, minKey, 0.0, maxKey - minKey), segments[i + 1].bounds);
                }
            }
        }
    }

    // places each lane below its predecessor
    private void computeOffsets(Lane[] segments) {
        for (int i = 1; i < segments.length; i++) {
            Lane before = segments[i - 1];
            Lane segment = segments[i];
            // Keeps index equal to array position, which addBendPoints and assignEdgeEvents
            // compare.
            segment.index = i;
            // Lanes whose bounds are still empty keep their shift and offset.
            if (!(segment.bounds.width < 0.0)) {
                // shift lines the lane's left edge up with the previous lane's placed left edge;
                // offset puts its top padding below the previous lane's placed bottom.
                double shift = before.bounds.x + before.shift - segment.bounds.x;
                double offset;
                if (stacked) {
                    offset = before.bounds.getMaxY() + before.offset - segment.bounds.y + padding;
                } else {
                    int size = before.blocks.size();
                    if (size > 0) {
                        // Without stacking the edges blocked at the previous lane's boundary run
                        // underneath it, so their tracks and a second padding are added. Example:
                        // previous maxY 120 at offset 0, own top 30, 3 blocks, spacing 5, padding
                        // 10 give offset 120, so the top lands at 150.
                        offset = before.offset + before.bounds.getMaxY() - segment.bounds.y + size * spacing - spacing + padding * 2.0;
                    } else {
                        offset = before.offset + before.bounds.getMaxY() - segment.bounds.y + padding;
                    }
                }
                segment.shift = shift;
                segment.offset = offset;
            }
        }
        // A second pass moves each lane right by the gutter of the lane before it, leaving room
        // for the detour on its left.
        if (!stacked) {
            for (int i = 1; i < segments.length; i++) {
                Lane before = segments[i - 1];
                Lane segment = segments[i];
                if (before.blocks.size() > 0) {
                    segment.shift += before.blocks.size() * spacing - spacing + padding;
                }
            }
            return;
        }
        for (int i = 1; i < segments.length; i++) {
            // In stacked mode an odd lane and the even lane after it are both moved by the odd
            // lane's gutter width.
            Lane source = segments[(i & 1) == 1 ? i : i - 1];
            Lane segment = segments[i];
            if (source.blocks != null && source.blocks.size() > 0) {
                segment.shift += source.blocks.size() * spacing - spacing + padding;
            }
        }
    }

    /**
     * Rebuilds each edge's bends in placed coordinates: for every old bend it first adds detour
     * bends for any boundary between the previous point and this one, then the bend itself moved
     * by its lane's shift and offset, or mirrored when its lane is odd in stacked mode. lastBend
     * keeps the unplaced position because addBendPoints places points itself.
     */
    private void assignEdgeEvents(
            LayoutGraph graph, EdgeEvent[][] edgeEvents, Lane[] segments, Lane[] lanes
    ) {
        EdgeCursor edgeCursor = graph.getEdgeCursor();
        while (edgeCursor.valid()) {
            Edge edge = edgeCursor.edge();
            // Slot 0 is the source, so src starts at 1 and walks the events in step with the bend
            // list.
            int src = 1;
            Config bends = graph.getLabelCollection(edge);
            Config newBends = new Config();
            EdgeEvent[] events = edgeEvents[edge.index()];
            Lane lastSegment = events[0].segment;
            Point2 lastBend = graph.getSourcePoint(edge);
            for (ListCell bend = bends.firstCell(); bend != null; bend = bend.next()) {
                Point2 bendPos = (Point2) bend.getValue();
                EdgeEvent event = events[src];
                Lane segment = event.segment;
                addBendPoints(segment, lastSegment, segments, lastBend, bendPos, newBends, event.lane);
                lastBend = bendPos;
                lastSegment = segment;
                if (stacked) {
                    if ((segment.index & 1) == 0) {
                        newBends.add(new Point2(bendPos.x + segment.shift, bendPos.y + segment.offset));
                    } else {
                        // Same mirror as in shiftNodes: a lane spanning y 0 to 100 at offset 200
                        // sends a bend at y 30 to 270.
                        double diffY = segment.offset + segment.bounds.y + (segment.bounds.y + segment.bounds.height - bendPos.y);
                        double diffX = segment.bounds.x + segment.shift + (segment.bounds.getMaxX() - bendPos.x);
                        newBends.add(new Point2(diffX, diffY));
                    }
                } else {
                    newBends.add(new Point2(bendPos.x + segment.shift, bendPos.y + segment.offset));
                }
                src++;
            }
            Point2 tp = graph.getTargetPoint(edge);
            EdgeEvent event = events[events.length - 1];
            Lane segment = event.segment;
            // The target gets a detour only when its lane differs from the last bend's lane; the
            // target point itself is not added as a bend.
            if (events[events.length - 1].segment != lastSegment) {
                addBendPoints(segment, lastSegment, segments, lastBend, tp, newBends, event.lane);
            }
            graph.setBends(edge, newBends);
            edgeCursor.next();
        }
    }

    // sweeps over the events and starts a new lane whenever the current one gets too wide
    private Lane[] createSegments(Config eventsList, EdgeEvent[][] edgeEvents, Lane[] lanes, double width) {
        // list collects lanes in order; openNodes holds nodes whose begin was swept, openEdges the
        // edge events whose step is still open at the sweep position.
        ArrayList list = new ArrayList();
        Config openNodes = new Config();
        Config openEdges = new Config();
        double lastX = -Double.MAX_VALUE;
        double start = ((SweepEvent) eventsList.first()).xPos;
        // Gutter width carried over from the previous cut, taken out of the current lane's budget.
        double reserved = 0.0;
        Lane lane = new Lane(Double.MAX_VALUE);
        list.add(lane);
        // Farthest right end of anything swept so far; a cut is tried only when the next event
        // starts beyond it, so no node or block is split.
        double maxExtent = start;
        for (ListCell cell = eventsList.firstCell(); cell != null; cell = cell.next()) {
            SweepEvent event = (SweepEvent) cell.getValue();
            if (lastX < event.xPos && event.xPos > maxExtent) {
                int size = openEdges.size();
                // Gutter for the edges open here, e.g. 3 open edges, spacing 5, padding 10 need
                // 20.
                double needed = size > 0 ? size * spacing - spacing + padding : 0.0;
                double max = Math.max(width - reserved - needed, 100.0);
                // Cuts as often as needed to reach the event. Example: width 300, 3 open edges,
                // nothing reserved, start 0 and an event at 700 give a budget of 280, so the lane
                // closes at 280; the next budget is 300 - 20 - 20 = 260, closing at 540; 700 < 800
                // ends the loop.
                while (event.xPos >= start + max) {
                    // The open edges become the closed lane's blocks, the edges crossing its right
                    // boundary, and a list built from them continues the sweep.
                    Config closed = openEdges;
                    openEdges = new Config(openEdges);
                    lastX = Math.max(lastX, start + max);
                    reserved = needed;
                    start = lastX;
                    max = Math.max(Math.max(width - reserved - needed, 100.0), start - event.maxX() + 1.0);
                    lane.blocks = closed;
                    lane.coordinate = lastX;
                    lane = startLane(lane, list, openEdges, lastX);
                }
                // Something that starts inside the budget but ends beyond it moves the cut to its
                // own left x so it starts the next lane whole; a BlockEvent's extent makes a run
                // of overlapping nodes count as one such object.
                if (event.xPos > start && event.maxX() > start + max) {
                    Config closed = openEdges;
                    openEdges = new Config(openEdges);
                    double x = event.xPos;
                    reserved = needed;
                    start = x;
                    // No cut while the current lane is still empty (negative height), though start
                    // and reserved have already moved.
                    if (lane.bounds.height >= 0.0) {
                        max = Math.max(Math.max(width - reserved - needed, 100.0), start - event.maxX() + 1.0);
                        lane.blocks = closed;
                        lane.coordinate = x;
                        lane = startLane(lane, list, openEdges, x);
                    }
                }
            }
            maxExtent = Math.max(maxExtent, event.maxX());
            lastX = event.xPos;
            event.process(openNodes, openEdges, lane, edgeEvents, lanes);
        }
        // Every other lane's coordinate is the x where it was cut; the last one takes the final
        // event's x.
        lane.coordinate = lastX;
        return (Lane[]) list.toArray(new Lane[list.size()]);
    }

    /**
     * Appends a fresh lane whose index is its position. For edges open across the cut it finds
     * where each open step meets the cut x, then grows the old lane's bounds and sets the new
     * lane's bounds to a 1-wide strip over that y range, so both lanes reach the crossing points.
     */
    private Lane startLane(Lane lane, ArrayList list, Config openEdges, double coordinate) {
        Lane next = new Lane(Double.MAX_VALUE);
        next.index = list.size();
        list.add(next);
        if (openEdges.size() > 0) {
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (ListCell cell = openEdges.firstCell(); cell != null; cell = cell.next()) {
                EdgeEvent event = (EdgeEvent) cell.getValue();
                Edge edge = event.edge;
                Config path = ((LayoutGraph) edge.getGraph()).getEdgePoints(edge);
                // The step's other end comes from the edge's point list: the next point for a
                // source-type event, the point at its index otherwise.
                double y = ratioPosition(event.point, (Point2) (event.type == 0 ? path.get(event.index + 1) : path.get(event.index)), lane);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
            Rectangle2D.Double bounds = lane.bounds;
            GeometryUtils.unionRectangles(bounds, new Rectangle2D.Double(lane.coordinate, minY, 1.0, maxY - minY), bounds);
            next.bounds.setFrame(coordinate, minY, 1.0, maxY - minY);
        }
        return next;
    }

    // y of the line through both points at the lane's coordinate
    private double ratioPosition(Point2 p1, Point2 p2, Lane lane) {
        // A vertical step has no single y at one x, so the middle of its two ends is used.
        if (p1.x == p2.x) {
            return (p2.y + p1.y) * 0.5;
        }
        // Example: p2 (0, 0), p1 (100, 50) and coordinate 40 give 0 + 50 * 40 / 100 = 20.
        return p2.y + (p1.y - p2.y) * (lane.coordinate - p2.x) / (p1.x - p2.x);
    }

    // adds the bends that lead an edge from one lane around to the next
    private void addBendPoints(Lane target, Lane source, Lane[] lanes, Point2 fromPoint, Point2 toPoint, Config bends, int track) {
        // Zero means both ends are in one lane and no detour is needed.
        int dir = target.index - source.index;
        if (dir == 0) {
            return;
        }
        // Track 0 runs at the gutter's outer side and each higher track spacing units closer to
        // the lane.
        double trackOffset = track * spacing;
        if (dir > 0) {
            for (int k = source.index; k < target.index; k++) {
                Lane current = lanes[k];
                // Gutter width from the crossings at this boundary: n crossings need (n - 1) *
                // spacing.
                double width = current.events.size() * spacing - spacing;
                double y = ratioPosition(fromPoint, toPoint, current);
                Lane next = lanes[k + 1];
                Rectangle2D.Double bounds = current.bounds;
                // In stacked mode the target lane's parity picks the side: into an odd lane the
                // edge leaves to the right past both lanes and re-enters mirrored; into an even
                // lane it starts from the mirrored position and goes around the left.
                if (stacked) {
                    if ((target.index & 1) == 1) {
                        bends.add(new Point2(current.coordinate + current.shift, y + current.offset));
                        double max = Math.max(current.bounds.getMaxX() + current.shift + padding, next.bounds.getMaxX() + next.shift + padding);
                        bends.add(new Point2(max + width - trackOffset, y + current.offset));
                        double nextY = next.offset + next.bounds.y + (next.bounds.y + next.bounds.height - y);
                        bends.add(new Point2(max + width - trackOffset, nextY));
                        bends.add(new Point2(next.shift + next.bounds.x + (next.bounds.getMaxX() - current.coordinate), nextY));
                    } else {
                        double currentY = bounds.y + current.offset + (bounds.y + bounds.height - y);
                        bends.add(new Point2(current.bounds.x + current.shift + (bounds.getMaxX() - current.coordinate), currentY));
                        double min = Math.min(current.bounds.x + current.shift - padding, next.bounds.x + next.shift - padding);
                        bends.add(new Point2(min - trackOffset, currentY));
                        double nextY = y + next.offset;
                        bends.add(new Point2(min - trackOffset, nextY));
                        bends.add(new Point2(current.coordinate + next.shift, nextY));
                    }
                } else {
                    // Six bends per boundary: out to the right gutter, down below the lane, left
                    // to the next lane's left gutter, over to the same y there, then in to the
                    // boundary x.
                    bends.add(new Point2(current.coordinate + current.shift, y + current.offset));
                    double right = bounds.getMaxX() + current.shift + padding;
                    bends.add(new Point2(right + width - trackOffset, y + current.offset));
                    double below = current.offset + bounds.getMaxY() + padding + width - trackOffset;
                    bends.add(new Point2(right + width - trackOffset, below));
                    bends.add(new Point2(next.bounds.x + next.shift - padding - trackOffset, below));
                    bends.add(new Point2(next.bounds.x + next.shift - padding - trackOffset, y + next.offset));
                    bends.add(new Point2(current.coordinate + next.shift, y + next.offset));
                }
            }
            return;
        }
        // Going left the same shapes are built in reverse, one boundary at a time from the source
        // lane down to the target lane.
        for (int k = source.index; k > target.index; k--) {
            Lane current = lanes[k];
            Lane previous = lanes[k - 1];
            double width = previous.events.size() * spacing - spacing;
            // y is taken at the boundary between previous and current, which is previous's
            // coordinate.
            double y = ratioPosition(toPoint, fromPoint, previous);
            if (stacked) {
                Rectangle2D.Double bounds = previous.bounds;
                if ((target.index & 1) == 1) {
                    double previousY = bounds.y + previous.offset + (bounds.y + bounds.height - y);
                    bends.add(new Point2(previous.coordinate + current.shift, y + current.offset));
                    double min = Math.min(previous.bounds.x + previous.shift, current.bounds.x + current.shift);
                    bends.add(new Point2(min - padding - trackOffset, y + current.offset));
                    bends.add(new Point2(min - padding - trackOffset, previousY));
                    bends.add(new Point2(previous.shift + previous.bounds.x + (previous.bounds.getMaxX() - previous.coordinate), previousY));
                } else {
                    double previousY = y + previous.offset;
                    double currentY = current.offset + current.bounds.y + (current.bounds.y + current.bounds.height - y);
                    double max = Math.max(current.bounds.getMaxX() + current.shift, previous.bounds.getMaxX() + previous.shift);
                    bends.add(new Point2(current.shift + current.coordinate + current.bounds.getMaxX() - current.coordinate, currentY));
                    bends.add(new Point2(max + padding + width - trackOffset, currentY));
                    bends.add(new Point2(max + padding + width - trackOffset, previousY));
                    bends.add(new Point2(previous.coordinate + previous.shift, previousY));
                }
            } else {
                bends.add(new Point2(previous.coordinate + current.shift, y + current.offset));
                bends.add(new Point2(current.bounds.x + current.shift - padding - trackOffset, y + current.offset));
                double below = previous.offset + previous.bounds.getMaxY() + padding + width - trackOffset;
                bends.add(new Point2(current.bounds.x + current.shift - padding - trackOffset, below));
                bends.add(new Point2(previous.bounds.getMaxX() + previous.shift + padding + width - trackOffset, below));
                bends.add(new Point2(previous.bounds.getMaxX() + previous.shift + padding + width - trackOffset, y + previous.offset));
                bends.add(new Point2(previous.coordinate + previous.shift, y + previous.offset));
            }
        }
    }

    /**
     * Begin or end of a node along x; the begin event's maxX is the node's right edge, so the
     * sweep sees the node's full extent at its left x.
     */
    private static class NodeEvent extends SweepEvent {
        final Node node;
        boolean begin;

        public NodeEvent(Node node, double xPos, boolean begin) {
            super(xPos);
            this.node = node;
            this.begin = begin;
        }

        public double maxX() {
            if (begin) {
                return ((LayoutGraph) node.getGraph()).getNodeBounds(node).getWidth() + xPos;
            }
            return xPos;
        }

        public String toString() {
            return new StringBuffer().append("NodeEvent{node=").append(node).append(", begin=").append(begin)
                    .append(", x=").append(xPos).append('}').toString();
        }

        /**
         * Both events of a node write its lane, the first one only opens it; the end event puts
         * the node into the lane it is swept in and adds its box to that lane's bounds.
         */
        public void process(Config openNodes, Config openEdges, Lane lane, EdgeEvent[][] edgeEvents, Lane[] lanes) {
            lanes[node.index()] = lane;
            this.segment = lane;
            for (ListCell cell = openNodes.firstCell(); cell != null; cell = cell.next()) {
                Node other = (Node) cell.getValue();
                if (other == node) {
                    openNodes.remove(cell);
                    lane.nodes.add(other);
                    this.segment = lane;
                    MutableBounds bounds = ((LayoutGraph) other.getGraph()).getNodeLayout(other);
                    GeometryUtils.unionRectangles(lane.bounds, new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()), lane.bounds);
                    return;
                }
            }
            openNodes.add(node);
        }
    }

    /**
     * Start or end of a run of overlapping nodes; processing changes nothing, it only feeds maxX
     * to the cut test.
     */
    private static class BlockEvent extends SweepEvent {
        boolean begin;
        /**
         * Starts at xPos; doLayout sets the begin event's extent to the run's right end.
         */
        double extent;

        protected BlockEvent(double xPos, boolean begin) {
            super(xPos);
            this.begin = begin;
            extent = xPos;
        }

        public double maxX() {
            return extent;
        }

        public void process(Config openNodes, Config openEdges, Lane lane, EdgeEvent[][] edgeEvents, Lane[] lanes) {}

        public String toString() {
            return new StringBuffer().append("BlockEvent{x = ").append(xPos).append(", begin=").append(begin)
                    .append(", extent=").append(extent).append('}').toString();
        }
    }

    private static class EdgeEvent extends SweepEvent {
        static final byte SOURCE = 0;
        static final byte BEND = 1;
        static final byte TARGET = 2;
        private final Edge edge;
        private final Point2 point;
        /**
         * Source 0, bend k gets k, target the bend count; insertBends renumbers events after each
         * inserted bend.
         */
        private int index;
        private final byte type;
        /**
         * y where the step ending at this event crosses a lane boundary, set by
         * computeEdgeIndexes.
         */
        double sortKey;
        /**
         * Track number among one boundary's crossings, set by layoutSegments; unrelated to
         * segment, the Lane object.
         */
        int lane;

        public EdgeEvent(Edge edge, Point2 point, int index, byte type) {
            super(point.x);
            this.edge = edge;
            this.point = point;
            this.index = index;
            this.type = type;
        }

        /**
         * Source and target events reach at least to the right edge of their node, so a cut does
         * not fall inside it; a bend is a single point.
         */
        public double maxX() {
            if (type == 1) {
                return xPos;
            }
            if (type == 0) {
                Node node = edge.source();
                MutableBounds bounds = ((LayoutGraph) node.getGraph()).getNodeBounds(node);
                return Math.max(xPos, bounds.getX() + bounds.getWidth());
            }
            if (type == 2) {
                Node node = edge.target();
                MutableBounds bounds = ((LayoutGraph) node.getGraph()).getNodeBounds(node);
                return Math.max(xPos, bounds.getX() + bounds.getWidth());
            }
            return xPos;
        }

        /**
         * Every event widens its lane by a 1x1 box at its point. Steps are matched by edge and
         * index: an endpoint closes an open step with its index, or opens one.
         */
        public void process(Config openNodes, Config openEdges, Lane lane, EdgeEvent[][] edgeEvents, Lane[] lanes) {
            this.segment = lane;
            Rectangle2D.Double bounds = this.segment.bounds;
            GeometryUtils.unionRectangles(bounds, new Rectangle2D.Double(point.x, point.y, 1.0, 1.0), bounds);
            if (type == 0 || type == 2) {
                for (ListCell cell = openEdges.firstCell(); cell != null; cell = cell.next()) {
                    EdgeEvent other = (EdgeEvent) cell.getValue();
                    if (other.edge == edge && other.index == this.index) {
                        openEdges.remove(cell);
                        lane.closedEvents.add(this);
                        return;
                    }
                }
                openEdges.add(this);
                return;
            }
            // A bend closes step index and opens step index + 1. When events share an x either
            // partner may have been swept first and be waiting in openEdges, so both are searched;
            // a missing one is opened, the new step as a source-type event at the bend's point.
            if (type == 1) {
                edgeEvents[edge.index()][this.index + 1].segment = lane;
                boolean foundThis = false;
                boolean foundNext = false;
                for (ListCell cell = openEdges.firstCell(); cell != null; cell = cell.next()) {
                    EdgeEvent other = (EdgeEvent) cell.getValue();
                    if (other.edge == edge) {
                        if (other.index == this.index) {
                            openEdges.remove(cell);
                            lane.closedEvents.add(this);
                            foundThis = true;
                            if (foundNext) {
                                break;
                            }
                        }
                        if (other.index == this.index + 1) {
                            openEdges.remove(cell);
                            lane.closedEvents.add(other);
                            foundNext = true;
                            if (foundThis) {
                                break;
                            }
                        }
                    }
                }
                if (!foundThis) {
                    openEdges.add(this);
                }
                if (!foundNext) {
                    openEdges.add(new EdgeEvent(edge, point, this.index + 1, (byte) 0));
                }
            }
        }

        public String toString() {
            return new StringBuffer().append("EdgeEvent{edge=").append(edge).append(", point=").append(point)
                    .append(", index=").append(index).append(", type=").append(type).append(", x=").append(xPos)
                    .append('}').toString();
        }
    }

    /**
     * One x strip of the drawing between two cuts, with what is needed to place it.
     */
    private static final class Lane {
        /**
         * x of the lane's right cut, the boundary to the next lane.
         */
        double coordinate;
        /**
         * shift and offset are the x and y moves that place the lane, set by computeOffsets.
         */
        double shift;
        double offset;
        int index;
        /**
         * Nodes whose end event was swept in this lane.
         */
        final Config nodes = new Config();
        final Config closedEvents = new Config();
        /**
         * Crossings of this lane's right boundary, filled by computeEdgeIndexes.
         */
        final Config events = new Config();
        /**
         * Starts with negative size; grows to cover the lane's nodes, edge points and boundary
         * crossings.
         */
        final Rectangle2D.Double bounds = new Rectangle2D.Double(0.0, 0.0, -1.0, -1.0);
        /**
         * Edge events open when the lane was cut; stays null for the last lane.
         */
        Config blocks;

        public Lane(double coordinate) {
            this.coordinate = coordinate;
        }
    }

    /**
     * Base of the sweep: xPos orders events, maxX tells how far right the event's object reaches,
     * process updates the open sets and the lane.
     */
    private abstract static class SweepEvent {
        double xPos;
        /**
         * Lane the event was swept into, or for edge endpoints their node's lane after
         * linkSegments.
         */
        Lane segment;

        protected SweepEvent(double xPos) {
            this.xPos = xPos;
        }

        public abstract double maxX();

        public abstract void process(Config openNodes, Config openEdges, Lane lane, EdgeEvent[][] edgeEvents, Lane[] lanes);
    }

    /**
     * Orders by x; at equal x block begins come first, then edge events, then node events with
     * begins before ends, then block ends.
     */
    private static class EventComparator implements Comparator {
        public int compare(Object o, Object o1) {
            SweepEvent first = (SweepEvent) o;
            SweepEvent second = (SweepEvent) o1;
            int result = ArraySorter2.compare(first.xPos, second.xPos);
            if (result != 0) {
                return result;
            }
            if (first instanceof NodeEvent) {
                return compareNodeEvent((NodeEvent) first, second);
            }
            if (first instanceof EdgeEvent) {
                return compareEdgeEvent((EdgeEvent) first, second);
            }
            if (first instanceof BlockEvent) {
                return compareBlockEvent((BlockEvent) first, second);
            }
            throw new IllegalArgumentException(new StringBuffer().append("Unknown event type: ")
                    .append(first.getClass().getName()).toString());
        }

        private static int compareEdgeEvent(EdgeEvent first, SweepEvent other) {
            if (other instanceof EdgeEvent) {
                EdgeEvent second = (EdgeEvent) other;
                // Edge index, event index and type compare with the arguments swapped, second
                // before first.
                int byEdge = ArraySorter2.compare(second.edge.index(), first.edge.index());
                if (byEdge == 0) {
                    int byIndex = ArraySorter2.compare(second.index, first.index);
                    if (byIndex == 0) {
                        return ArraySorter2.compare(second.type, first.type);
                    }
                    return byIndex;
                }
                return byEdge;
            }
            if (other instanceof BlockEvent) {
                return ((BlockEvent) other).begin ? 1 : -1;
            }
            return -1;
        }

        private static int compareNodeEvent(NodeEvent first, SweepEvent other) {
            if (other instanceof NodeEvent) {
                NodeEvent second = (NodeEvent) other;
                if (second.begin != first.begin) {
                    return first.begin ? -1 : 1;
                }
                return ArraySorter2.compare(second.node.index(), first.node.index());
            }
            if (other instanceof BlockEvent) {
                return ((BlockEvent) other).begin ? 1 : -1;
            }
            return 1;
        }

        /**
         * Two block events of the same kind compare equal; otherwise the begin comes first.
         */
        private static int compareBlockEvent(BlockEvent first, SweepEvent other) {
            if (other instanceof BlockEvent && ((BlockEvent) other).begin == first.begin) {
                return 0;
            }
            return first.begin ? -1 : 1;
        }
    }
}
