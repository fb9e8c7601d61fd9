/*
 * Finds free horizontal and vertical channels around a set of nodes and turns them into bus
 * segment candidates, then picks a limited, well-spaced subset of them. createRoutes first
 * computes the node bounds and a padded sweep area. A plane sweep (RectangleSink), run once per
 * orientation, splits that area into rectangles that nodes, group borders and parallel edge
 * segments do not cover. Each rectangle yields a center segment wrapped in a SegmentBox.
 * chooseRoutes filters, scores and orders these boxes and removes the graph nodes of the boxes it
 * rejects. The fields bounds and paddedBounds are shared state written by computeBounds, so it
 * must run before the sweeps and before candidate building.
 */
package layout.orthogonal;

import graph.algorithms.Deadline;
import app.cursor.ArraySorter2;
import app.cursor.SweepTree;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.EdgeSink;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import layout.grouping.GroupingKeys;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Finds candidate bus segments and wraps them in {@link SegmentBox}es.
 */
class BusSegmentRouter {
    /**
     * Segment kinds understood by createSegment: the center line of a rectangle, or a line on one
     * of its four sides; any other value makes createSegment return null.
     */
    private static final byte TYPE_CENTER = 0;
    private static final byte TYPE_MAX_X = 1;
    private static final byte TYPE_MAX_Y = 2;
    private static final byte TYPE_MIN_X = 3;
    private static final byte TYPE_MIN_Y = 4;

    /**
     * Source of the edge, track and grid spacing, the grid origin and the compact-routing flag
     * read throughout.
     */
    private final BusRouter settings;
    /**
     * Caps one node's contribution to a box's distance score in assignDistances, as a fraction of
     * the padded width or height.
     */
    private final double channelFraction;

    /**
     * When true, a group node blocks every side returned by getRectangleEdges in both sweeps;
     * otherwise it blocks only two sides per orientation.
     */
    private boolean includeCorners;
    /**
     * Limit per orientation in chooseRoutes and collectRoutes; even at zero, chooseRoutes keeps
     * one box per non-empty orientation and collectRoutes one segment.
     */
    private int maxPerGroup;
    /**
     * Length a candidate beyond the longest one must reach: filterCandidates needs strictly more,
     * collectRoutes stops only at strictly less.
     */
    private double threshold;
    /**
     * Node bounds grown by the margin from computeBounds; it is the sweep area and the anchor of
     * the fallback segment.
     */
    private Rectangle2D paddedBounds;
    /**
     * Unpadded bounds of the nodes; a free rectangle that does not intersect it marks its
     * candidate as external.
     */
    private Rectangle2D bounds;

    BusSegmentRouter(BusRouter settings) {
        this.settings = settings;
        // At 0.4, one node adds at most 40 percent of the padded width plus 40 percent of the
        // padded height to a score.
        this.channelFraction = 0.4;
        this.includeCorners = false;
    }

    int getMaxPerGroup() {
        return maxPerGroup;
    }

    void setMaxPerGroup(int maxPerGroup) {
        this.maxPerGroup = maxPerGroup;
    }

    double getThreshold() {
        return threshold;
    }

    void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    boolean getIncludeCorners() {
        return includeCorners;
    }

    void setIncludeCorners(boolean includeCorners) {
        this.includeCorners = includeCorners;
    }

