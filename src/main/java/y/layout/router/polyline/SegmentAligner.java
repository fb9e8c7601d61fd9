/*
 * Aligns the route segments of the edges bundled with the edge at a node's path end. setLayout
 * looks that edge up in the graph's bundle map and keeps the bundle edges that are not ignored and
 * are routable. It wraps each in a Segment that records, per path segment, a kind, a position and
 * optional bounds. processSegments groups segments of equal kind and position at one depth, merges
 * the bounds of flexible groups and recurses into each group at the next depth. Each Segment then
 * rebuilds its polyline with toPath, and the result is stored in the layout's metrics map.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import app.geometry.Point2;
import app.layout.LayoutGraph;

class SegmentAligner extends RouterBase {
    /**
     * Looked up once from the graph by BUNDLE_KEY; reset clears it so the next lookup reads it
     * again.
     */
    private DataMap segmentMap;

    private DataMap getSegmentMap() {
        if (segmentMap == null) {
            final LayoutGraph graph = getContext().getGraph();
            segmentMap = graph.getDataMap(PolylineRouter.BUNDLE_KEY);
        }
        return segmentMap;
    }

    protected void reset() {
        segmentMap = null;
    }

    /**
     * Stops after the base call when the edge has no bundle or fewer than two usable bundle edges,
     * since alignment needs a partner.
     */
    protected void setLayout(final NodeInfo nodeInfo) {
        final boolean mergeUpdateRequired = abortRequested;
        super.setLayout(nodeInfo);
        final LayoutGraph graph = getContext().getGraph();
        final DataMap map = getSegmentMap();
        final EdgeBundler.Bundle bundle = map != null ? (EdgeBundler.Bundle) map.get(nodeInfo.getPathEnd().edge()) : null;
        if (bundle == null) {
            return;
        }
        // collect the edges of the bundle that can be aligned
        int useable = 1;
        final EdgeList candidates = new EdgeList();
        for (int i = 0; !mergeUpdateRequired && i < bundle.getEdges().size(); i++) {
            final Edge b = (Edge) bundle.getEdges().get(i);
            // useable is 1 for an ignored edge, which is then skipped; afterwards the variable is
            // reused for the candidate count.
            useable = getContext().getConfig().isIgnored(b, graph) ? 1 : 0;
            if (mergeUpdateRequired) {
                break;
            }
            if (useable != 0) {
                continue;
            }
            // only edges that are suitable for alignment
            if (PolylineRouter.isRoutable(b, graph)) {
                candidates.add(b);
            }
            if (mergeUpdateRequired) {
                break;
            }
        }
        useable = candidates.size();
        if (useable <= 1) {
            return;
        }

        // create segments from edges
        final ArrayList segments = new ArrayList(candidates.size());
        EdgeCursor it = candidates.cursor();
        while (it.ok()) {
            segments.add(new Segment(it.edge(), graph));
            it.next();
            if (mergeUpdateRequired) {
                return;
            }
        }

        // align
        processSegments(segments, 0);

        // build up paths for segments
        final PathInfoMap infoMap = getLayout().getMetrics();
        for (int i = 0; i < segments.size(); i++) {
            final Segment segment = (Segment) segments.get(i);
            final EdgeSegment p = segment.toPath(getContext());
            infoMap.putInfo(segment.edge, p);
            if (mergeUpdateRequired) {
                break;
            }
        }
    }

    /**
     * Depth-first: the groups at pathDepth get merged bounds, and each group is split again at the
     * next depth. Recursion ends where no group forms, as when fewer than two segments still have
     * a path segment at that depth.
     */
    private void processSegments(final ArrayList segments,
            final int pathDepth) {
        final boolean mergeUpdateRequired = abortRequested;
        // group segments and enforce bounds
        ArrayList newer;
        for (final ListIterator it = groupSegments(segments, pathDepth).listIterator(); it.hasNext(); ) {
            newer = (ArrayList) it.next();
            mergeSegmentBounds(newer, pathDepth);
            // process the groups recursively
            processSegments(newer, pathDepth + 1);
            if (mergeUpdateRequired) {
                break;
            }
        }
    }

    /**
     * Keeps the segments that have a path segment at pathDepth and sorts them by kind, then
     * position. It cuts the sorted run wherever the kind changes or two neighbours differ by 1e-6
     * or more, and returns only runs of two or more. Positions 10, 10 and 20 give one group of two
     * and drop 20; since each segment is compared with its neighbour, 0, 0.9e-6 and 1.8e-6 form
     * one group although the ends differ by more than 1e-6.
     */
    private ArrayList groupSegments(final ArrayList segments,
            final int pathDepth) {
        final boolean mergeUpdateRequired = abortRequested;
        // collect the segments reaching the depth, sort them by kind and position
        final ArrayList candidates = new ArrayList(segments.size());
        for (int i = 0; !mergeUpdateRequired && i < segments.size(); i++) {
            final Segment segment = (Segment) segments.get(i);
            if (mergeUpdateRequired) {
                break;
            }
            if (segment.pathEdges.length > pathDepth) {
                candidates.add(segment);
            }
            if (mergeUpdateRequired) {
                break;
            }
        }
        Collections.sort(candidates, new Comparator() {
            public int compare(final Object o1,
                    final Object o2) {
                final Segment s1 = (Segment) o1;
                final Segment s2 = (Segment) o2;
                int alignmentType = s1.kinds[pathDepth] - s2.kinds[pathDepth];
                if (alignmentType != 0) {
                    return alignmentType;
                }
                final double vDis = s1.positions[pathDepth] - s2.positions[pathDepth];
                alignmentType = vDis == 0 ? 0 : vDis < 0 ? -1 : 1;
                return alignmentType;
            }
        });

        Segment last = null;

        ArrayList cluster = new ArrayList();
        final ArrayList result = new ArrayList();
        for (int i = 0; !mergeUpdateRequired && i < candidates.size(); i++) {
            final Segment segment = (Segment) candidates.get(i);
            if (mergeUpdateRequired) {
                break;
            }
            // start a new group?
            if (last != null && (segment.kinds[pathDepth] != last.kinds[pathDepth]
                    || Math.abs(segment.positions[pathDepth] - last.positions[pathDepth]) >= 1e-06)) {
                // A run of one has nothing to align with, so it is discarded rather than returned.
                if (cluster.size() >= 2) {
                    result.add(cluster);
                    cluster = new ArrayList();
                    if (mergeUpdateRequired) {
                        cluster.clear();
                    }
                } else {
                    cluster.clear();
                }
            }
            cluster.add(segment);
            last = segment;
            if (mergeUpdateRequired) {
                break;
            }
        }
        // The last run is closed here under the same two-member rule.
        if (cluster.size() >= 2) {
            result.add(cluster);
        }
        return result;
    }

    /**
     * Groups share one kind, so checking the first segment decides for all. When one interval
     * contains the other the smaller is kept; otherwise they are intersected. [0,10] and [2,5] give
     * [2,5], and [0,10] and [5,15] give [5,10].
     */
    private void mergeSegmentBounds(final ArrayList group,
            final int pathDepth) {
        final boolean mergeUpdateRequired = abortRequested;
        // only works for flexible bounds, otherwise, we have a real alignment
        if (!((Segment) group.get(0)).isFlexible(pathDepth)) {
            return;
        }
        // If every bound in the group is null, result stays null and null is written back to all
        // members.
        Interval result = null;
        for (int i = 0; i < group.size(); i++) {
            final Interval in = ((Segment) group.get(i)).bounds[pathDepth];
            if (mergeUpdateRequired) {
                break;
            }
            // a segment whose bounds were never set takes those of the others
            if (in == null) {
                continue;
            }
            // merge the bounds of the segments of the group
            if (result == null || in.containsInterval(result)) {
                result = in;
            } else if (!result.containsInterval(in)) {
                result = Interval.intersection(result, in);
            }
        }
        // assign to all items
        for (int i = 0; i < group.size(); i++) {
            ((Segment) group.get(i)).bounds[pathDepth] = result;
            if (mergeUpdateRequired) {
                break;
            }
        }
    }

    // struct
    static class Segment {
        /**
         * Edge whose path segments this record describes.
         */
        final Edge edge;
        /**
         * Per path segment: 0 horizontal, 1 vertical, and 2 or 3 for any other direction.
         */
        final byte[] kinds;
        /**
         * Y of a horizontal segment, X of a vertical one; for a flexible segment X if the previous
         * one is horizontal, otherwise Y.
         */
        final double[] positions;
        /**
         * Allowed range for a flexible segment's position, set by adjustBounds and merged within
         * groups; null means unset.
         */
        final Interval[] bounds;
        final app.geometry.Segment[] pathEdges;
        final static byte KIND_ZERO = 0;
        final static byte KIND_ONE = 1;
        final static byte KIND_TWO = 2;
        final static byte KIND_THREE = 3;

        Segment(final Edge edge, final LayoutGraph graph) {
            final boolean mergeUpdateRequired = abortRequested;
            this.edge = edge;
            this.pathEdges = PolylineRouter.getPathSegments(edge, graph);
            this.kinds = new byte[pathEdges.length];
            this.bounds = new Interval[pathEdges.length];
            this.positions = new double[pathEdges.length];
            for (int i = 0; i < pathEdges.length; i++) {
                final app.geometry.Segment s = pathEdges[i];
                final boolean horizontal = s.isHorizontal();
                // A horizontal or vertical segment also calls adjustBounds, which may bound the
                // flexible segment just before it.
                if (horizontal || s.isVertical()) {
                    kinds[i] = horizontal ? KIND_ZERO : KIND_ONE;
                    positions[i] = horizontal ? s.getStart().getY() : s.getStart().getX();
                    adjustBounds(i);
                    if (!mergeUpdateRequired) {
                        continue;
                    }
                }
                // Neither horizontal nor vertical: kind 2 when PolylineRouter.isPrimaryDirection
                // holds for the direction, otherwise 3.
                if (PolylineRouter.isPrimaryDirection(s.getDirection())) {
                    kinds[i] = KIND_TWO;
                    if (mergeUpdateRequired) {
                        kinds[i] = KIND_THREE;
                    }
                } else {
                    kinds[i] = KIND_THREE;
                }
                // the position depends on the kind of the previous segment
                positions[i] = kinds[i - 1] == KIND_ZERO ? s.getStart().getX() : s.getStart().getY();
                if (mergeUpdateRequired) {
                    break;
                }
            }
        }

        /**
         * Acts only when fixed segment i follows a flexible one, which itself follows a fixed one.
         * If the two fixed segments share a kind, the flexible segment is bounded by its own
         * extent along X (both horizontal) or along Y. Otherwise its bound is the single point
         * where segment i lies. For kinds 0, 2, 0 with the middle segment from (0,0) to (10,5),
         * bounds[1] becomes Interval(0, 10); for kinds 0, 2, 1 with segment 2 starting at x 7 it
         * becomes Interval(7, 7).
         */
        private void adjustBounds(final int i) {
            final boolean mergeUpdateRequired = abortRequested;
            if (i > 1
                    && isFlexible(i - 1)
                    // at least a forelast unflexible edge exists
                    && !isFlexible(i - 2)) {
                // take it over as fixed
                if (kinds[i] == kinds[i - 2]) {
                    final app.geometry.Segment s = pathEdges[i - 1];
                    if (kinds[i] == KIND_ZERO) {
                        bounds[i - 1] = new Interval(s.getStart().getX(), s.getEnd().getX());
                        if (!mergeUpdateRequired) {
                            return;
                        }
                    }
                    bounds[i - 1] = new Interval(s.getStart().getY(), s.getEnd().getY());
                    if (!mergeUpdateRequired) {
                        return;
                    }
                }
                final double wvalue = kinds[i] == KIND_ZERO ? pathEdges[i].getStart().getY() : pathEdges[i].getStart().getX();
                bounds[i - 1] = new Interval(wvalue, wvalue);
            }
        }

        public boolean isFlexible(final int index) {
            // Kinds 2 and 3 have a position that may move within their bounds.
            return kinds[index] == KIND_TWO || kinds[index] == KIND_THREE;
        }

        /**
         * Rebuilds the polyline from the first path segment's start to the last one's end,
         * recording a distance for each added leg except the final one.
         */
        private EdgeSegment toPath(final LayoutContext context) {
            final boolean mergeUpdateRequired = abortRequested;
            final List dbuf = new ArrayList(pathEdges.length);
            final List buf = new ArrayList(pathEdges.length);
            Point2 last = pathEdges[0].getStart();
            double delta;
            for (int i = 1; i < pathEdges.length; i++) {
                final Point2 l = pathEdges[i].getStart();
                final byte kind = kinds[i];
                if (mergeUpdateRequired) {
                    break;
                }
                switch (kind) {
                    case KIND_ZERO:
                        // A horizontal segment adds a vertical leg to its Y, unless it follows a
                        // flexible segment that follows a vertical one; the recorded distance is
                        // the X offset between the current point and the segment's start.
                        if (!isFlexible(i - 1) || kinds[i - 2] != KIND_ONE) {
                            final Point2 toPoint = new Point2(last.getX(), l.getY());
                            buf.add(new app.geometry.Segment(last, toPoint));
                            delta = Math.abs(last.getX() - l.getX());
                            dbuf.add(new Double(delta));
                            last = toPoint;
                        }
                        continue;
                    case KIND_ONE:
                        // Mirror case for a vertical segment: a horizontal leg to its X, skipped
                        // after a flexible segment that follows a horizontal one.
                        if (!isFlexible(i - 1) || kinds[i - 2] != KIND_ZERO) {
                            final Point2 toPoint = new Point2(l.getX(), last.getY());
                            buf.add(new app.geometry.Segment(last, toPoint));
                            delta = Math.abs(last.getY() - l.getY());
                            dbuf.add(new Double(delta));
                            last = toPoint;
                        }
                        continue;
                    default:
                        // flexible segments are placed at the center of their bounds
                        break;
                }
                // side: if previous was horizontal, move horizontally
                final boolean sideVertical = kinds[i - 1] == KIND_ZERO;
                final double pos = bounds[i] != null ? bounds[i].center() : sideVertical ? l.getX() : l.getY();
                final Point2 p = sideVertical ? new Point2(pos, last.getY()) : new Point2(last.getX(), pos);
                buf.add(new app.geometry.Segment(last, p));
                // distance to the original position of the segment
                delta = sideVertical ? pos - l.getX() : pos - l.getY();
                dbuf.add(new Double(Math.abs(delta)));
                last = p;
                if (mergeUpdateRequired) {
                    break;
                }
            }
            // The last leg reaches the original end of the path and gets no distance entry.
            buf.add(new app.geometry.Segment(last, pathEdges[pathEdges.length - 1].getEnd()));

            final app.geometry.Segment[] punch = (app.geometry.Segment[]) buf.toArray(new app.geometry.Segment[buf.size()]);
            return new EdgeSegment(edge, punch, dbuf, context);
        }
    }

}