    /**
     * Builds candidates per orientation with progressively weaker requirements, then hands both
     * lists to chooseRoutes and returns its sorted selection.
     */
    List createRoutes(LayoutGraph graph, NodeCursor ng) {
        computeBounds(graph, ng);

        // Index 0 is always the horizontal orientation and index 1 the vertical one, in every
        // paired array here.
        boolean[] horizontal = new boolean[] { true, false };
        List[] allBoxes = new List[] { new Config(), new Config() };
        // The sweeps use all nodes and edges of the graph as obstacles; ng only defines the bounds
        // and, later, the distance scores.
        addRectangles(graph, horizontal[0], allBoxes[0]);
        addRectangles(graph, horizontal[1], allBoxes[1]);

        @SuppressWarnings("unchecked")
        List[] candidates = new List[] { new Config(), new Config() };
        addCandidates(allBoxes[0], candidates[0], horizontal[0], settings.isCompactRouting());
        addCandidates(allBoxes[1], candidates[1], horizontal[1], settings.isCompactRouting());
        // Grid snapping can leave an orientation without any free track, so both lists are rebuilt
        // from the same rectangles without snapping.
        if (anyEmpty(candidates) && settings.isCompactRouting()) {
            //try again without compact layout
            candidates[0].clear();
            candidates[1].clear();
            addCandidates(allBoxes[0], candidates[0], horizontal[0], false);
            addCandidates(allBoxes[1], candidates[1], horizontal[1], false);
        }
        // A short horizontal segment at the padded center goes into the horizontal list; for a
        // center of (50, 30) it runs from (40, 30) to (60, 30). The vertical list may stay empty,
        // which chooseRoutes skips.
        if (anyEmpty(candidates)) {
            //fall back to fixed routes
            Segment center = new Segment(paddedBounds.getCenterX() - 10, paddedBounds.getCenterY(), paddedBounds.getCenterX()
                    + 10, paddedBounds.getCenterY());
            candidates[0].add(new SegmentBox(center, true, paddedBounds));
        }
        return chooseRoutes(graph, candidates, ng);
    }

    /**
     * Sorts each orientation's segments longest first and keeps the longest, then further ones
     * while they reach threshold and fewer than maxPerGroup are kept; with maxPerGroup 2,
     * threshold 30 and lengths 80, 50, 40 it keeps 80 and 50.
     */
    List collectRoutes(LayoutGraph graph, List[] candidates) {
        List rcs = new ArrayList(maxPerGroup * 2);
        boolean[] horizontal = new boolean[] { true, false };
        for (int i = 0; i < horizontal.length; i++) {
            if (!candidates[i].isEmpty()) {
                // Sorting reorders the caller's lists in place.
                Collections.sort(candidates[i], new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return -BusRouter.compareDoubles(((app.geometry.Segment) o1).getLength(), ((app.geometry.Segment) o2).getLength());
                    }
                });
                int count = 0;
                for (Iterator iterator = candidates[i].iterator(); iterator.hasNext();) {
                    app.geometry.Segment segment = (app.geometry.Segment) iterator.next();
                    // The count > 0 test lets the longest segment through even when it is shorter
                    // than threshold.
                    if (count > 0 && (segment.getLength() < threshold || count >= maxPerGroup)) {
                        break;
                    }
                    Point2 a = segment.getStart();
                    Point2 b = segment.getEnd();
                    // Each kept segment is copied into the local Segment type and its box gets a
                    // node placed in the graph right away.
                    SegmentBox box = new SegmentBox(new Segment(a.getX(), a.getY(), b.getX(), b.getY()));
                    box.placeNode(graph);
                    rcs.add(box);
                    ++count;
                }
            }
        }
        return rcs;
    }

    /**
     * With edge spacing 5, track spacing 10 and grid size 4 the gap is 10, so the margin is 14 in
     * compact mode and 20 otherwise; bounds at x 0 with width 100 then pad to x -14 with width
     * 128.
     */
    private void computeBounds(LayoutGraph graph, NodeCursor ng) {
        bounds = EdgeRouteUtils.nodesBounds(graph, ng);
        int gap = Math.max(settings.getEdgeSpacing(), settings.getTrackSpacing());
        double margin = settings.isCompactRouting() ? gap + settings.getGridSize() : 2 * gap;

        paddedBounds = new Rectangle2D.Double(
                bounds.getX() - margin,
                bounds.getY() - margin,
                bounds.getWidth() + 2 * margin,
                bounds.getHeight() + 2 * margin);
    }

    /**
     * Collects the free rectangles the sweep reports; they are empty regions of paddedBounds, not
     * obstacles.
     */
    private void addRectangles(LayoutGraph graph, final boolean horizontal, final List rectangles) {
        RectangleSink sink = new RectangleSink() {
            protected void accept(double x, double y, double width, double height) {
                rectangles.add(new Rectangle2D.Double(x, y, width, height));
            }
        };
        sink.sweepRectangles(graph, horizontal, paddedBounds, graph.nodes(), graph.edges());
    }

    /**
     * Builds the center segment of each free rectangle, horizontal for the horizontal list;
     * rectangles where createSegment finds no grid track are dropped.
     */
    private void addCandidates(Collection collection, List list, boolean horizontal, boolean useGrid) {
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            Rectangle2D rect = (Rectangle2D) iterator.next();
            Segment segment = createSegment(rect, TYPE_CENTER, horizontal, useGrid, settings.getSettings().getGridOrigin(), settings
                    .getGridSize());
            if (segment == null) {
                continue;
            }
            boolean external = !bounds.intersects(rect);
            list.add(new SegmentBox(segment, external, rect));
        }
    }

    /**
     * Per orientation, keeps the longest candidates, scores them, then accepts boxes in score
     * order up to maxPerGroup while they keep track distance from boxes already selected,
     * including those from the other orientation.
     */
    private List chooseRoutes(LayoutGraph graph, List[] candidates, NodeCursor ng) {
        // One map holds scores for both orientations so the final sort can compare all selected
        // boxes.
        NodeMap distances = graph.createNodeMap();
        List selected = new ArrayList(maxPerGroup * 2);
        for (int i = 0; i < candidates.length; ++i) {
            List unfiltered = candidates[i];
            if (unfiltered.size() == 0) {
                continue;
            }
            // filterCandidates sorts unfiltered in place; assignDistances then reorders the
            // filtered list by score.
            ArrayList list = filterCandidates(unfiltered);
            assignDistances(graph, list, ng, distances);
            int added = 0;
            for (int j = 0; j < list.size(); ++j) {
                SegmentBox current = (SegmentBox) list.get(j);
                // A rejected box loses its graph node, except the best-scored one, whose fate is
                // decided after the loop.
                if (added >= maxPerGroup || !isCompatible(selected, current)) {
                    if (j > 0) {
                        graph.removeNode(current.getNode());
                    }
                    continue;
                }
                selected.add(current);
                ++added;
            }
            // If no box was accepted the best-scored one is taken anyway; otherwise it is kept
            // only if accepted, and its node is removed if not.
            if (added == 0) {
                selected.add(list.get(0));
            } else if (!selected.contains(list.get(0))) {
                graph.removeNode(((SegmentBox) list.get(0)).getNode());
            }
        }
        // Final order: lowest score first, non-reversed before reversed on ties, then longer
        // first.
        Collections.sort(selected, createComparator(distances));
        // Disposed only after sorting, because the comparator reads the scores from this map.
        graph.disposeNodeMap(distances);
        return selected;
    }

    /**
     * Scores each box by its summed gaps to the nodes of ng, writes the score under the box's node
     * and sorts the list ascending by it; an empty list leaves the map untouched.
     */
    private void assignDistances(LayoutGraph graph, List list, NodeCursor ng, NodeMap dataMap) {
        if (list.isEmpty()) {
            return;
        }
        // Snapshot of each node's bounds as a rectangle, taken once rather than once per box; this
        // local map hides the field of the same name.
        NodeMap bounds = graph.createNodeMap();
        for (ng.toFirst(); ng.ok(); ng.next()) {
            bounds.set(ng.node(), toRectangle(graph.getNodeBounds(ng.node())));
        }
        double maxH = channelFraction * paddedBounds.getWidth();
        double maxV = channelFraction * paddedBounds.getHeight();
        for (Iterator i = list.iterator(); i.hasNext();) {
            SegmentBox box = (SegmentBox) i.next();
            // The node is placed before it is used as the key in dataMap.
            box.placeNode(graph);
            double total = 0;
            for (ng.toFirst(); ng.ok(); ng.next()) {
                Rectangle2D nb = (Rectangle2D) bounds.get(ng.node());
                // Overlapping ranges count as zero and each direction is capped; with box x range
                // 0 to 10, node x range 30 to 40 and maxH 16, the x gap 20 adds 16.
                total += Math.min(Math.abs(rectangleOverlap(box.getBounds(), nb, true)), maxH);
                total += Math.min(Math.abs(rectangleOverlap(box.getBounds(), nb, false)), maxV);
            }
            // Rounding to the nearest integer (12.5 becomes 13, 12.49 becomes 12) makes near-equal
            // scores tie, so the reversed flag and length then decide.
            dataMap.setDouble(box.getNode(), Math.floor(total + 0.5));
        }
        graph.disposeNodeMap(bounds);
        Collections.sort(list, createComparator(dataMap));
    }

    /**
     * Returns false when a selected box with the same isFlipped value lies strictly within two
     * track spacings; with track spacing 5, coordinates 100 and 109 clash but 100 and 110 do not.
     */
    private boolean isCompatible(Collection collection, SegmentBox segmentBox) {
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            SegmentBox other = (SegmentBox) iterator.next();
            if (other.isFlipped() != segmentBox.isFlipped()) {
                continue;
            }
            int t = Double.compare(other.getCoordinate() - 2 * settings.getTrackSpacing(), segmentBox.getCoordinate());
            if (t < 0 && segmentBox.getCoordinate() < other.getCoordinate() + 2 * settings.getTrackSpacing()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts the list in place longest first and keeps the longest box plus every following one
     * strictly longer than threshold; with threshold 20 and lengths 50, 20, 10 only 50 remains.
     */
    private ArrayList filterCandidates(List list) {
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return -BusRouter.compareDoubles(((SegmentBox) o1).getLength(), ((SegmentBox) o2).getLength());
            }
        });
        ArrayList filtered = new ArrayList(list.size());
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            SegmentBox sb = (SegmentBox) iterator.next();
            // Because the list is sorted, every box after the first failing one is no longer, so
            // stopping there loses nothing.
            if (!(sb.getLength() > threshold) && !filtered.isEmpty()) {
                break;
            }
            filtered.add(sb);
        }
        return filtered;
    }

    /**
     * Orders by the score stored under each box's node, then puts non-reversed boxes first, then
     * longer ones first.
     */
    private Comparator createComparator(final NodeMap totalDistances) {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                SegmentBox sb1 = (SegmentBox) o1;
                SegmentBox sb2 = (SegmentBox) o2;
                int c = BusRouter.compareDoubles(totalDistances.getDouble(sb1.getNode()), totalDistances.getDouble(sb2.getNode()));
                if (c != 0) {
                    return c;
                }
                if (sb1.isReversed() != sb2.isReversed()) {
                    return sb2.isReversed() ? -1 : 1;
                }
                return -BusRouter.compareDoubles(sb1.getLength(), sb2.getLength());
            }
        };
    }

    private void addDebugInfo(LayoutGraph graph, List[] allBoxes) {
        EdgeSink feedback = (EdgeSink) graph.getDataMap("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
        for (int i = 0; i < allBoxes.length; i++) {
            for (Iterator it = allBoxes[i].iterator(); it.hasNext();) {
                Rectangle2D rectangle = (Rectangle2D) it.next();
                Node node = graph.createNode();
                graph.setSize(node, rectangle.getWidth(), rectangle.getHeight());
                graph.setLocation(node, rectangle.getX(), rectangle.getY());
                feedback.set(node, "bbRectangle");
            }
        }
    }

    /**
     * Computes the gap between the projections of the given segments onto the x or y axis,
     * depending on the flag.
     */
    private static double overlapDistance(Segment s1, Segment s2, boolean horizontal) {
        double aStart = horizontal ? s1.getStartX() : s1.getStartY();
        double aEnd = horizontal ? s1.getEndX() : s1.getEndY();
        // Min and max normalise the endpoint order, so a segment and its reverse give the same
        // interval.
        double aMin = Math.min(aStart, aEnd);
        double aMax = Math.max(aStart, aEnd);

        double bStart = horizontal ? s2.getStartX() : s2.getStartY();
        double bEnd = horizontal ? s2.getEndX() : s2.getEndY();
        double bMin = Math.min(bStart, bEnd);
        double bMax = Math.max(bStart, bEnd);

        return gapDistance(aMin, aMax, bMin, bMax);
    }

    /**
     * Computes the gap between the given rectangles. Depending on the flag, the x or y direction is considered.
     * The returned value is 0 for touching or overlapping rectangles, positive if the second rectangle lies
     * after the first one and negative if it lies before the first one.
     */
    private static double rectangleOverlap(Rectangle2D r1, Rectangle2D r2, boolean x) {
        double min1 = x ? r1.getX() : r1.getY();
        double max1 = x ? r1.getX() + r1.getWidth() : r1.getY() + r1.getHeight();
        double min2 = x ? r2.getX() : r2.getY();
        double max2 = x ? r2.getX() + r2.getWidth() : r2.getY() + r2.getHeight();
        // With r1 spanning x 0 to 10 and r2 spanning 15 to 20 the result is 5; with the two
        // swapped it is -5.
        return gapDistance(min1, max1, min2, max2);
    }

    /**
     * Computes the gap between two intervals. Touching or overlapping intervals have no gap.
     * 
     * @return The size of the gap between the intervals. The value is negative, if the second interval lies
     *         before the first one.
     */
    private static double gapDistance(double min1, double max1, double min2, double max2) {
        // Both tests are strict, so touching intervals such as 0 to 10 and 10 to 20 give 0.
        if (max2 < min1) {
            // second interval lies before the first one
            return max2 - min1;
        }
        if (max1 < min2) {
            // second interval lies after the first one
            return min2 - max1;
        }
        // overlapping or touching
        return 0;
    }

    /**
     * Builds an axis-parallel segment inside the rectangle: the type picks the cross coordinate
     * and direction, and the endpoints span the rectangle along that direction. A center segment
     * of a rectangle spanning x 10.5 to 50.2 and y 0 to 7 runs from (11, 4) to (50, 4).
     */
    static Segment createSegment(Rectangle2D bounds, byte type, boolean horizontal, boolean useGrid, Point2 coordinateFragment,
            int gridFactor) {
        double c;
        boolean horizontalSegment;
        double min;
        double max;
        switch (type) {
        case TYPE_CENTER:
            horizontalSegment = horizontal;
            // Min sides and the center round up while max sides round down, keeping the line on
            // integer coordinates.
            c = horizontal ? Math.ceil(bounds.getCenterY()) : Math.ceil(bounds.getCenterX());
            break;
        case TYPE_MAX_X:
            horizontalSegment = false;
            c = Math.floor(bounds.getMaxX());
            break;
        case TYPE_MAX_Y:
            horizontalSegment = true;
            c = Math.floor(bounds.getMaxY());
            break;
        case TYPE_MIN_X:
            horizontalSegment = false;
            c = Math.ceil(bounds.getMinX());
            break;
        case TYPE_MIN_Y:
            horizontalSegment = true;
            c = Math.ceil(bounds.getMinY());
            break;
        default:
            return null;
        }
        // Endpoints are rounded inward, so they stay within the rectangle's extent.
        min = horizontalSegment ? Math.ceil(bounds.getMinX()) : Math.ceil(bounds.getMinY());
        max = horizontalSegment ? Math.floor(bounds.getMaxX()) : Math.floor(bounds.getMaxY());
        if (useGrid) {
            // Casting to int drops any fractional part of the grid origin before snapping.
            int offset = (int) (horizontalSegment ? coordinateFragment.getX() : coordinateFragment.getY());
            int crossOffset = (int) (horizontalSegment ? coordinateFragment.getY() : coordinateFragment.getX());
            // The cross coordinate is snapped only within the rectangle's cross range, using the
            // grid origin of the cross axis; the endpoints use the origin of the segment's own
            // axis.
            c = BusRouter.snapToTrackInRange(c, crossOffset, gridFactor, horizontalSegment ? bounds.getMinY() : bounds.getMinX(),
                    horizontalSegment ? bounds.getMaxY() : bounds.getMaxX());
            min = BusRouter.snapToTrackDirectional(min, offset, gridFactor, true);
            max = BusRouter.snapToTrackDirectional(max, offset, gridFactor, false);
            // Callers treat null as no usable track in this rectangle and skip it.
            if (Double.isNaN(c) || Double.isNaN(min) || Double.isNaN(max) || max < min) {
                //no free track
                return null;
            }
        }
        if (horizontalSegment) {
            return new Segment(min, c, max, c);
        }
        return new Segment(c, min, c, max);
    }

    /**
     * Copies the four values into a new rectangle, so later changes to the MutableBounds do not
     * reach it.
     */
    static Rectangle2D toRectangle(MutableBounds bounds) {
        return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * A null array counts as empty; its elements must be non-null.
     */
    static boolean anyEmpty(Collection[] candidates) {
        if (candidates == null) {
            return true;
        }
        for (int i = 0; i < candidates.length; ++i) {
            if (candidates[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One side of an obstacle along the sweep axis; an open event has no opposite and owns the
     * cross range min to max, a closing event points to its open event and copies that range.
     */
    private static class SweepEvent implements Comparable {
        private final SweepEvent opposite;
        private final double coordinate;
        private final double min;
        private final double max;

        /**
         * opposite must be non-null because its range is read here.
         */
        private SweepEvent(double boundary, SweepEvent opposite) {
            this.opposite = opposite;
            this.coordinate = boundary;
            this.min = opposite.min;
            this.max = opposite.max;
        }

        private SweepEvent(double coordinate, double min, double max) {
            this.opposite = null;
            this.coordinate = coordinate;
            this.min = min;
            this.max = max;
        }

        private boolean isOpen() {
            return opposite == null;
        }

        /**
         * At equal coordinates closing events sort before opening ones, so a band freed at c is
         * recorded before an obstacle starting at c looks at it.
         */
        public int compareTo(Object o) {
            SweepEvent that = (SweepEvent) o;
            int t = BusRouter.compareDoubles(this.coordinate, that.coordinate);
            if (t != 0) {
                return t;
            }
            if (this.isOpen() != that.isOpen()) {
                return this.isOpen() ? 1 : -1;
            }
            return 0;
        }

        public String toString() {
            return "SweepEvent{" +
                    "open=" + isOpen() +
                    ", c=" + coordinate +
                    ", min=" + min +
                    ", max=" + max +
                    '}';
        }
    }

    /**
     * Tree entry marking where a band starts on the cross axis; value is the sweep coordinate from
     * which that band has been free. Entries order by coordinate only.
     */
    private static class SweepEntry implements Comparable {
        final double coordinate;
        final double value;

        private SweepEntry(double coordinate, double value) {
            this.coordinate = coordinate;
            this.value = value;
        }

        public int compareTo(Object o) {
            SweepEntry that = (SweepEntry) o;
            return ArraySorter2.compare(this.coordinate, that.coordinate);
        }

        public String toString() {
            return "SweepEntry{" +
                    "coordinate=" + coordinate +
                    ", value=" + value +
                    '}';
        }
    }

    /**
     * One end of a cross-axis interval used by emitOverlaps, with isStart telling lower from upper
     * ends.
     */
    private static class SweepBoundary implements Comparable {
        final double coordinate;
        final boolean isStart;

        private SweepBoundary(double coordinate, boolean isStart) {
            this.coordinate = coordinate;
            this.isStart = isStart;
        }

        public int compareTo(Object o) {
            SweepBoundary that = (SweepBoundary) o;
            return ArraySorter2.compare(this.coordinate, that.coordinate);
        }
    }

    /**
     * Plane sweep that reports the free rectangles of an area to accept; it is an inner class
     * because it reads settings and includeCorners, and its fields are reset on each
     * sweepRectangles call.
     */
    private abstract class RectangleSink {
        private ArrayList events;
        private boolean horizontal;
        private Rectangle2D bounds;

        protected abstract void accept(double x, double y, double width, double height);

        /**
         * Sorts the obstacle events along the sweep axis and keeps a tree of bands across it. A
         * closing event marks its cross range as free from its coordinate on, and an opening event
         * emits, per band it meets, the free rectangle between the band's free-since value and its
         * own coordinate.
         */
        private void sweepRectangles(LayoutGraph graph, boolean horizontal, Rectangle2D bounds, NodeCursor ng, EdgeCursor ec) {
            ng.toFirst();
            ec.toFirst();
            // With no nodes and no edges nothing is emitted, so addCandidates gets no rectangles
            // and createRoutes falls back.
            if (ng.size() == 0 && ec.size() == 0) {
                return;
            }
            this.horizontal = horizontal;
            this.bounds = bounds;
            events = new ArrayList((2 * ng.size() + ec.size() + 2) * 2);
            addNodeRectangles(graph, ng);
            addEdgeSegments(graph, ec);
            // border events spanning the whole sweep area
            if (horizontal) {
                // The border pair is inverted: its closing event at min minus 1 sorts first and
                // frees the whole cross range, and its opening event at max plus 1 sorts last and
                // flushes every band still free.
                SweepEvent e0 = new SweepEvent(bounds.getMaxX() + 1, bounds.getMinY(), bounds.getMaxY());
                events.add(e0);
                events.add(new SweepEvent(bounds.getMinX() - 1, e0));
            } else {
                SweepEvent e0 = new SweepEvent(bounds.getMaxY() + 1, bounds.getMinX(), bounds.getMaxX());
                events.add(e0);
                events.add(new SweepEvent(bounds.getMinY() - 1, e0));
            }
            Collections.sort(events);

            SweepTree boundaries = new SweepTree();
            // The sentinels bound the tree, so floorEntry finds an entry for any key and
            // current.next() exists inside the walk.
            SweepEntry sentinel1 = new SweepEntry(-Double.MAX_VALUE, -Double.MAX_VALUE);
            SweepEntry sentinel2 = new SweepEntry(Double.MAX_VALUE, -Double.MAX_VALUE);
            boundaries.add(sentinel1);
            boundaries.add(sentinel2);
            HashSet activeEvents = new HashSet();

            Deadline deadline = Deadline.getOrDefault(graph);
            for (int eventIndex = 0, l = events.size(); eventIndex < l; ++eventIndex) {
                deadline.isExpired();
                SweepEvent event = (SweepEvent) events.get(eventIndex);
                // For a closing event this key is also the new band head, free from
                // event.coordinate; an opening event uses it only for lookup.
                SweepEntry key = new SweepEntry(event.min, event.coordinate);
                SweepTree.Node start = boundaries.floorEntry(key);
                SweepTree.Node current = start;
                if (event.isOpen()) {
                    while (current != null && ((SweepEntry) current.value()).coordinate < event.max) {
                        //an interval is equivalent to one current entry in the sweep tree
                        //if the current event overlaps with an interval, emit an overlap to the result structure
                        emitOverlaps(activeEvents, event, (SweepEntry) current.value(),
                                Math.min(event.max, ((SweepEntry) current.next().value()).coordinate));
                        current = current.next();
                    }
                    // The event joins the active set only after emitting, so it does not cut into
                    // its own free rectangles.
                    activeEvents.add(event);
                } else {
                    activeEvents.remove(event.opposite);
                    // The NaN value does not matter here because entries compare by coordinate
                    // only.
                    SweepTree.Node end = boundaries.floorEntry(new SweepEntry(event.max, Double.NaN));
                    //value of the tail boundary in context of the current interval
                    double currentValue = ((SweepEntry) end.value()).value;
                    // insert head and tail boundary of the closed interval
                    SweepTree.Node head = boundaries.insertAfter(start, key);
                    // When start and end are the same entry, the tail must go after the new head
                    // to keep the tree ordered.
                    if (start.equals(end)) {
                        end = head;
                    }
                    SweepTree.Node tail = boundaries.insertAfter(end, new SweepEntry(event.max, currentValue));
                    if (!head.next().equals(tail)) {
                        boundaries.link(head.next(), tail.previous());
                    }
                }
            }
        }

        /**
         * Emits the parts of the band from max(event.min, band start) to upper that no active
         * obstacle covers, each as wide as event.coordinate minus the band's free-since value; a
         * band free since 10 met at 30 gives width 20.
         */
        private void emitOverlaps(HashSet horizontalBoundaries, SweepEvent event, SweepEntry current, double upper) {
            double min = Math.max(event.min, current.coordinate);
            double max = event.coordinate - current.value;
            // The negated tests also return on NaN values.
            if (!(max > BusRouter.EPSILON) || !(upper - min > BusRouter.EPSILON)) {
                return;
            }
            List list = new ArrayList();
            SweepBoundary sMin = new SweepBoundary(min, true);
            list.add(sMin);
            SweepBoundary sMax = new SweepBoundary(upper, false);
            list.add(sMax);
            for (Iterator i = horizontalBoundaries.iterator(); i.hasNext();) {
                SweepEvent ev = (SweepEvent) i.next();
                list.add(new SweepBoundary(ev.min, true));
                list.add(new SweepBoundary(ev.max, false));
            }
            Collections.sort(list);
            boolean started = false;
            int level = 0;
            double start = Double.NaN;
            for (int i = 0, c = list.size(); i < c; ++i) {
                SweepBoundary currentBoundary = (SweepBoundary) list.get(i);
                // SweepBoundary does not override equals, so only the two objects created here
                // match.
                if (currentBoundary.equals(sMin)) {
                    started = true;
                    start = min;
                } else if (currentBoundary.equals(sMax)) {
                    // When upper lies inside an active obstacle, the stretch before it was already
                    // emitted or is covered, so nothing more is added.
                    if (level != 0) {
                        break;
                    }
                    addSegment(current.value, start, max, upper - start);
                    break;
                } else if (currentBoundary.isStart) {
                    // Reaching an obstacle's start while uncovered emits the stretch from start up
                    // to it.
                    if (level == 0 && started) {
                        addSegment(current.value, start, max, currentBoundary.coordinate - start);
                    }
                    ++level;
                } else {
                    --level;
                    if (level == 0) {
                        // A new uncovered stretch starts where the last overlapping obstacle ends;
                        // if this happens before sMin, sMin later resets start to min.
                        start = currentBoundary.coordinate;
                    }
                }
            }
        }

        /**
         * Each pair of consecutive bends gives a segment, widened by track spacing through
         * segmentBounds; only segments parallel to the sweep orientation become obstacles.
         */
        private void addEdgeSegments(LayoutGraph graph, EdgeCursor ec) {
            Rectangle2D rect;
            for (ec.toFirst(); ec.ok(); ec.next()) {
                Point2[] bends = BusRouter.snapPoints(graph.getEdgePath(ec.edge()).toArray());
                for (int l = 1; l < bends.length; ++l) {
                    Segment segment = new Segment(bends[l - 1].x, bends[l - 1].y, bends[l].x, bends[l].y);
                    rect = BusRouter.segmentBounds(segment, settings.getTrackSpacing());
                    if ((horizontal && BusRouter.approxEqual(segment.getStartY(), segment.getEndY()))
                            || (!horizontal && BusRouter.approxEqual(segment.getStartX(), segment.getEndX()))) {
                        addRectangle(rect);
                    }
                }
            }
        }

        /**
         * Ordinary nodes block their gap-padded box; group nodes block only their borders, as thin
         * rectangles of track-spacing width.
         */
        private void addNodeRectangles(LayoutGraph graph, NodeCursor ng) {
            double gap = Math.max(settings.getEdgeSpacing(), settings.getTrackSpacing());
            DataMap groupKeys = graph.getDataMap(GroupingKeys.groupKey);
            for (ng.toFirst(); ng.ok(); ng.next()) {
                Node node = ng.node();
                final MutableBounds bounds = graph.getNodeBounds(node);
                Rectangle2D nodeBox = BusRouter.createRectangle(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), gap);
                // A missing group map or a false entry means an ordinary node.
                if (groupKeys == null || !groupKeys.getBool(node)) {
                    addRectangle(nodeBox);
                } else if (includeCorners) {
                    // group nodes only block their borders
                    Segment[] corners = BusRouter.getRectangleEdges(bounds);
                    for (int i = 0; i < corners.length; ++i) {
                        Rectangle2D rect = BusRouter.segmentBounds(corners[i], settings.getTrackSpacing());
                        addRectangle(rect);
                    }
                } else {
                    Segment[] sides = BusRouter.getRectangleEdges(bounds);
                    if (horizontal) {
                        addRectangle(BusRouter.segmentBounds(sides[0], settings.getTrackSpacing()));
                        addRectangle(BusRouter.segmentBounds(sides[2], settings.getTrackSpacing()));
                    } else {
                        addRectangle(BusRouter.segmentBounds(sides[1], settings.getTrackSpacing()));
                        addRectangle(BusRouter.segmentBounds(sides[3], settings.getTrackSpacing()));
                    }
                }
            }
        }

        /**
         * Clips the obstacle to the sweep area, discarding it when it lies outside, and adds an
         * open event at its lower sweep coordinate and a closing event at its upper one.
         */
        private void addRectangle(Rectangle2D rectangle) {
            if (bounds.intersects(rectangle)) {
                Rectangle2D rect = bounds.createIntersection(rectangle);
                SweepEvent min = horizontal ? new SweepEvent(rect.getMinX(), rect.getMinY(), rect.getMaxY()) : new SweepEvent(rect
                        .getMinY(), rect.getMinX(), rect.getMaxX());
                events.add(min);
                events.add(new SweepEvent(horizontal ? rect.getMaxX() : rect.getMaxY(), min));
            }
        }

        /**
         * Maps sweep-axis and cross-axis values back to x and y; in a horizontal sweep c 10, min
         * 5, thickness 20 and length 8 give x 10, y 5, width 20, height 8. Rectangles thinner or
         * shorter than EPSILON are dropped.
         */
        private void addSegment(double c, double min, double thickness, double length) {
            if (!(thickness >= BusRouter.EPSILON) || !(length >= BusRouter.EPSILON)) {
                return;
            }
            if (horizontal) {
                accept(c, min, thickness, length);
            } else {
                accept(min, c, length, thickness);
            }
        }
    }
}
