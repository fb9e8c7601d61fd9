/*
 * Static helpers that measure and rewrite the geometry of a LayoutGraph and pack plain Rectangle2D
 * arrays. The measuring methods report a dominant direction, orthogonality, route length and
 * bounding boxes, optionally widened by label boxes and node halos. The editing methods reverse,
 * reset, round, de-duplicate, clip and offset edge routes, and move or align nodes. Many of them
 * change geometry by mutating the objects returned by getNodeLayout and getEdgeLayout rather than
 * calling setters. The bounds methods consume the cursors passed in, so the label and halo passes
 * rewind them with toFirst before reading them again. The packing methods sort a separate list or
 * array, then write final positions into the caller's rectangles with setFrame and report the
 * overall extent through the optional outBounds.
 */
package app.layout;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.Config;
import app.geometry.GeometryUtils;
import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Offset;
import app.geometry.Point2;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import app.geometry.SegmentIterator;
import app.cursor.ArraySorter2;

/**
 * Holder of static helpers only; the private constructor at the bottom keeps it from being
 * instantiated.
 */
public class EdgeRouteUtils {
    public static final int DIRECTION_NORTH = 1;
    public static final int DIRECTION_EAST = 2;
    public static final int DIRECTION_SOUTH = 3;
    public static final int DIRECTION_WEST = 4;

    public static final byte SIDE_NONE = 0;
    public static final byte SIDE_TOP = 1;
    public static final byte SIDE_BOTTOM = 2;

    private static final double ROUNDING_BASE = 0.5D;
    private static final double ROUNDING_HALF = 100.0D;

    /**
     * Values for the method argument of arrangePackedWithSpacing: 2 packs rows of a fixed width, 1
     * keeps the height under a limit, and any other value, 0 and 3 included, aims at a
     * width-to-height ratio.
     */
    public static final byte PACK_FIXED_WIDTH = 2;
    public static final byte PACK_ASPECT_RATIO = 0;
    public static final byte PACK_AUTO = 3;
    public static final byte PACK_FIXED_HEIGHT = 1;

    /**
     * Values for the alignment argument of alignNodes: -1 aligns the top or left borders, 0 the
     * centers, 1 the bottom or right borders, and 2 spreads the nodes with equal gaps; other
     * values leave the nodes untouched.
     */
    public static final byte ALIGN_TOP_LEFT = -1;
    public static final byte ALIGN_MIN = -1;
    public static final byte ALIGN_CENTER = 0;
    public static final byte ALIGN_MAX = 1;
    public static final byte ALIGN_DISTRIBUTED = 2;

    private static final double POSITION_EPSILON = 0.0001D;
    private static final byte PORTSTYLE_NONE = 0;
    private static final byte PORT_STYLE_START = 1;

    /**
     * Shared empty route passed to setEdgeBends whenever bends are cleared; DEFAULT_PORT is the
     * zero port offset used for the same resets.
     */
    private static final PointPath EMPTY_PATH = new PointPath();
    private static final Point2 DEFAULT_PORT = Point2.ZERO;

    /**
     * Tallies the segment directions of the selected edges (null selection means all edges) and
     * asks pickDominantDirection whether one direction clearly outweighs its opposite; returns a
     * counts index 0 to 3, or -1 when none dominates.
     */
    public static byte dominantDirection(LayoutGraph g, DataMap selection) {
        boolean _lb = LayoutGraph.debugFlag;

        // Indexes as filled by countEdgeDirections: 0 for growing y, 1 for growing x, 2 for
        // shrinking y, 3 for shrinking x.
        int[] counts = new int[4];
        int totalLength = 0;

        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if ((selection == null) || (selection.getBool(edge))) {
                PointPath path = g.getEdgePath(edge);
                // A path of n points has n - 1 segments, so totalLength ends up as the number of
                // segments, not a geometric length.
                totalLength += path.size() - 1;
                SegmentIterator si = path.segments();
                while (si.ok()) {
                    Segment segment = si.segment();
                    countEdgeDirections(segment, counts);
                    si.next();
                    if (_lb) {
                        break;
                    }
                }
            }
            if (_lb) {
                break;
            }
        }

        return pickDominantDirection(counts, totalLength);
    }

    /**
     * Strict variant: a segment counts only if it is horizontal or vertical within 0.0001.
     */
    public static boolean isOrthogonal(LayoutGraph g, DataMap selection) {
        return checkOrthogonality(g, selection, (byte) 1);
    }

    /**
     * Relaxed variant: segments at 45 degrees, where |dx| and |dy| differ by at most 0.0001, are
     * accepted as well.
     */
    public static boolean isOrthogonalWithFilter(LayoutGraph g, DataMap selection) {
        return checkOrthogonality(g, selection, (byte) 0);
    }

    /**
     * Counts the selected edges and those whose segments pass the axis test, then judges the whole
     * selection from those counts rather than requiring every edge to pass.
     */
    private static boolean checkOrthogonality(LayoutGraph g, DataMap selection, byte requireStraightness) {
        boolean _lb = LayoutGraph.debugFlag;

        int totalEdges = 0;
        int orthogonalEdges = 0;
        int orthoHalf = 0;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if (_lb) {
                return true;
            }

            if ((selection == null) || (selection.getBool(edge))) {
                totalEdges++;

                PointPath path = g.getEdgePath(edge);
                // A two-point path is a single straight segment; orthoHalf counts these because
                // such an edge can pass the test without any bend.
                if (path.size() == 2) {
                    orthoHalf++;
                }

                boolean isOrthogonal = true;

                for (SegmentIterator si = path.segments(); si.ok(); si.next()) {
                    Segment s = si.segment();
                    double width = Math.abs(s.getDeltaX());
                    double height = Math.abs(s.getDeltaY());

                    // A segment with both extents at most 0.0001 is a point and passes; only
                    // segments moving in both axes can fail, and in relaxed mode they still pass
                    // if they are diagonal.
                    if ((width > 0.0001D) && (height > 0.0001D)) {
                        if ((requireStraightness == 1) || (Math.abs(width - height) > 0.0001D)) {
                            isOrthogonal = false;
                            if (!_lb) {
                                break;
                            }
                        }
                    }
                    if (_lb) {
                        break;
                    }
                }

                if (isOrthogonal) {
                    orthogonalEdges++;
                }

            }

            if (_lb) {
                break;
            }
        }

        // True if every selected edge passes, or if passing edges outnumber both the straight
        // two-point edges and half the selection; e.g. 10 edges, 3 two-point, 6 passing gives 6 >
        // 3 and 6 > 5, so true. An empty selection gives 0 == 0, so true.
        return (orthogonalEdges == totalEdges) || ((orthogonalEdges > orthoHalf) && (orthogonalEdges > 0.5D * totalEdges));
    }

    /**
     * Finds the least used direction (ties keep the earlier checked index in the order 2, 0, 3, 1)
     * and in exceptIdx its opposite (0 pairs with 2, 1 with 3).
     */
    private static byte pickDominantDirection(int[] counts, int totalLength) {
        int bestIdx = 2;
        int exceptIdx = 0;

        if (counts[bestIdx] > counts[0]) {
            bestIdx = 0;
            exceptIdx = 2;
        }
        if (counts[bestIdx] > counts[3]) {
            bestIdx = 3;
            exceptIdx = 1;
        }
        if (counts[bestIdx] > counts[1]) {
            bestIdx = 1;
            exceptIdx = 3;
        }

        // The opposite must cover more than 30 percent of the segments and more than five times
        // the minimum; e.g. counts {12, 3, 0, 3} with 18 segments picks minimum 2, opposite 0, and
        // 12 > 5.4 and 12 > 0 returns 0.
        if ((counts[exceptIdx] > 0.3D * totalLength) && (counts[exceptIdx] > 5 * counts[bestIdx])) {
            return (byte) exceptIdx;
        }
        return -1;
    }

    /**
     * Uses exact coordinate equality, unlike checkOrthogonality, which allows a 0.0001 tolerance.
     */
    private static boolean isAxisAligned(Segment s) {
        Point2 a = s.getStart();
        Point2 b = s.getEnd();
        return (a.x == b.x) || (a.y == b.y);
    }

    /**
     * A diagonal segment increments two entries, one for x and one for y; a zero-length segment
     * increments none.
     */
    private static void countEdgeDirections(Segment s, int[] counts) {
        Point2 a = s.getStart();
        Point2 b = s.getEnd();

        if (a.x < b.x) {
            counts[1]++;
        }
        if (a.x > b.x) {
            counts[3]++;
        }
        if (a.y < b.y) {
            counts[0]++;
        }
        if (a.y > b.y) {
            counts[2]++;
        }
    }

    /**
     * Euclidean distance between the two node centers as the graph reports them, ignoring node
     * sizes.
     */
    public static double distanceBetweenNodes(LayoutGraph g, Node u, Node v) {
        return Point2.distance(g.getCenterX(u), g.getCenterY(u), g.getCenterX(v), g.getCenterY(v));
    }

    /**
     * Sums the straight distances from the source point through the points of getLabelLayout(e) to
     * the target point; e.g. source (0,0), one point (3,4), target (3,10) gives 5 + 6 = 11.
     */
    public static double pathLength(LayoutGraph g, Edge e) {
        boolean _lb = LayoutGraph.debugFlag;

        Point2 lastPosition = g.getSourcePoint(e);
        double lastX = lastPosition.x;
        double lastY = lastPosition.y;
        LayoutPath route = g.getLabelLayout(e);
        double totalLength = 0.0D;

        for (int i = 0; i < route.pointCount(); i++) {
            Point2 p = route.getPoint(i);
            double nextX = p.x;
            double nextY = p.y;
            totalLength += Point2.distance(lastX, lastY, nextX, nextY);
            lastX = nextX;
            lastY = nextY;
            if (_lb) {
                break;
            }
        }

        Point2 end = g.getTargetPoint(e);
        return totalLength + Point2.distance(lastX, lastY, end.x, end.y);
    }

    /**
     * Reverses the point order of the path in place and swaps its source and target points, so the
     * route is traced the other way.
     */
    public static void reversePath(LayoutPath path) {
        boolean _lb = LayoutGraph.debugFlag;

        if (path.pointCount() > 0) {
            // The points are copied first because clearPoints empties the path before they are
            // added back with setPosition in reverse order.
            List reversedPoints = new ArrayList(path.pointCount());
            for (int pathIndex = path.pointCount() - 1; pathIndex >= 0; pathIndex--) {
                reversedPoints.add(path.getPoint(pathIndex));
                if (_lb) {
                    break;
                }
            }
            path.clearPoints();
            for (int i = 0; i < reversedPoints.size(); i++) {
                Point2 p = (Point2) reversedPoints.get(i);
                path.setPosition(p.getX(), p.getY());
                if (_lb) {
                    break;
                }
            }
        }

        // The end points are swapped even when the path has no inner points.
        Point2 swap = path.getSourcePoint();
        path.setSourcePoint(path.getTargetPoint());
        path.setTargetPoint(swap);
    }

    public static void resetEdges(LayoutGraph graph) {
        resetEdgeBends(graph, true);
    }

    /**
     * With cleanAll the source and target port offsets are also set to zero; without it only the
     * bends are cleared and ports keep their offsets.
     */
    public static void resetEdgeBends(LayoutGraph g, boolean cleanAll) {
        boolean _lb = LayoutGraph.debugFlag;

        if (cleanAll) {
            for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                g.setPortOffset(e, DEFAULT_PORT);
                g.setTargetPortOffset(e, DEFAULT_PORT);
                g.setEdgeBends(e, EMPTY_PATH);
                if (_lb) {
                    break;
                }
            }
            return;
        }

        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            g.setEdgeBends(ec.edge(), EMPTY_PATH);
            if (_lb) {
                break;
            }
        }
    }

    public static void resetEdge(LayoutGraph g, Edge e) {
        resetEdge(g, e, true);
    }

    /**
     * Same reset as resetEdgeBends but for one edge; the two-argument overload passes cleanAll =
     * true.
     */
    public static void resetEdge(LayoutGraph g, Edge e, boolean cleanAll) {
        if (cleanAll) {
            g.setPortOffset(e, DEFAULT_PORT);
            g.setTargetPortOffset(e, DEFAULT_PORT);
        }
        g.setEdgeBends(e, EMPTY_PATH);
    }

    public static void removeAllCollinearBends(LayoutGraph g) {
        boolean _lb = LayoutGraph.debugFlag;

        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            removeCollinearBends(g, ec.edge());
            if (_lb) {
                break;
            }
        }
    }

    /**
     * Drops repeated consecutive points from the edge's route; despite the name it removes equal
     * points, not points on a straight line.
     */
    public static void removeCollinearBends(LayoutGraph graph, Edge e) {
        boolean _lb = LayoutGraph.debugFlag;

        LayoutPath path = graph.getEdgeLayout(e);
        boolean hasDuplicate = false;

        // The comparison starts at the source point so a first bend lying on it counts as a
        // duplicate.
        Point2 previous = graph.getSourcePoint(e);
        if (path.pointCount() <= 0) {
            return;
        }
        for (int index = 0; index < path.pointCount(); index++) {
            Point2 current = path.getPoint(index);
            if (previous.equals(current)) {
                hasDuplicate = true;
                break;
            }
            previous = current;
            if (_lb) {
                break;
            }
        }
        // Nothing changes if no bend repeats its predecessor and the last bend differs from the
        // target point; otherwise the full point list is rebuilt.
        if ((!hasDuplicate) && (!previous.equals(graph.getTargetPoint(e)))) {
            return;
        }
        Config pointList = graph.getEdgePoints(e);
        // The first entry of the list seeds the comparison, and the loop stops before the last
        // cell, so the first and last entries of getEdgePoints are never removed.
        Point2 lastInserted = (Point2) pointList.firstCell().value();

        for (ListCell cell = pointList.firstCell().next(); cell != pointList.lastCell(); cell = cell.next()) {
            // A cell is dropped if it equals the last kept value, or if it is the final inner cell
            // and equals the last cell's value.
            if ((cell.value().equals(lastInserted)) || ((cell.next() == pointList.lastCell()) && (cell.value().equals(pointList.lastCell().value())))) {
                pointList.removeCell(cell);
            }
            lastInserted = (Point2) cell.value();
            if (_lb) {
                break;
            }
        }

        graph.setEdgePoints(e, pointList);
    }

    /**
     * Moves only the inner points of the route; source and target points are left as they are.
     */
    public static void shiftBends(LayoutGraph graph, Edge edge, double dx, double dy) {
        boolean _lb = LayoutGraph.debugFlag;

        LayoutPath path = graph.getEdgeLayout(edge);
        for (int i = path.pointCount() - 1; i >= 0; i--) {
            Point2 p = path.getPoint(i);
            path.setPoint(i, p.x + dx, p.y + dy);
            if (_lb) {
                break;
            }
        }
    }

    /**
     * Applies the same shift as shiftBends to the edges the cursor yields and advances the cursor
     * to its end, so the caller must rewind it to reuse it.
     */
    public static void shiftEdgesBends(LayoutGraph graph, EdgeCursor edgeCursor, double dx, double dy) {
        boolean _lb = LayoutGraph.debugFlag;

        while (edgeCursor.ok()) {
            LayoutPath path = graph.getEdgeLayout(edgeCursor.edge());
            for (int i = path.pointCount() - 1; i >= 0; i--) {
                Point2 p = path.getPoint(i);
                path.setPoint(i, p.x + dx, p.y + dy);
                if (_lb) {
                    break;
                }
            }
            edgeCursor.next();
            if (_lb) {
                return;
            }
        }
    }

    /**
     * Moves the node by changing the location of the bounds object returned by getNodeLayout; the
     * size is unchanged.
     */
    public static void moveNode(LayoutGraph graph, Node node, double dx, double dy) {
        MutableBounds nodeBounds = graph.getNodeLayout(node);
        nodeBounds.setLocation(nodeBounds.getX() + dx, nodeBounds.getY() + dy);
    }

    /**
     * Consumes the cursor while moving its nodes by (dx, dy).
     */
    public static void moveNodes(LayoutGraph g, NodeCursor nodes, double dx, double dy) {
        boolean _lb = LayoutGraph.debugFlag;

        while (nodes.ok()) {
            MutableBounds nb = g.getNodeLayout(nodes.node());
            nb.setLocation(nb.getX() + dx, nb.getY() + dy);
            nodes.next();
            if (_lb) {
                break;
            }
        }
    }

    /**
     * Shifts the bends of the edges from the cursor and moves their end nodes by the same amount.
     */
    public static void moveNodesOfEdges(LayoutGraph g, EdgeCursor edges, double dx, double dy) {
        boolean _lb = LayoutGraph.debugFlag;

        // A set ensures a node shared by several edges is moved once, not once per edge.
        Set nodes = new HashSet();

        while (edges.ok()) {
            Edge e = edges.edge();
            nodes.add(e.source());
            if (_lb) {
                break;
            }
            nodes.add(e.target());

            shiftBends(g, e, dx, dy);
            edges.next();
            if (_lb) {
                break;
            }
        }

        for (Node n : (Set<Node>) nodes) {
            moveNode(g, n, dx, dy);
            if (_lb)
                break;
        }
    }

    /**
     * Moves the nodes from the cursor and then shifts bends only of edges whose source and target
     * were both moved; edges with one moved end keep their bends.
     */
    public static void moveInnerEdges(LayoutGraph g, NodeCursor nodes, double dx, double dy) {
        boolean _lb = LayoutGraph.debugFlag;

        Set movedNodes = new HashSet();

        while (nodes.ok()) {
            moveNode(g, nodes.node(), dx, dy);
            movedNodes.add(nodes.node());
            nodes.next();
            if (_lb) {
                break;
            }
        }

        // The full edge list is scanned, so the cost grows with the whole graph, not only with the
        // moved nodes.
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (movedNodes.contains(e.source())) {
                if (movedNodes.contains(e.target())) {
                    shiftBends(g, e, dx, dy);
                }
            }
            if (_lb) {
                break;
            }
        }
    }

    /**
     * Union of the node and edge bounds; both helpers return a rectangle of width -1 when their
     * cursor is empty, which is how an empty side is detected here.
     */
    public static Rectangle2D boundsOfNodesAndEdges(LayoutGraph g, NodeCursor nc, EdgeCursor ec) {
        Rectangle2D nodeBounds = nodesBounds(g, nc);
        Rectangle2D edgeBounds = edgesBounds(g, ec);

        // If both cursors are empty the edge sentinel (0, 0, -1, -1) is returned.
        if (nodeBounds.getWidth() < 0.0D) {
            return edgeBounds;
        }
        if (edgeBounds.getWidth() < 0.0D) {
            return nodeBounds;
        }

        // The node rectangle is a fresh object from nodesBounds, so it can be grown and returned
        // directly.
        nodeBounds.add(edgeBounds);

        return nodeBounds;
    }

    /**
     * Returns a new Rectangle2D built from the node's values, so changing it does not move the
     * node.
     */
    public static Rectangle2D nodeBounds(LayoutGraph g, Node n) {
        MutableBounds b = g.getNodeLayout(n);
        return new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }

    /**
     * Bounding box of the nodes from the cursor, which it leaves exhausted; an empty cursor yields
     * the sentinel (0, 0, -1, -1).
     */
    public static Rectangle2D nodesBounds(LayoutGraph g, NodeCursor nodes) {
        boolean _lb = LayoutGraph.debugFlag;

        if (!nodes.ok()) {
            return new Rectangle2D.Double(0.0D, 0.0D, -1.0D, -1.0D);
        }
        // Starting with extreme values lets the first node set all four borders through min and
        // max.
        double left = 1.7976931348623157E+308D;
        double top = 1.7976931348623157E+308D;
        double right = -1.7976931348623157E+308D;
        double bottom = -1.7976931348623157E+308D;
        while (nodes.ok()) {
            MutableBounds nodeBounds = g.getNodeLayout(nodes.node());
            left = Math.min(left, nodeBounds.getX());
            top = Math.min(top, nodeBounds.getY());
            right = Math.max(right, nodeBounds.getX() + nodeBounds.getWidth());
            bottom = Math.max(bottom, nodeBounds.getY() + nodeBounds.getHeight());
            nodes.next();
            if (_lb) {
                break;
            }
        }
        return new Rectangle2D.Double(left, top, right - left, bottom - top);
    }

    /**
     * Box spanning the source point, the target point and the points of getLabelLayout(e).
     */
    public static Rectangle2D edgeBounds(LayoutGraph g, Edge e) {
        boolean _lb = LayoutGraph.debugFlag;

        Point2 p = g.getSourcePoint(e);
        double left = p.x;
        double right = p.x;
        double top = p.y;
        double bottom = p.y;

        p = g.getTargetPoint(e);
        left = Math.min(left, p.x);
        right = Math.max(right, p.x);
        top = Math.min(top, p.y);
        bottom = Math.max(bottom, p.y);

        LayoutPath path = g.getLabelLayout(e);
        int index = path.pointCount() - 1;
        while (index >= 0) {
            p = path.getPoint(index);
            left = Math.min(left, p.x);
            right = Math.max(right, p.x);
            top = Math.min(top, p.y);
            bottom = Math.max(bottom, p.y);
            index--;
            if (_lb) {
                break;
            }
        }

        return new Rectangle2D.Double(left, top, right - left, bottom - top);
    }

    /**
     * Box spanning source, target and inner points of the edges from the cursor, which it leaves
     * exhausted; an empty cursor yields the sentinel (0, 0, -1, -1).
     */
    public static Rectangle2D edgesBounds(LayoutGraph g, EdgeCursor edges) {
        boolean _lb = LayoutGraph.debugFlag;

        if (!edges.ok()) {
            return new Rectangle2D.Double(0.0D, 0.0D, -1.0D, -1.0D);
        }

        // The first edge's source point seeds the four borders so min and max start from a real
        // coordinate.
        Point2 p = g.getSourcePoint(edges.edge());
        double left = p.x;
        double right = p.x;
        double top = p.y;
        double bottom = p.y;

        for (; edges.ok(); edges.next()) {
            Edge e = edges.edge();
            LayoutPath path = g.getLabelLayout(e);
            int index = path.pointCount() - 1;
            while (true) {
                if (index < 0) {
                    break;
                }
                p = path.getPoint(index);
                left = Math.min(left, p.x);
                right = Math.max(right, p.x);
                top = Math.min(top, p.y);
                bottom = Math.max(bottom, p.y);
                index--;
                if (_lb) {
                    break;
                }
            }

            p = g.getSourcePoint(e);
            left = Math.min(left, p.x);
            right = Math.max(right, p.x);
            top = Math.min(top, p.y);
            bottom = Math.max(bottom, p.y);

            p = g.getTargetPoint(e);
            left = Math.min(left, p.x);
            right = Math.max(right, p.x);
            top = Math.min(top, p.y);
            bottom = Math.max(bottom, p.y);
            if (_lb) {
                break;
            }
        }

        return new Rectangle2D.Double(left, top, right - left, bottom - top);
    }

    /**
     * Shortcut that turns node labels and edge labels on or off together with one flag.
     */
    public static Rectangle2D graphBounds(LayoutGraph g, NodeCursor nodes, EdgeCursor edges, boolean portStylesActive) {
        return graphBoundsWithLabels(g, nodes, edges, portStylesActive, portStylesActive);
    }

    /**
     * Starts from the node and edge bounds and grows them by the placed label boxes of nodes and
     * edges when the matching flag is set.
     */
    public static Rectangle2D graphBoundsWithLabels(LayoutGraph g, NodeCursor nodes, EdgeCursor edges, boolean labelStylesActive, boolean portStylesActive) {
        boolean _lb = LayoutGraph.debugFlag;

        Rectangle2D graphBounds = boundsOfNodesAndEdges(g, nodes, edges);

        if (labelStylesActive) {
            // boundsOfNodesAndEdges has run the cursor to its end, so it is rewound before the
            // label pass.
            nodes.toFirst();
            while (nodes.ok()) {
                PortSource[] labels = g.getNodeLabels(nodes.node());
                MutableBounds b = g.getNodeLayout(nodes.node());
                if (_lb) {
                    return graphBounds;
                }

                if ((labels != null) && (labels.length > 0)) {
                    for (int i = 0; i < labels.length; i++) {
                        // The label box comes from the label's model, placing a box of the label's
                        // size against the node bounds with the label's model parameter; both
                        // corners are added so the whole box is covered.
                        Rectangle2 labelBounds = labels[i].getLabelModel().getLabelPlacement(labels[i].getBox().getSize(), b, labels[i].getModelParameter()).getBoundingBox();
                        graphBounds.add(labelBounds.x, labelBounds.y);
                        graphBounds.add(labelBounds.x + labelBounds.width, labelBounds.y + labelBounds.height);
                        if (_lb) {
                            break;
                        }
                    }
                }
                nodes.next();
                if (_lb) {
                    break;
                }
            }
        }

        if (portStylesActive) {
            edges.toFirst();
            while (edges.ok()) {
                // Edge label placement also needs the route and both end node boxes, so they are
                // fetched per edge before the loop over its labels.
                PortLayoutSpec[] labels = g.getEdgeLabels(edges.edge());
                LayoutPath routePoints = g.getEdgeLayout(edges.edge());
                MutableBounds b1 = g.getNodeLayout(edges.edge().source());
                MutableBounds b2 = g.getNodeLayout(edges.edge().target());

                if ((labels != null) && (labels.length > 0)) {
                    for (int i = 0; i < labels.length; i++) {
                        Rectangle2 labelBounds = labels[i].getLabelModel().getLabelPlacement(labels[i].getBox().getSize(), routePoints, b1, b2, labels[i].getModelParameter()).getBoundingBox();
                        graphBounds.add(labelBounds.x, labelBounds.y);
                        graphBounds.add(labelBounds.x + labelBounds.width, labelBounds.y + labelBounds.height);

                        if (_lb) {
                            break;
                        }
                    }
                }

                edges.next();
                if (_lb) {
                    return graphBounds;
                }
            }

        }

        return graphBounds;
    }

    /**
     * Extends the label-aware bounds by node halos when nodePortsActive is set and the graph
     * carries halo data.
     */
    public static Rectangle2D graphBoundsWithPorts(LayoutGraph g, NodeCursor nodes, EdgeCursor edges, boolean labelStylesActive, boolean portStylesActive,
                                                   boolean nodePortsActive) {
        boolean _lb = LayoutGraph.debugFlag;

        Rectangle2D graphBounds = graphBoundsWithLabels(g, nodes, edges, labelStylesActive, portStylesActive);

        if ((nodePortsActive) &&
                (NodeHalo.hasHalo(g))) {
            nodes.toFirst();
            while (nodes.ok()) {
                Node n = nodes.node();
                NodeHalo paddings = NodeHalo.getHalo(g, n);
                // Nodes whose halo equals NodeHalo.NONE add nothing; for the others the node box
                // widened by the left, top, right and bottom paddings is added.
                if (!NodeHalo.NONE.equals(paddings)) {
                    MutableBounds nb = g.getNodeLayout(n);
                    graphBounds.add(nb.getX() - paddings.left, nb.getY() - paddings.top);
                    graphBounds.add(nb.getX() + nb.getWidth() + paddings.right, nb.getY() + nb.getHeight() + paddings.bottom);
                }
                nodes.next();
                if (_lb) {
                    break;
                }
            }

        }

        return graphBounds;
    }

    /**
     * Top-left corner of the bounding box that the model gives for a label of the given size at
     * the given node bounds and parameter.
     */
    public static Point2 computeLabelPoint(LabelModel model, NodeSize nodeSize, MutableBounds nodeBounds, Object labelParameter) {
        return model.getLabelPlacement(nodeSize, nodeBounds, labelParameter).getBoundingBox().getLocation();
    }

    /**
     * Edge counterpart of computeLabelPoint; placement depends on the route and both end node
     * boxes.
     */
    public static Point2 computeEdgeLabelPoint(LabelModelProvider model, NodeSize labelSize, LayoutPath edgePath, MutableBounds from, MutableBounds to,
                                               Object labelParameter) {
        return model.getLabelPlacement(labelSize, edgePath, from, to, labelParameter).getBoundingBox().getLocation();
    }

    /**
     * Resets only the source and target port offsets of the edges to zero; bends and node
     * positions are kept.
     */
    public static void clearLayout(LayoutGraph g) {
        boolean _lb = LayoutGraph.debugFlag;

        Point2 clearPosition = Point2.ZERO;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            g.setPortOffset(e, clearPosition);
            g.setTargetPortOffset(e, clearPosition);
            if (_lb) {
                break;
            }
        }
    }

    /**
     * Clips the route at the exact node borders by calling createPathWithMargin with a zero
     * margin.
     */
    public static PointPath createOrthogonalPath(LayoutPath path, MutableBounds from, MutableBounds to) {
        return createPathWithMargin(path, from, to, 0.0D);
    }

    /**
     * Clipped route of an edge, from the points of getLabelLayout(e) and the bounds of its end
     * nodes.
     */
    public static PointPath clippedPath(LayoutGraph g, Edge e) {
        return createOrthogonalPath(g.getLabelLayout(e), g.getNodeLayout(e.source()), g.getNodeLayout(e.target()));
    }

    /**
     * Builds the full point list of the route and cuts it where it leaves the source box and
     * enters the target box, both boxes widened by margin on every side.
     */
    public static PointPath createPathWithMargin(LayoutPath path, MutableBounds from, MutableBounds to, double margin) {
        boolean _lb = LayoutGraph.debugFlag;

        // Widening by margin on each side keeps the box center in place: x - m + (w + 2m) / 2
        // equals x + w / 2.
        Point2 fromPos = new Point2(from.getX() - margin, from.getY() - margin);
        NodeSize fromSize = new NodeSize(from.getWidth() + 2.0D * margin, from.getHeight() + 2.0D * margin);
        Point2 toPos = new Point2(to.getX() - margin, to.getY() - margin);
        NodeSize toSize = new NodeSize(to.getWidth() + 2.0D * margin, to.getHeight() + 2.0D * margin);

        List points = new ArrayList(path.pointCount() + 2);

        // Source and target points are read as offsets from the node centers; e.g. a node at (0,0)
        // of size 10x10 with offset (0,0) starts the route at (5,5).
        Point2 start = new Point2(path.getSourcePoint().getX() + fromPos.getX() + fromSize.getWidth() / 2.0D, path.getSourcePoint().getY() + fromPos.getY() + fromSize.getHeight() / 2.0D);

        points.add(start);

        for (int i = 0; i < path.pointCount(); i++) {
            points.add(path.getPoint(i));
            if (_lb) {
                break;
            }
        }

        Point2 end = new Point2(path.getTargetPoint().getX() + toPos.getX() + toSize.getWidth() / 2.0D, path.getTargetPoint().getY() + toPos.getY() + toSize.getHeight() / 2.0D);

        points.add(end);

        start = (Point2) points.get(0);
        end = (Point2) points.get(points.size() - 1);

        List resultPoints = new ArrayList();

        // skip the points that lie inside the source node
        int p1 = 0;
        // If every point lies inside the source box no part of the route is outside it, and an
        // empty path is returned.
        while (isPointInside(fromPos, fromSize, (Point2) points.get(p1))) {
            p1++;
            if (p1 == points.size()) {
                return new PointPath();
            }
        }

        // The route left the source box between points p1 - 1 and p1, so the crossing with its
        // border becomes the new first point.
        if (p1 > 0) {
            resultPoints.add(intersectSegmentRect(fromPos, fromSize, (Point2) points.get(p1 - 1), (Point2) points.get(p1)));
        }

        // skip the points that lie inside the target node
        int p2 = points.size() - 1;
        // p2 never drops below p1, so points already kept for the source side are not revisited.
        while ((p2 >= p1) && (isPointInside(toPos, toSize, (Point2) points.get(p2)))) {
            p2--;
        }

        for (int i = p1; i <= p2; i++) {
            resultPoints.add(points.get(i));
            if (_lb) {
                break;
            }
        }

        // If the end point lies outside the target box no clipping is needed at the target end.
        if (p2 == points.size() - 1) {
            return new PointPath(resultPoints);
        }

        // The crossing is taken on the segment from the first point inside the target box back to
        // the last kept point; e.g. boxes at x 0..10 and 20..30, centers at y 5, give the route
        // (10,5), (20,5).
        if (!resultPoints.isEmpty()) {
            resultPoints.add(intersectSegmentRect(toPos, toSize, (Point2) points.get(p2 + 1), (Point2) resultPoints.get(resultPoints.size() - 1)));
            if (_lb) {
                resultPoints = points;
            }
        } else {
            // Nothing was kept when the first point is already outside the source box and every
            // point lies in the target box; then the unclipped list is returned.
            resultPoints = points;
        }

        PointPath result = new PointPath(resultPoints);
        if (Config.traceFlag) {
            LayoutGraph.debugFlag = !_lb;
        }
        return result;
    }

    /**
     * Tests whether the edge's route leaves both end node boxes, using no margin.
     */
    public static boolean hasPathOutsideNodes(LayoutGraph g, Edge e) {
        return isPathClearOfNodes(g.getLabelLayout(e), g.getNodeLayout(e.source()), g.getNodeLayout(e.target()), 0.0D);
    }

    /**
     * Point-only test: true when at least one route point lies outside the source box and at least
     * one lies outside the target box; segments crossing a box between points are not checked.
     */
    public static boolean isPathClearOfNodes(LayoutPath path, MutableBounds from, MutableBounds to, double margin) {
        boolean _lb = LayoutGraph.debugFlag;

        Point2 fromPos = new Point2(from.getX() - margin, from.getY() - margin);
        NodeSize fromSize = new NodeSize(from.getWidth() + 2.0D * margin, from.getHeight() + 2.0D * margin);
        Point2 toPos = new Point2(to.getX() - margin, to.getY() - margin);
        NodeSize toSize = new NodeSize(to.getWidth() + 2.0D * margin, to.getHeight() + 2.0D * margin);

        List points = new ArrayList(path.pointCount() + 2);

        Point2 start = new Point2(path.getSourcePoint().getX() + fromPos.getX() + fromSize.getWidth() / 2.0D, path.getSourcePoint().getY() + fromPos.getY() + fromSize.getHeight() / 2.0D);

        points.add(start);

        for (int i = 0; i < path.pointCount(); i++) {
            points.add(path.getPoint(i));
            if (_lb) {
                Config.traceFlag = !Config.traceFlag;
                break;
            }
        }

        Point2 end = new Point2(path.getTargetPoint().getX() + toPos.getX() + toSize.getWidth() / 2.0D, path.getTargetPoint().getY() + toPos.getY() + toSize.getHeight() / 2.0D);

        points.add(end);

        start = (Point2) points.get(0);
        end = (Point2) points.get(points.size() - 1);

        // If the route does not start inside the source box, its center is prepended so the list
        // begins inside it; the target center is appended in the same way.
        if (!isPointInside(fromPos, fromSize, start)) {
            points.add(0, new Point2(fromPos.getX() + fromSize.getWidth() / 2.0D, fromPos.getY() + fromSize.getHeight() / 2.0D));
        }
        if (!isPointInside(toPos, toSize, end)) {
            points.add(new Point2(toPos.getX() + toSize.getWidth() / 2.0D, toPos.getY() + toSize.getHeight() / 2.0D));
        }

        boolean containsOutsideFrom = false;
        boolean containsOutsideTo = false;
        for (int i = 0; i < points.size(); i++) {
            Point2 p = (Point2) points.get(i);
            if (!isPointInside(fromPos, fromSize, p)) {
                containsOutsideFrom = true;
            }
            if (!isPointInside(toPos, toSize, p)) {
                containsOutsideTo = true;
            }
            if (_lb) {
                break;
            }
        }

        // The two conditions may be met by different points.
        return (containsOutsideTo) && (containsOutsideFrom);
    }

    /**
     * Applies clipEdge to the edges of the graph, replacing their end points and bends with the
     * clipped route.
     */
    public static void clipAllEdges(LayoutGraph g) {
        boolean _lb = LayoutGraph.debugFlag;

        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            clipEdge(g, e);
            if (_lb) {
                break;
            }
        }
    }

    /**
     * Writes the first clipped point as source point, the last as target point and the rest as
     * bends; an empty clipped route leaves the edge unchanged.
     */
    public static void clipEdge(LayoutGraph g, Edge e) {
        PointPath path = clippedPath(g, e);
        List points = path.toList();
        if (!points.isEmpty()) {
            g.setSourcePoint(e, (Point2) points.get(0));
            g.setTargetPoint(e, (Point2) points.get(points.size() - 1));
            points.remove(points.size() - 1);
            points.remove(0);
            g.setEdgeBends(e, new PointPath(points));
        }
    }

    /**
     * One "X: … Y: …" line per point of getLabelList(e), each ending in a newline.
     */
    public static String describeBends(LayoutGraph g, Edge e) {
        boolean _lb = LayoutGraph.debugFlag;

        StringBuffer b = new StringBuffer();
        NodeIterator ni = g.getLabelList(e).cursor();
        while (ni.ok()) {
            Point2 p = (Point2) ni.current();
            b.append(new StringBuffer().append("X: ").append(p.getX()).append(" Y: ").append(p.getY()).append("\n").toString());
            ni.next();
            if (_lb) {
                break;
            }
        }
        return b.toString();
    }

    /**
     * Rounds the node's size and location to whole numbers with round, which sends .5 upward.
     */
    public static void reverseNodeBends(LayoutGraph graph, Node n) {
        graph.setSizeFrom(n, roundSize(graph.getSize(n)));
        graph.setLocation(n, roundPoint(graph.getLocation(n)));
    }

    /**
     * Replaces the bends with rounded copies and rounds both port offsets; e.g. a bend (2.5, -2.5)
     * becomes (3, -2).
     */
    public static void copyEdgeBends(LayoutGraph g, Edge e) {
        boolean _lb = LayoutGraph.debugFlag;

        List points = g.getLabelList(e).toList();
        List convertedPoints = new ArrayList(points.size());
        for (int i = 0; i < points.size(); i++) {
            convertedPoints.add(roundPoint((Point2) points.get(i)));
            if (_lb) {
                return;
            }
        }

        g.setEdgeBends(e, new PointPath(convertedPoints));

        Point2 pos = g.getSourcePortOffset(e);
        g.setPortOffset(e, roundPoint(pos));
        pos = g.getTargetPortOffset(e);
        g.setTargetPortOffset(e, roundPoint(pos));
    }

    /**
     * Rounds edges first, then node sizes and locations.
     */
    public static void copyAllEdgeBends(LayoutGraph graph) {
        boolean _lb = LayoutGraph.debugFlag;

        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            copyEdgeBends(graph, ec.edge());
            ec.next();
            if (_lb) {
                break;
            }
        }
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            reverseNodeBends(graph, nc.node());
            nc.next();
            if (_lb) {
                break;
            }
        }
    }

    /**
     * Routes helpatch parallel to anchor at the given offset, with no extra bends near the ends.
     */
    public static void routeEdgeParallel(LayoutGraph graph, Edge anchor, Edge helpatch, double offset) {
        routeEdgeWithOffsets(graph, anchor, helpatch, offset, false, 0.0D, 0.0D);
    }

    /**
     * Builds a route for helpsource that runs along helpatch's route shifted sideways by offset,
     * bending where the shifted segments meet.
     */
    public static void routeEdgeWithOffsets(LayoutGraph graph, Edge helpatch, Edge helpsource, double offset, boolean offsetToEndPoint, double relativeA, double relativeB) {
        boolean _lb = LayoutGraph.debugFlag;

        // collect the route points without duplicates and merge collinear runs
        Point2[] points = new Point2[graph.getEdgePath(helpatch).size()];
        int count = 0;
        NodeIterator ni = graph.getEdgePath(helpatch).cursor();
        while (ni.ok()) {
            Point2 p = (Point2) ni.current();
            // Repeated points are skipped; a point collinear with the last two kept replaces the
            // last one, so (0,0), (5,0), (10,0), (10,5) becomes (0,0), (10,0), (10,5).
            if ((count <= 0) || (!p.equals(points[(count - 1)]))) {
                if ((count > 1) && (GeometryUtils.isCollinear(points[(count - 2)], points[(count - 1)], p))) {
                    points[(count - 1)] = new Point2(p.getX(), p.getY());
                } else {
                    points[(count++)] = new Point2(p.getX(), p.getY());
                }
            }

            ni.next();
            if (_lb) {
                break;
            }
        }

        // With fewer than two distinct points, or two closer than 0.0001, there is no direction to
        // shift along, so helpsource is only reset.
        if ((count < 2) || ((count == 2) && (Point2.distance(points[0], points[1]) < 0.0001D))) {
            resetEdge(graph, helpsource);
            return;
        }

        Config bends = new Config();

        // The shift of the first segment is its perpendicular scaled by offset; lastStartMatch is
        // the shifted second point and serves as the end of the first shifted segment.
        Offset directionOffset = new Offset(points[1], points[0]);
        Offset rotated = Offset.perpendicular(directionOffset);
        rotated.scale(offset);
        Point2 lastStartMatch = Offset.translate(points[1], rotated);
        Point2 startMatch;

        if (offsetToEndPoint) {
            Offset rotated2 = new Offset(directionOffset);
            boolean insertStartMatch = true;
            double length = rotated2.length();
            // ratio is relativeA as an absolute distance plus relativeB as a fraction of the first
            // segment; e.g. length 100, relativeA 10, relativeB 0.2 gives 0.3, so the extra bend
            // sits 30 along and offset sideways.
            double ratio = (relativeB * length + relativeA) / length;
            // For a single segment the ratio is capped at 0.5 so the start and end bends cannot
            // pass each other.
            if ((count == 2) && (ratio > 0.5D)) {
                ratio = 0.5D;
            }
            rotated2.scale(ratio);
            rotated2.add(rotated);
            // If the shifted first and second segments meet closer to the start than the extra
            // bend, that bend is dropped and the meeting point ends the first shifted segment.
            if (count > 2) {
                Offset down = Offset.perpendicular(new Offset(points[2], points[1]));
                down.scale(offset);
                Point2 nextMatch = GeometryUtils.lineIntersection(Offset.translate(points[1], rotated), Offset.translate(points[0], rotated), Offset.translate(points[2], down), Offset.translate(points[1], down));

                if (nextMatch != null) {
                    Offset nextMatchOffset = new Offset(nextMatch, points[0]);
                    if (rotated2.length() > nextMatchOffset.length()) {
                        insertStartMatch = false;
                        lastStartMatch = nextMatch;
                    }
                }
            }
            if (insertStartMatch) {
                bends.add(Offset.translate(points[0], rotated2));
            }
            // With end offsets the edge keeps the original first point as its start port position,
            // and the extra bend provides the sideways step.
            startMatch = points[0];
            if (_lb) {
                startMatch = Offset.translate(points[0], rotated);
            }
        } else {
            startMatch = Offset.translate(points[0], rotated);
        }

        Point2 segmentStart = Offset.translate(points[0], rotated);
        Point2 segmentEnd = lastStartMatch;
        // Inner bends are the intersections of consecutive shifted segments; parallel neighbours
        // give no intersection and add no bend.
        for (int i = 1; i < count - 1; i++) {
            Offset nextDirection = Offset.perpendicular(new Offset(points[(i + 1)], points[i]));
            nextDirection.scale(offset);

            Point2 start1 = Offset.translate(points[i], nextDirection);
            Point2 end1 = Offset.translate(points[(i + 1)], nextDirection);

            Point2 nextMatch = GeometryUtils.lineIntersection(segmentStart, segmentEnd, start1, end1);
            if (nextMatch != null) {
                bends.add(nextMatch);
            }
            segmentStart = start1;
            segmentEnd = end1;
            if (_lb) {
                break;
            }
        }

        // The end is handled like the start, using the last segment and measuring backwards from
        // the last point.
        Offset directionOffset2 = new Offset(points[(count - 1)], points[(count - 2)]);
        Offset rotated3 = Offset.perpendicular(directionOffset2);
        rotated3.scale(offset);

        Point2 endMatch;
        if (offsetToEndPoint) {
            Offset rotated4 = new Offset(directionOffset2);
            boolean insertEndMatch = true;
            double length2 = rotated4.length();
            double ratio2 = (relativeB * length2 + relativeA) / length2;
            // For a single segment the capped end bend would coincide with the start bend at the
            // midpoint, so it is not added.
            if ((count == 2) && (ratio2 > 0.5D)) {
                ratio2 = 0.5D;
                insertEndMatch = false;
            }
            // The negative scale measures the distance back from the last point toward the
            // previous one.
            rotated4.scale(-ratio2);
            rotated4.add(rotated3);
            // Unlike the start, a nearer corner here only suppresses the end bend and does not
            // replace another point.
            if (count > 2) {
                Offset up = Offset.perpendicular(new Offset(points[(count - 2)], points[(count - 3)]));
                up.scale(offset);
                Point2 prevMatch = GeometryUtils.lineIntersection(Offset.translate(points[(count - 2)], up), Offset.translate(points[(count - 3)], up), Offset.translate(points[(count - 1)], rotated3), Offset.translate(points[(count - 2)], rotated3));

                if (prevMatch != null) {
                    Offset up1 = new Offset(prevMatch, points[(count - 1)]);
                    if (rotated4.length() > up1.length())
                        insertEndMatch = false;
                }
            }
            if (insertEndMatch) {
                bends.add(Offset.translate(points[(count - 1)], rotated4));
            }
            endMatch = points[(count - 1)];
            if (_lb) {
                endMatch = Offset.translate(points[(count - 1)], rotated3);
            }
        } else {
            endMatch = Offset.translate(points[(count - 1)], rotated3);
        }
        // If both edges leave the same source node the bends and ports are used in order;
        // otherwise they are reversed and swapped so helpsource gets the route in its own
        // direction.
        if (helpatch.source().equals(helpsource.source())) {
            graph.setBendsFromList(helpsource, bends);

            graph.setPortOffsets(helpsource, startMatch, endMatch);
            if (!_lb)
                return;
        }
        bends.reverse();
        graph.setBendsFromList(helpsource, bends);

        graph.setPortOffsets(helpsource, endMatch, startMatch);
    }

    public static void routeEdgeBundle(LayoutGraph g, Edge anchor, EdgeList helpsources, double offset) {
        routeEdgeBundleWithOffsets(g, anchor, helpsources, offset, false, false, 0.0D, 0.0D);
    }

    /**
     * Routes each edge of helpsources beside anchor at offsets that alternate between sides and
     * grow by offset every second edge.
     */
    public static void routeEdgeBundleWithOffsets(LayoutGraph graph, Edge anchor, EdgeList helpsources, double offset, boolean centerOdd, boolean offsetToEndPoint,
                                                  double relativeA, double relativeB) {
        boolean _lb = LayoutGraph.debugFlag;

        double currentOffset = offset;

        double zeroLineOffset = 0.0D;
        // With centerOdd and an odd count every offset is shifted by -offset/2, e.g. 5, -15, 15,
        // -25, 25 for five edges.
        if ((centerOdd) && (helpsources.size() % 2 == 1)) {
            zeroLineOffset -= offset * 0.5D;
        }

        // offsets alternate between both sides: +o, -o, +2o, -2o, ...
        for (EdgeCursor ec = helpsources.edges(); ec.ok(); ec.next()) {
            Edge currentEdge = ec.edge();

            routeEdgeWithOffsets(graph, anchor, currentEdge, currentOffset + zeroLineOffset, offsetToEndPoint, relativeA, relativeB);

            // Trace with offset 10: 10, then -10, then 20, then -20, then 30, so edges fill both
            // sides evenly.
            if (currentOffset < 0.0D) {
                currentOffset -= offset;
            }
            currentOffset = -currentOffset;
            if (_lb)
                break;
        }

        // The anchor itself is then moved to -offset/2, here -5, completing the evenly spaced set
        // -25 to 25; it runs last because the other routes are built from its original route.
        if ((centerOdd) && (helpsources.size() % 2 == 1)) {
            routeEdgeWithOffsets(graph, anchor, anchor, -offset * 0.5D, offsetToEndPoint, relativeA, relativeB);
        }
    }

    /**
     * Removes middle points of collinear triples from the list in place and returns the same list;
     * fewer than three points are returned unchanged.
     */
    static Config removeRedundantBends(Config bends) {
        boolean _lb = LayoutGraph.debugFlag;

        if (bends.size() < 3) {
            return bends;
        }
        ListCell cell = bends.firstCell();
        Point2 point1 = (Point2) cell.value();
        ListCell cell2 = cell.next();
        Point2 point2 = (Point2) cell2.value();
        ListCell cell3 = cell2.next();
        while (cell3 != null) {
            Point2 point3 = (Point2) cell3.value();
            // After a removal point1 stays put so a longer straight run collapses to its two ends;
            // otherwise point1 advances.
            if (isCollinear(point1, point2, point3)) {
                bends.removeCell(cell2);
            } else {
                point1 = point2;
            }
            cell2 = cell3;
            point2 = point3;
            cell3 = cell3.next();
            if (_lb) {
                break;
            }
        }
        return bends;
    }

    /**
     * Coordinates are rounded to two decimals before the orientation test so tiny floating errors
     * do not hide collinearity.
     */
    private static boolean isCollinear(Point2 p1, Point2 p2, Point2 p3) {
        double x1 = Math.rint(p1.x * 100.0D) / 100.0D;
        double y1 = Math.rint(p1.y * 100.0D) / 100.0D;
        double x2 = Math.rint(p2.x * 100.0D) / 100.0D;
        double y2 = Math.rint(p2.y * 100.0D) / 100.0D;
        double x3 = Math.rint(p3.x * 100.0D) / 100.0D;
        double y3 = Math.rint(p3.y * 100.0D) / 100.0D;
        return GeometryUtils.orientationValue(x1, y1, x2, y2, x3, y3) == 0;
    }

    /**
     * Gives the edge three bends that loop around the node's top-left corner, 20 units outside it,
     * with source and target both at a quarter of the size from the location.
     */
    public static void placeSelfLoop(LayoutGraph g, Edge e) {
        List bendPoints = new ArrayList();
        Point2 p = g.getLocation(e.source());
        NodeSize size = g.getSize(e.source());

        // E.g. a node at (0,0) of size 40x40 gives the end point (10,10) and bends (10,-20),
        // (-20,-20), (-20,10).
        Point2 targetPoint = new Point2(p.getX() + size.getWidth() / 4.0D, p.getY() + size.getHeight() / 4.0D);

        bendPoints.add(new Point2(p.getX() + size.getWidth() / 4.0D, p.getY() - 20.0D));
        bendPoints.add(new Point2(p.getX() - 20.0D, p.getY() - 20.0D));
        bendPoints.add(new Point2(p.getX() - 20.0D, p.getY() + size.getHeight() / 4.0D));

        g.setEdgeBends(e, new PointPath(bendPoints));
        g.setSourcePoint(e, targetPoint);
        g.setTargetPoint(e, targetPoint);
    }

    /**
     * Gives helpatch1 the route of helpsource1 run backwards: ends swapped and bends reversed.
     */
    public static void copyBendsFromEdge(LayoutGraph anchor1, Edge helpatch1, Edge helpsource1) {
        anchor1.setSourcePoint(helpatch1, anchor1.getTargetPoint(helpsource1));
        anchor1.setTargetPoint(helpatch1, anchor1.getSourcePoint(helpsource1));
        anchor1.setEdgeBends(helpatch1, anchor1.getLabelList(helpsource1).reversed());
    }

    /**
     * A header line followed by one line per node with its location.
     */
    public static String describeNodePositions(LayoutGraph g) {
        boolean _lb = LayoutGraph.debugFlag;

        StringBuffer b = new StringBuffer("Node Positions:\n");
        NodeCursor nc = g.nodes();
        while (nc.ok()) {
            b.append(new StringBuffer().append(nc.node()).append(" ").append(g.getLocation(nc.node())).append("\n").toString());
            nc.next();
            if (_lb) {
                break;
            }
        }
        return b.toString();
    }

    /**
     * Moves the nodes to (0,0), keeping their sizes, then clears bends and port offsets through
     * resetEdges.
     */
    public static void resetLayout(LayoutGraph g) {
        boolean _lb = LayoutGraph.debugFlag;

        NodeCursor nc = g.nodes();
        while (nc.ok()) {
            Node v = nc.node();
            g.setLocation(v, new Point2(0.0D, 0.0D));
            nc.next();
            if (_lb) {
                return;
            }
        }

        resetEdges(g);
    }

    /**
     * The border counts as inside, so a point on the box edge is treated as inside.
     */
    private static boolean isPointInside(Point2 origin, NodeSize nodeSize, Point2 point) {
        return (point.x >= origin.x) && (point.y >= origin.y) && (point.x <= origin.x + nodeSize.getWidth()) && (point.y <= origin.y + nodeSize.getHeight());
    }

    /**
     * Border crossing of the segment from start, expected inside the box, toward end.
     */
    private static Point2 intersectSegmentRect(Point2 origin, NodeSize nodeSize, Point2 start, Point2 end) {
        Point2D.Double p = computeIntersection(origin.x, origin.y, nodeSize.getWidth(), nodeSize.getHeight(), start.x, start.y, end.x, end.y, null);
        return new Point2(p.x, p.y);
    }

    /**
     * Returns the point where the ray from the inside point toward the outside point leaves the
     * box; if the inside point is not in the box it is returned unchanged.
     */
    private static Point2D.Double computeIntersection(double x, double y, double width, double height, double insideX, double insideY, double outsideX, double outsideY,
                                                      Point2D.Double ret) {
        if (ret == null) {
            ret = new Point2D.Double();
        }

        if ((insideX < x) || (insideY < y) || (insideX > x + width) || (insideY > y + height)) {
            ret.x = insideX;
            ret.y = insideY;
            return ret;
        }
        double xt = outsideX - insideX;
        double yt = outsideY - insideY;
        // Vertical and horizontal rays are handled apart because the slope m would divide by zero
        // or be infinite.
        if (xt == 0.0D) {
            if (yt < 0.0D) {
                ret.x = insideX;
                ret.y = y;
            } else {
                ret.x = insideX;
                ret.y = (y + height);
            }
            return ret;
        }
        if (yt == 0.0D) {
            if (xt < 0.0D) {
                ret.x = x;
                ret.y = insideY;
            } else {
                ret.x = (x + width);
                ret.y = insideY;
            }
            return ret;
        }
        // For a ray going right, y1 is the height where the line meets the right side; below the
        // top, above the bottom, or between decides which side is hit.
        double m = yt / xt;
        if (xt > 0.0D) {
            // E.g. box (0,0,10,10), inside (5,5), outside (20,8): m = 0.2, y1 = 6, which lies
            // within 0..10, so the crossing is (10,6).
            double y1 = insideY + m * (x + width - insideX);
            if (y1 < y) {
                ret.x = (insideX + (y - insideY) / m);
                ret.y = y;
            } else if (y1 <= y + height) {
                ret.x = (x + width);
                ret.y = y1;
            } else {
                ret.x = (insideX + (y + height - insideY) / m);
                ret.y = (y + height);
            }
        } else {
            double y1 = insideY + m * (x - insideX);
            if (y1 < y) {
                ret.x = (insideX + (y - insideY) / m);
                ret.y = y;
            } else if (y1 <= y + height) {
                ret.x = x;
                ret.y = y1;
            } else {
                ret.x = (insideX + (y + height - insideY) / m);
                ret.y = (y + height);
            }
        }
        return ret;
    }

    private static Point2 roundPoint(Point2 p) {
        return new Point2(round(p.getX()), round(p.getY()));
    }

    private static NodeSize roundSize(NodeSize size) {
        return new NodeSize(round(size.getWidth()), round(size.getHeight()));
    }

    /**
     * Rounds half up toward positive infinity: 2.5 gives 3, -2.5 gives -2.
     */
    private static double round(double d) {
        return Math.floor(d + 0.5D);
    }

    /**
     * Row arrangement with allocMethod 1, which keeps rows left-aligned; returns the number of
     * rows.
     */
    public static int arrangeInGrid(Rectangle2D[] rects, Rectangle2D outBounds, double ratio) {
        return arrangeByRows(rects, outBounds, ratio, 1);
    }

    /**
     * Places the rectangles in a grid of equal cells sized by the largest width and height, writes
     * rows and columns into gridSize[0] and gridSize[1], and sets outBounds to the used extent.
     */
    static void arrangeInGridInto(Rectangle2D[] rects, Rectangle2D outBounds, double ratio, int[] gridSize) {
        boolean _lb = LayoutGraph.debugFlag;

        // Null or empty input gives a zero grid and a zero outBounds.
        if ((rects == null) || (rects.length < 1)) {
            if (outBounds != null) {
                outBounds.setFrame(0.0D, 0.0D, 0.0D, 0.0D);
            }
            gridSize[1] = 0;
            gridSize[0] = 0;
            return;
        }

        double maxWidth = 0.0D;
        double maxHeight = 0.0D;
        for (int i = 0; i < rects.length; i++) {
            Rectangle2D rect = rects[i];
            maxWidth = Math.max(maxWidth, rect.getWidth());
            maxHeight = Math.max(maxHeight, rect.getHeight());
            if (_lb) {
                break;
            }
        }

        // aspectSize equals sqrt(area * ratio), the grid width that gives the requested
        // width-to-height ratio.
        double area = maxWidth * maxHeight * rects.length;
        double aspectSize = area / Math.sqrt(area / ratio);
        // Both the floor and the ceiling of the column count are tried; the floor is kept at least
        // 1.
        int gridCols = Math.max(1, (int) Math.floor(aspectSize / maxWidth));
        int gridCols2 = (int) Math.ceil(aspectSize / maxWidth);
        int gridRows = (int) Math.ceil((double) rects.length / gridCols);
        int gridRows2 = (int) Math.ceil((double) rects.length / gridCols2);

        int nGridCols;
        int nGridRows;
        // The candidate with fewer cells wins, ties going to the ceiling; e.g. ten 20x10
        // rectangles at ratio 1 give aspectSize about 44.7, 2 columns by 5 rows (10 cells) against
        // 3 by 4 (12), so 2 by 5.
        if (gridCols * gridRows < gridCols2 * gridRows2) {
            nGridCols = gridCols;
            nGridRows = gridRows;
            if (_lb) {
                nGridCols = gridCols2;
                nGridRows = gridRows2;
            }
        } else {
            nGridCols = gridCols2;
            nGridRows = gridRows2;
        }

        double totalWidth = 0.0D;
        double totalHeight = 0.0D;

        int curRow = 0;
        int curCol = 0;
        // Wide cells fill row by row, tall or square cells column by column; each rectangle keeps
        // its size at its cell's top-left corner.
        if (maxWidth > maxHeight) {
            for (int i = 0; i < rects.length; i++) {
                rects[i].setFrame(curCol * maxWidth, curRow * maxHeight, rects[i].getWidth(), rects[i].getHeight());
                totalWidth = Math.max(totalWidth, rects[i].getMaxX());
                totalHeight = Math.max(totalHeight, rects[i].getMaxY());
                curCol++;
                if (_lb) {
                    return;
                }
                if (curCol >= nGridCols) {
                    curRow++;
                    curCol = 0;
                }
            }
        } else {
            for (int i = 0; i < rects.length; i++) {
                rects[i].setFrame(curCol * maxWidth, curRow * maxHeight, rects[i].getWidth(), rects[i].getHeight());
                totalWidth = Math.max(totalWidth, rects[i].getMaxX());
                totalHeight = Math.max(totalHeight, rects[i].getMaxY());
                curRow++;
                if (_lb) {
                    return;
                }
                if (curRow >= nGridRows) {
                    curCol++;
                    curRow = 0;
                }
            }
        }

        if (outBounds != null) {
            outBounds.setFrame(0.0D, 0.0D, totalWidth, totalHeight);
        }
        gridSize[0] = nGridRows;
        gridSize[1] = nGridCols;
    }

    /**
     * The Dimension's width holds the row count and its height the column count, as read from
     * gridSize.
     */
    public static Dimension gridDimension(Rectangle2D[] rects, Rectangle2D outBounds, double ratio) {
        int[] gridSize = new int[2];
        arrangeInGridInto(rects, outBounds, ratio, gridSize);
        return new Dimension(gridSize[0], gridSize[1]);
    }

    /**
     * Packing with spacingMethod 1, which lets stacked sub-rows extend left beneath shorter
     * earlier rectangles.
     */
    public static int arrangePacked(Rectangle2D[] rects, Rectangle2D outBounds, double ratio, double arrangeSpacing, boolean spaceAvailable, byte method) {
        return arrangePackedWithSpacing(rects, outBounds, ratio, arrangeSpacing, spaceAvailable, method, 1);
    }

    /**
     * Sorts a copy of the rectangles by height then width, both descending, packs them into shelf
     * rows by the chosen method, writes positions back and returns the row count of the kept
     * layout.
     */
    public static int arrangePackedWithSpacing(Rectangle2D[] rects, Rectangle2D outBounds, double ratio, double arrangeSpacing, boolean spaceAvailable, byte method,
                                               int spacingMethod) {
        boolean _lb = LayoutGraph.debugFlag;

        int totalNumRects = rects == null ? 0 : rects.length;
        if ((rects == null) || (totalNumRects < 1)) {
            if (outBounds != null) {
                outBounds.setFrame(0.0D, 0.0D, 0.0D, 0.0D);
            }
            return 0;
        }

        double rawArea = 0.0D;
        double maxWidth = 0.0D;
        double maxHeight = 0.0D;
        double minWidth = 1.7976931348623157E+308D;

        // Only the copy is sorted; the caller's array keeps its order while its rectangles get new
        // positions.
        Rectangle2D[] sortedRects = new Rectangle2D[totalNumRects];

        for (int i = 0; i < totalNumRects; i++) {
            Rectangle2D r = rects[i];
            sortedRects[i] = r;
            double width = r.getWidth();
            double height = r.getHeight();
            rawArea += width * height;
            maxWidth = Math.max(maxWidth, width);
            maxHeight = Math.max(maxHeight, height);
            minWidth = Math.min(minWidth, width);
            if (_lb) {
                break;
            }
        }
        Arrays.sort(sortedRects, 0, totalNumRects, new Comparator() {
            public int compare(Object o1, Object o2) {
                Rectangle2D r1 = (Rectangle2D) o1;
                Rectangle2D r2 = (Rectangle2D) o2;

                int a = ArraySorter2.compare(r2.getHeight(), r1.getHeight());
                if (a == 0) {
                    return ArraySorter2.compare(r2.getWidth(), r1.getWidth());
                }

                return a;
            }
        });

        // x and y hold the trial positions, fallbackX and fallbackY the best ones found so far
        double[] x = new double[totalNumRects];
        double[] y = new double[totalNumRects];
        double[] fallbackX = new double[totalNumRects];
        double[] fallbackY = new double[totalNumRects];
        double[] rowLayout = new double[2];

        double curY = 0.0D;
        double curWidth = 0.0D;
        double bestWidth = 0.0D;
        double bestHeight = 0.0D;
        int result = 0;

        // Method 2 reads ratio as the fixed row width.
        if (method == 2) {
            // rows of a fixed width
            int curRect = 0;
            int numRows = 0;
            while (curRect < totalNumRects) {
                curRect = packRowOrColumn(rowLayout, sortedRects, x, y, new NodeSize(ratio, 0.0D), 0.0D, curY, curRect, spacingMethod);

                // A used width of 0 means the next rectangle did not fit the row, so it is put
                // alone at x = 0 and the height grows by its own height.
                if (rowLayout[0] == 0.0D) {
                    Rectangle2D r = sortedRects[curRect];
                    x[curRect] = 0.0D;
                    y[curRect] = curY;
                    curRect++;
                    curY += r.getHeight();
                } else {
                    curWidth = Math.max(curWidth, rowLayout[0]);
                    curY += rowLayout[1];
                }

                numRows++;
                if (_lb) {
                    break;
                }
            }

            // Swapping the arrays instead of copying makes the fallback arrays hold this trial,
            // while x and y get the old buffers to overwrite.
            double[] tmp = fallbackX;
            fallbackX = x;
            x = tmp;
            tmp = fallbackY;
            fallbackY = y;
            y = tmp;

            bestWidth = curWidth;
            bestHeight = curY;
            result = numRows;
        } else if (method == 1) {
            // limited height
            boolean ensureHorizontalFit = sortedRects[0].getHeight() > arrangeSpacing;
            // Method 1 reads arrangeSpacing as the height limit; the first branch runs when extra
            // width may be used or when some rectangle is taller than the limit.
            if ((spaceAvailable) || (ensureHorizontalFit)) {
                double horizontalOverflow = maxWidth;
                int firstRegular = 0;
                double tallWidth = 0.0D;
                if (ensureHorizontalFit) {
                    // rectangles higher than the limit go side by side in the first row
                    for (int i = 0; i < totalNumRects; i++) {
                        Rectangle2D r = sortedRects[i];
                        if (r.getHeight() > arrangeSpacing) {
                            x[i] = tallWidth;
                            y[i] = 0.0D;
                            tallWidth += r.getWidth();
                            firstRegular++;
                        } else {
                            tallWidth += r.getWidth();
                            break;
                        }
                        if (_lb) {
                            break;
                        }
                    }
                    horizontalOverflow = tallWidth;
                }

                // maxRemainderWidth is the total width of the rectangles taller than the limit,
                // since tallWidth also counted the first regular one; regular packing starts to
                // its right.
                double maxRemainderWidth = (tallWidth != 0.0D) ? ((firstRegular < totalNumRects) ? tallWidth - sortedRects[firstRegular].getWidth() : tallWidth) : 0.0D;

                double recMaxRowOrColWidth = 0.0D;
                double recCurMaxWidth = 0.0D;
                int recResult = 0;
                boolean found = false;
                int attempts = 50;
                // Up to 50 attempts widen the rows until the rectangles fit within the height
                // limit.
                while (attempts-- > 0) {
                    recMaxRowOrColWidth = 0.0D;
                    recCurMaxWidth = 0.0D;
                    int recRow = firstRegular;
                    recResult = 0;
                    double recMinMaxWidth = Double.MAX_VALUE;

                    NodeSize rowOrColSize = new NodeSize(horizontalOverflow, arrangeSpacing);
                    while (recRow < totalNumRects) {
                        recRow = packRowOrColumn(rowLayout, sortedRects, x, y, rowOrColSize, maxRemainderWidth, recCurMaxWidth, recRow, spacingMethod);

                        recMinMaxWidth = Math.min(recMinMaxWidth, rowLayout[0]);
                        recMaxRowOrColWidth = Math.max(recMaxRowOrColWidth, rowLayout[0]);
                        recCurMaxWidth += rowLayout[1];

                        recResult++;
                        if (ensureHorizontalFit) {
                            break;
                        }
                    }
                    // Success needs all rectangles placed and the accumulated height in
                    // recCurMaxWidth at most the limit.
                    if ((recRow == totalNumRects) && (!(recCurMaxWidth > arrangeSpacing))) {
                        found = true;
                        break;
                    }
                    // The width grows by at least 10 percent, or to the narrowest row found if
                    // that is larger, so the next attempt changes the packing.
                    if (recMinMaxWidth < Double.MAX_VALUE) {
                        horizontalOverflow = Math.max(1.1D * horizontalOverflow, recMinMaxWidth);
                    } else {
                        horizontalOverflow *= 1.1D;
                    }
                    if (_lb) {
                        break;
                    }
                }
                if (found) {
                    double[] tmp = fallbackX;
                    fallbackX = x;
                    x = tmp;
                    tmp = fallbackY;
                    fallbackY = y;
                    y = tmp;

                    bestWidth = recMaxRowOrColWidth;
                    bestHeight = recCurMaxWidth;
                    result = recResult;
                }
            } else {
                // binary search for the narrowest width that keeps the height within the limit
                int attempts = 50;
                // Binary search between the narrowest rectangle and all rectangles side by side;
                // e.g. widths 10 to 20 with five rectangles start with 55.
                double lowWidth = minWidth;
                double highWidth = maxWidth * totalNumRects;
                while (attempts-- > 0) {
                    double rowWidth = (highWidth + lowWidth) / 2.0D;
                    double recMaxRowOrColWidth = 0.0D;
                    double recCurMaxWidth = 0.0D;
                    int recRow = 0;
                    int recResult = 0;

                    NodeSize rowOrColSize = new NodeSize(rowWidth, 0.0D);
                    while (recRow < totalNumRects) {
                        recRow = packRowOrColumn(rowLayout, sortedRects, x, y, rowOrColSize, 0.0D, recCurMaxWidth, recRow, spacingMethod);
                        // A row narrower than the next rectangle places nothing, so that rectangle
                        // is put alone to keep the search moving.
                        if (rowLayout[0] == 0.0D) {
                            Rectangle2D r = sortedRects[recRow];
                            x[recRow] = 0.0D;
                            y[recRow] = recCurMaxWidth;
                            recRow++;
                            recCurMaxWidth += r.getHeight();
                        } else {
                            recMaxRowOrColWidth = Math.max(recMaxRowOrColWidth, rowLayout[0]);
                            recCurMaxWidth += rowLayout[1];
                        }
                        recResult++;
                        if (_lb) {
                            break;
                        }
                    }

                    // A fitting width becomes the new upper bound; the search stops once that
                    // bound is within 10 percent of the tried width.
                    if (recCurMaxWidth <= arrangeSpacing) {
                        double[] tmp = fallbackX;
                        fallbackX = x;
                        x = tmp;
                        tmp = fallbackY;
                        fallbackY = y;
                        y = tmp;

                        bestHeight = recCurMaxWidth;
                        bestWidth = recMaxRowOrColWidth;
                        result = recResult;
                        if (highWidth / rowWidth < 1.1D) {
                            break;
                        }
                        highWidth = rowWidth;
                        continue;
                    }
                    lowWidth = rowWidth;
                }
            }
        } else {
            // approach the aspect ratio of the given width and height
            double targetRatio = ratio / arrangeSpacing;
            // ratio and arrangeSpacing are read as desired width and height; the first row width
            // is 0.9 * sqrt(area * targetRatio), but never below the widest rectangle, so every
            // row takes at least one.
            double bestRatio = Math.max(maxWidth, 0.9D * (targetRatio * Math.sqrt(rawArea / targetRatio)));
            double bestRatioDiff = Double.MAX_VALUE;

            int k = 50;
            boolean ensureVerticalFit = false;
            while (!ensureVerticalFit) {
                if (k-- <= 0) {
                    break;
                }
                double nodeY = 0.0D;
                double recCurMaxWidth = 0.0D;
                int recRow = 0;
                int recResult = 0;
                double recMinMaxWidth = Double.MAX_VALUE;

                NodeSize rowOrColSize = new NodeSize(bestRatio, 0.0D);
                do {
                    recRow = packRowOrColumn(rowLayout, sortedRects, x, y, rowOrColSize, 0.0D, recCurMaxWidth, recRow, spacingMethod);

                    recMinMaxWidth = Math.min(recMinMaxWidth, rowLayout[0]);
                    nodeY = Math.max(nodeY, rowLayout[0]);
                    recCurMaxWidth += rowLayout[1];

                    recResult++;
                } while (recRow < totalNumRects);

                // Ratio of the widest row to the total height; the trial is kept if its ratio to
                // the target, taken as max over min, is the best so far.
                double currentRatio = nodeY / recCurMaxWidth;
                if (currentRatio > 0.0D) {
                    // E.g. target 2 and a result of 150 by 100 give 1.5 and a quotient of 2 / 1.5,
                    // about 1.33.
                    double rescale = Math.max(currentRatio, targetRatio) / Math.min(currentRatio, targetRatio);

                    if (rescale < bestRatioDiff) {
                        double[] tmp = fallbackX;
                        fallbackX = x;
                        x = tmp;
                        tmp = fallbackY;
                        fallbackY = y;
                        y = tmp;

                        bestRatioDiff = rescale;
                        bestWidth = nodeY;
                        bestHeight = recCurMaxWidth;
                        result = recResult;
                    }
                }

                ensureVerticalFit = true;
                // While the layout is too tall for the target and has more than one row, the row
                // width grows by at least 10 percent; at most 50 passes run.
                if ((targetRatio * recCurMaxWidth > nodeY) && (recResult > 1)) {
                    ensureVerticalFit = false;
                    if (recMinMaxWidth < Double.MAX_VALUE) {
                        bestRatio = Math.max(1.1D * bestRatio, recMinMaxWidth);
                    } else {
                        bestRatio *= 1.1D;
                    }
                }
                if (_lb) {
                    break;
                }
            }
        }

        // Shrinks the row width by binary search between the widest rectangle and the best width,
        // accepting a width whenever the total height does not exceed the best height.
        if ((spaceAvailable) && (method != 1)) {
            // shrink the width as long as the height does not grow
            double maxAvailWidth = bestWidth;
            // The search stops when the interval is no wider than the narrowest rectangle or after
            // 50 steps.
            double minAvailWidth = maxWidth;
            double rowWidth = (maxAvailWidth + minAvailWidth) / 2.0D;
            for (int h = 0; h < 50; h++) {
                if ((maxAvailWidth - minAvailWidth <= minWidth) || (_lb)) {
                    break;
                }

                int recRow = 0;
                double recHeight = 0.0D;

                NodeSize rowOrColSize = new NodeSize(rowWidth, 0.0D);
                while (recRow < totalNumRects) {
                    recRow = packRowOrColumn(rowLayout, sortedRects, x, y, rowOrColSize, 0.0D, recHeight, recRow, spacingMethod);
                    recHeight += rowLayout[1];
                }

                if (recHeight > bestHeight) {
                    minAvailWidth = rowWidth;
                } else {
                    maxAvailWidth = rowWidth;
                    double[] tmp = fallbackX;
                    fallbackX = x;
                    x = tmp;
                    tmp = fallbackY;
                    fallbackY = y;
                    y = tmp;
                }
                rowWidth = (maxAvailWidth + minAvailWidth) / 2.0D;
            }
        }

        double boundsWidth = 0.0D;
        double boundsHeight = 0.0D;
        // Final positions come from the fallback arrays, which hold the last accepted trial.
        for (int i = 0; i < totalNumRects; i++) {
            Rectangle2D r = sortedRects[i];
            double xPos = fallbackX[i];
            double yPos = fallbackY[i];
            r.setFrame(xPos, yPos, r.getWidth(), r.getHeight());

            boundsWidth = Math.max(boundsWidth, xPos + r.getWidth());
            boundsHeight = Math.max(boundsHeight, yPos + r.getHeight());
            if (_lb) {
                return result;
            }
        }
        if (outBounds != null) {
            outBounds.setFrame(0.0D, 0.0D, boundsWidth, boundsHeight);
        }
        return result;
    }

    // Fills one row starting at startIdx; out receives the used width and the row height.
    // Rectangles low enough are stacked in sub-rows below each other.
    private static int packRowOrColumn(double[] out, Rectangle2D[] rects, double[] x, double[] y, NodeSize maxSize, double startX, double startY, int startIdx,
                                       int spacingMethod) {
        boolean _lb = LayoutGraph.debugFlag;

        double freeWidth = maxSize.getWidth();
        // A zero-width row places nothing and returns at once without writing out.
        if (freeWidth == 0.0D) {
            return startIdx;
        }
        int firstIdx = startIdx;
        double curMaxWidth = startX;
        double curMaxHeight = startY;
        Rectangle2D r = rects[startIdx];
        // A height of 0 in maxSize means the row is as tall as its first rectangle, the tallest,
        // since the input is sorted by height.
        double maxHeight = maxSize.getHeight() == 0.0D ? r.getHeight() : maxSize.getHeight();

        while (startIdx < rects.length) {
            r = rects[startIdx];
            // The row ends at the first rectangle that does not fit the remaining width or the row
            // height.
            if ((freeWidth - r.getWidth() < 0.0D) || (r.getHeight() > maxHeight)) {
                break;
            }

            // If this rectangle and the next fit above each other, a sub-row as tall as this one
            // is packed, and further sub-rows are stacked below while the height allows.
            if ((startIdx < rects.length - 1) && (rects[(startIdx + 1)].getHeight() + r.getHeight() <= maxHeight)) {
                double[] rc2Size = new double[2];
                int oldStartIdx = startIdx;
                startIdx = packRowOrColumn(rc2Size, rects, x, y, new NodeSize(freeWidth, r.getHeight()), curMaxWidth, curMaxHeight, startIdx,
                        spacingMethod);

                double rc2Height = rc2Size[1];
                double rc2Width = rc2Size[0];
                while (startIdx < rects.length) {
                    double nextHeight = rc2Height + rects[startIdx].getHeight();
                    if (nextHeight > maxHeight) {
                        break;
                    }
                    double offsetY = curMaxHeight + rc2Height;
                    // With spacingMethod 1 the free width is widened by earlier rectangles of this
                    // row that end above the new sub-row, letting it reach left beneath them.
                    if (spacingMethod == 1) {
                        double additionalWidthLeft = 0.0D;
                        for (int i = oldStartIdx - 1; i > firstIdx; i--) {
                            if ((x[i] < curMaxWidth) && (y[i] + rects[i].getHeight() < offsetY)) {
                                curMaxWidth = x[i];
                                additionalWidthLeft += rects[i].getWidth();
                            }
                            if (_lb) {
                                break;
                            }
                        }
                        freeWidth += additionalWidthLeft;
                    }
                    startIdx = packRowOrColumn(rc2Size, rects, x, y, new NodeSize(freeWidth, rects[startIdx].getHeight()), curMaxWidth, offsetY,
                            startIdx, spacingMethod);
                    // A sub-row that placed nothing ends the stacking.
                    if (rc2Size[0] == 0.0D)
                        break;
                    rc2Width = Math.max(rc2Width, rc2Size[0]);
                    rc2Height += rc2Size[1];
                    if (_lb) {
                        break;
                    }
                }
                // The stacked block takes up the width of its widest sub-row.
                freeWidth -= rc2Width;
                continue;
            }
            x[startIdx] = curMaxWidth;
            y[startIdx] = curMaxHeight;
            // A rectangle shorter than the row is top-aligned by default, bottom-aligned with
            // spacingMethod 2 and centered with 4; e.g. row height 30, rectangle 10, method 4
            // moves it down 10.
            if (r.getHeight() < maxHeight) {
                if (spacingMethod == 2) {
                    y[startIdx] = (y[startIdx] + maxHeight - r.getHeight());
                } else if (spacingMethod == 4) {
                    y[startIdx] = (y[startIdx] + (maxHeight - r.getHeight()) / 2.0D);
                }
            }
            startIdx++;
            freeWidth -= r.getWidth();
            curMaxWidth += r.getWidth();
            if (_lb) {
                break;
            }
        }

        double curWidth = maxSize.getWidth() - freeWidth;
        out[0] = curWidth;
        // An empty row reports height 0 so callers do not add its height.
        out[1] = (curWidth == 0.0D ? 0.0D : maxHeight);
        return startIdx;
    }

    /**
     * Places the rectangles in left-to-right rows, widening the row width until the
     * width-to-height ratio approaches ratio, then aligns the rows by allocMethod; returns the row
     * count.
     */
    public static int arrangeByRows(Rectangle2D[] rects, Rectangle2D outBounds, double ratio, int allocMethod) {
        boolean _lb = LayoutGraph.debugFlag;

        if ((rects == null) || (rects.length < 1)) {
            if (outBounds != null) {
                outBounds.setFrame(0.0D, 0.0D, 0.0D, 0.0D);
            }
            return 0;
        }

        double minWidth = rects[0].getWidth();
        double maxWidth = minWidth;
        double minHeight = rects[0].getHeight();
        double maxHeight = minHeight;
        for (int i = 1; i < rects.length; i++) {
            double width = rects[i].getWidth();
            minWidth = Math.min(minWidth, width);
            maxWidth = Math.max(maxWidth, width);
            double height = rects[i].getHeight();
            minHeight = Math.min(minHeight, height);
            maxHeight = Math.max(maxHeight, height);
            if (_lb) {
                break;
            }
        }
        // nearly equal rectangles go into a regular grid
        if ((minHeight / maxHeight > 0.95D) && (minWidth / maxWidth > 0.95D)) {
            // The grid path returns its row count directly and ignores allocMethod.
            int[] rowsCols = new int[2];
            arrangeInGridInto(rects, outBounds, ratio, rowsCols);
            return rowsCols[0];
        }

        Config sortedRects = new Config();
        double area = 0.0D;
        for (int i = 0; i < rects.length; i++) {
            Rectangle2D rect = rects[i];
            sortedRects.add(rects[i]);
            area += rect.getWidth() * rect.getHeight();
            if (_lb) {
                break;
            }
        }

        // Heights and widths are truncated to int for sorting, so rectangles differing by less
        // than one unit may keep any order between them.
        sortedRects.sort(new Comparator() {
            public int compare(Object o1, Object o2) {
                Rectangle2D r1 = (Rectangle2D) o1;
                Rectangle2D r2 = (Rectangle2D) o2;

                int a = ArraySorter2.compareInts((int) r2.getHeight(), (int) r1.getHeight());
                if (a == 0) {
                    return ArraySorter2.compareInts((int) r2.getWidth(), (int) r1.getWidth());
                }

                return a;
            }
        });

        double endX = 0.0D;
        double endY = 0.0D;

        // Start width as in the packing method: 0.9 * sqrt(area * ratio), but never below the
        // widest rectangle.
        double maxRowWidth = Math.max(maxWidth, 0.9D * (ratio * Math.sqrt(area / ratio)));

        double gridWidthDiffMim = Double.MAX_VALUE;

        Config currentGridRows = null;
        Config graphLevels = new Config();
        int failCounter = 0;
        while (true) {
            failCounter++;

            // smallestGreaterWidth records the smallest width a row would have reached with one
            // more rectangle, so the next pass grows just enough to change a row break.
            double smallestGreaterWidth = Double.MAX_VALUE;
            Config rowList = new Config();
            graphLevels.add(rowList);

            double rowsWidth = 0.0D;
            double rowsHeight = 0.0D;
            double rowWidth = 0.0D;

            for (ListCell currentCell = sortedRects.firstCell(); currentCell != null; currentCell = currentCell.next()) {
                Rectangle2D element = (Rectangle2D) currentCell.value();

                // A rectangle opens a new row only when the current row already has one, so a
                // rectangle wider than the row still gets a row.
                if ((rowWidth + element.getWidth() > maxRowWidth) && (rowList.size() > 0)) {
                    smallestGreaterWidth = Math.min(rowWidth + element.getWidth(), smallestGreaterWidth);
                    rowsWidth = Math.max(rowsWidth, rowWidth);
                    rowList = new Config();
                    rowList.add(element);
                    graphLevels.add(rowList);
                    rowWidth = element.getWidth();
                } else {
                    rowList.add(element);
                    rowWidth += element.getWidth();
                }

                // Only the first rectangle of a row adds to the height; sorting puts the tallest
                // first.
                if (rowList.size() == 1) {
                    rowsHeight += ((Rectangle2D) rowList.last()).getHeight();
                }

                rowsWidth = Math.max(rowsWidth, rowWidth);
                if (_lb) {
                    break;
                }
            }
            int rows = graphLevels.size();

            double gridRatio = rowsWidth / rowsHeight;
            if (gridRatio > 0.0D) {
                // The quotient of larger over smaller ratio is at least 1; smaller is closer to
                // the target.
                double gridWidthDiff = Math.max(gridRatio, ratio) / Math.min(gridRatio, ratio);
                if (gridWidthDiff < gridWidthDiffMim) {
                    gridWidthDiffMim = gridWidthDiff;
                    // The kept trial moves to currentGridRows and a new list is started, so later
                    // clears do not touch it.
                    currentGridRows = graphLevels;
                    graphLevels = new Config();
                }
            }

            boolean done = true;
            // Too tall for the target with more than one row means another, wider pass; the cap
            // stops after 51 passes.
            if ((ratio * rowsHeight > rowsWidth) && (rows > 1)) {
                done = false;
                graphLevels.clear();
                if (smallestGreaterWidth < Double.MAX_VALUE) {
                    maxRowWidth = Math.max(1.1D * maxRowWidth, smallestGreaterWidth);
                } else {
                    maxRowWidth *= 1.1D;
                }
            }

            if (failCounter > 50) {
                done = true;
            }
            if (done) {
                break;
            }
        }

        if (currentGridRows != null) {
            graphLevels = currentGridRows;
        }

        double rowNodePosY = 0.0D;
        for (NodeIterator rowCursor = graphLevels.cursor(); rowCursor.ok(); rowCursor.next()) {
            double rowNodePosX = 0.0D;
            Config rowList = (Config) rowCursor.current();
            for (NodeIterator cellCursor = rowList.cursor(); cellCursor.ok(); cellCursor.next()) {
                Rectangle2D r = (Rectangle2D) cellCursor.current();
                r.setFrame(rowNodePosX, rowNodePosY, r.getWidth(), r.getHeight());
                rowNodePosX += r.getWidth();
                if (_lb) {
                    break;
                }
            }
            endX = Math.max(endX, rowNodePosX);
            // Rows stack by their tallest rectangle so rectangles in the next row never overlap.
            rowNodePosY += maxHeightOf(rowList);
            endY = Math.max(endY, rowNodePosY);
            if (_lb) {
                break;
            }
        }

        switch (allocMethod) {
            // Case 2 right-aligns each row to the widest row.
            case 2:
                for (NodeIterator rowCursor = graphLevels.cursor(); rowCursor.ok(); rowCursor.next()) {
                    Config rowList = (Config) rowCursor.current();
                    double shift = endX - totalWidthOf(rowList);
                    for (ListCell currentCell = rowList.firstCell(); currentCell != null; currentCell = currentCell.next()) {
                        Rectangle2D r = (Rectangle2D) currentCell.value();
                        r.setFrame(r.getX() + shift, r.getY(), r.getWidth(), r.getHeight());
                    }
                }
                break;
            // Case 3 spreads leftover width as equal gaps between rectangles; e.g. widest row 100,
            // row total 70, four rectangles give gaps of 10. Single rectangles stay at the left.
            case 3:
                for (NodeIterator rowCursor = graphLevels.cursor(); rowCursor.ok(); rowCursor.next()) {
                    Config rowList = (Config) rowCursor.current();
                    if (rowList.size() > 1) {
                        double gap = (endX - totalWidthOf(rowList)) / (rowList.size() - 1);
                        double rowNodePosX = 0.0D;
                        for (ListCell currentCell = rowList.firstCell(); currentCell != null; currentCell = currentCell.next()) {
                            Rectangle2D r = (Rectangle2D) currentCell.value();
                            r.setFrame(rowNodePosX, r.getY(), r.getWidth(), r.getHeight());
                            rowNodePosX += r.getWidth() + gap;
                        }
                    }
                }
                break;
            // Case 4 centers each row under the widest row; other values keep rows left-aligned.
            case 4:
                for (NodeIterator rowCursor = graphLevels.cursor(); rowCursor.ok(); rowCursor.next()) {
                    Config rowList = (Config) rowCursor.current();
                    double shift = (endX - totalWidthOf(rowList)) / 2.0D;
                    for (ListCell currentCell = rowList.firstCell(); currentCell != null; currentCell = currentCell.next()) {
                        Rectangle2D r = (Rectangle2D) currentCell.value();
                        r.setFrame(r.getX() + shift, r.getY(), r.getWidth(), r.getHeight());
                    }
                }
                break;
            default:
                break;
        }

        if (outBounds != null) {
            outBounds.setFrame(0.0D, 0.0D, endX, endY);
        }
        return graphLevels.size();
    }

    /**
     * Height of the tallest rectangle in the list; 0 for an empty list.
     */
    private static double maxHeightOf(Config rectList) {
        boolean _lb = LayoutGraph.debugFlag;

        double maxHeight = 0.0D;
        for (ListCell cell = rectList.firstCell(); cell != null; cell = cell.next()) {
            maxHeight = Math.max(((Rectangle2D) cell.value()).getHeight(), maxHeight);
            if (_lb) {
                break;
            }
        }
        return maxHeight;
    }

    /**
     * Sum of the widths in the list; 0 for an empty list.
     */
    private static double totalWidthOf(Config rectList) {
        boolean _lb = LayoutGraph.debugFlag;

        double width = 0.0D;
        for (ListCell cell = rectList.firstCell(); cell != null; cell = cell.next()) {
            width += ((Rectangle2D) cell.value()).getWidth();
            if (_lb) {
                break;
            }
        }
        return width;
    }

    /**
     * Checks the segments of the edge's point list against the rectangle with
     * Rectangle2D.intersectsLine and stops at the first hit; a route with a single point gives
     * false.
     */
    public static boolean intersectsRoute(LayoutGraph g, Edge e, Rectangle2D rect) {
        boolean _lb = LayoutGraph.debugFlag;

        boolean result = false;

        Config path = g.getEdgePoints(e);

        // The points are taken off the list with pop, so the list returned by getEdgePoints is
        // emptied as the segments are walked.
        Point2 p1 = (Point2) path.pop();
        while (!path.isEmpty()) {
            Point2 p2 = (Point2) path.pop();

            result = rect.intersectsLine(p1.x, p1.y, p2.x, p2.y);
            if (_lb) {
                break;
            }
            if (result) {
                break;
            }

            p1 = p2;
            if (_lb) {
                break;
            }
        }

        return result;
    }

    /**
     * Copies node bounds, edge routes and label placements from src onto target for the nodes and
     * edges of target; entries src has no data for are skipped.
     */
    public static void copyLayoutFrom(LayoutGraph target, LayoutDataProvider src) {
        boolean _lb = LayoutGraph.debugFlag;

        NodeCursor nc = target.nodes();
        while (nc.ok()) {
            Node v = nc.node();

            MutableBounds srcBounds = src.getNodeLayout(v);
            if (srcBounds != null) {
                target.getNodeLayout(v);
                target.setSize(v, srcBounds.getWidth(), srcBounds.getHeight());
                target.setLocationCoords(v, srcBounds.getX(), srcBounds.getY());
            }
            PortSource[] srcLabels = src.getLabelLayouts(v);
            PortSource[] dstLabels = target.getNodeLabels(v);
            if ((srcLabels != null) && (dstLabels != null)) {
                // Labels are paired by index up to the shorter array; extra labels on either side
                // are untouched.
                for (int i = 0; (i < srcLabels.length) && (i < dstLabels.length); i++) {
                    dstLabels[i].setModelParameter(srcLabels[i].getModelParameter());
                    dstLabels[i].getBox().setFrom(srcLabels[i].getBox());
                    if (_lb) {
                        break;
                    }
                }
            }
            nc.next();
            if (_lb) {
                break;
            }
        }

        EdgeCursor ec = target.edges();
        while (ec.ok()) {
            Edge e = ec.edge();
            LayoutPath srcPath = src.getEdgeLayout(e);

            if (srcPath != null) {
                LayoutPath dstPath = target.getEdgeLayout(e);
                dstPath.setSourcePoint(srcPath.getSourcePoint());
                dstPath.setTargetPoint(srcPath.getTargetPoint());
                // When the point counts differ the route is rebuilt; otherwise points are
                // overwritten in place.
                if (dstPath.pointCount() != srcPath.pointCount()) {
                    dstPath.clearPoints();
                    for (int i = 0; i < srcPath.pointCount(); i++) {
                        Point2 p = srcPath.getPoint(i);
                        dstPath.setPosition(p.getX(), p.getY());
                        if (_lb) {
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < srcPath.pointCount(); i++) {
                        Point2 p = srcPath.getPoint(i);
                        dstPath.setPoint(i, p.getX(), p.getY());
                        if (_lb) {
                            break;
                        }
                    }
                }
            }

            PortLayoutSpec[] srcLabels = src.getBendLayouts(e);
            PortLayoutSpec[] dstLabels = target.getEdgeLabels(e);
            if ((srcLabels != null) && (dstLabels != null)) {
                for (int i = 0; (i < srcLabels.length) && (i < dstLabels.length); i++) {
                    dstLabels[i].setModelParameter(srcLabels[i].getModelParameter());
                    dstLabels[i].getBox().setFrom(srcLabels[i].getBox());
                    if (_lb) {
                        break;
                    }
                }
            }
            ec.next();
            if (_lb) {
                break;
            }
        }
    }

    /**
     * Aligns the nodes along one axis (y when vertical is true) to the border or center of
     * alignTo, or of the nodes' common extent when alignTo is null, or spreads them evenly.
     */
    public static void alignNodes(LayoutGraph g, NodeList nodeList, Node alignTo, boolean vertical, byte alignment) {
        boolean _lb = LayoutGraph.debugFlag;

        // A single node or empty list is left unchanged.
        if (nodeList.size() > 1) {
            double minLocation = 1.7976931348623157E+308D;
            double maxLocation = -1.7976931348623157E+308D;

            double totalLength = 0.0D;

            for (NodeCursor nc = nodeList.nodes(); nc.ok(); ) {
                MutableBounds nb = g.getNodeLayout(nc.node());
                if (_lb) {
                    break;
                }
                if (vertical) {
                    totalLength += nb.getHeight();
                    minLocation = Math.min(minLocation, nb.getY());
                    maxLocation = Math.max(maxLocation, nb.getY() + nb.getHeight());
                    if (_lb) {
                        totalLength += nb.getWidth();
                        minLocation = Math.min(minLocation, nb.getX());
                        maxLocation = Math.max(maxLocation, nb.getX() + nb.getWidth());
                    }
                } else {
                    totalLength += nb.getWidth();
                    minLocation = Math.min(minLocation, nb.getX());
                    maxLocation = Math.max(maxLocation, nb.getX() + nb.getWidth());
                }
                nc.next();
                if (_lb) {
                    break;
                }
            }

            // alignTo only affects the border and center modes; distribution always uses the
            // nodes' own extent.
            MutableBounds bounds = alignTo != null ? g.getNodeLayout(alignTo) : null;

            switch (alignment) {
                // Minimum mode: tops or left sides move to the reference border, keeping the other
                // coordinate.
                case -1:
                    if (vertical) {
                        double topY = bounds != null ? bounds.getY() : minLocation;

                        for (NodeCursor nc = nodeList.nodes(); nc.ok(); ) {
                            MutableBounds nb = g.getNodeLayout(nc.node());
                            nb.setLocation(nb.getX(), topY);
                            nc.next();
                        }
                        return;
                    }
                    double leftX = bounds != null ? bounds.getX() : minLocation;

                    for (NodeCursor nc = nodeList.nodes(); nc.ok(); ) {
                        MutableBounds nb = g.getNodeLayout(nc.node());
                        nb.setLocation(leftX, nb.getY());
                        nc.next();
                    }
                    return;

                // Center mode: each node is placed so its center lies on the reference center.
                case 0:
                    if (vertical) {
                        double verCenter = bounds != null ? bounds.getY() + bounds.getHeight() * 0.5D :

                                (minLocation + maxLocation) * 0.5D;

                        for (NodeCursor nc = nodeList.nodes(); nc.ok(); ) {
                            MutableBounds nb = g.getNodeLayout(nc.node());
                            nb.setLocation(nb.getX(), verCenter - nb.getHeight() * 0.5D);
                            nc.next();
                        }
                        return;
                    }
                    double horCenter = bounds != null ? bounds.getX() + bounds.getWidth() * 0.5D :

                            (minLocation + maxLocation) * 0.5D;

                    for (NodeCursor nc = nodeList.nodes(); nc.ok(); ) {
                        MutableBounds nb = g.getNodeLayout(nc.node());
                        nb.setLocation(horCenter - nb.getWidth() * 0.5D, nb.getY());
                        nc.next();
                    }
                    return;

                // Maximum mode: bottoms or right sides move to the reference border.
                case 1:
                    if (vertical) {
                        double bottomY = bounds != null ? bounds.getY() + bounds.getHeight() : maxLocation;

                        for (NodeCursor nc = nodeList.nodes(); nc.ok(); ) {
                            MutableBounds nb = g.getNodeLayout(nc.node());
                            nb.setLocation(nb.getX(), bottomY - nb.getHeight());
                            nc.next();
                        }
                        return;
                    }
                    double rightX = bounds != null ? bounds.getX() + bounds.getWidth() : maxLocation;

                    for (NodeCursor nc = nodeList.nodes(); nc.ok(); ) {
                        MutableBounds nb = g.getNodeLayout(nc.node());
                        nb.setLocation(rightX - nb.getWidth(), nb.getY());
                        nc.next();
                    }
                    return;
                case 2:
                    break;

                default:
                    return;
            }

            // Distribution sorts the node list itself by center along the axis, so the caller's
            // list order changes.
            nodeList.sort(new Comparator() {
                public int compare(Object o1, Object o2) {
                    MutableBounds nb1 = g.getNodeLayout(o1);
                    MutableBounds nb2 = g.getNodeLayout(o2);

                    if (vertical) {
                        return ArraySorter2.compare(nb1.getY() + nb1.getHeight() * 0.5D, nb2.getY() + nb2.getHeight() * 0.5D);
                    }

                    return ArraySorter2.compare(nb1.getX() + nb1.getWidth() * 0.5D, nb2.getX() + nb2.getWidth() * 0.5D);
                }
            });

            double spacing = 0.0D;
            // Free space is the extent minus the summed node lengths; with no free space the
            // spacing stays 0 and nodes are placed end to end.
            double distance = maxLocation - minLocation - totalLength;
            if (distance <= 0.0D) {
                if (_lb) {
                    spacing = distance / (nodeList.size() - 1);
                }
            } else {
                spacing = distance / (nodeList.size() - 1);
            }

            // E.g. heights 10, 20, 10 spanning 0 to 100 give spacing 30 and positions 0, 40 and
            // 90, so the last node ends at 100.
            if (vertical) {
                double y = g.getNodeLayout(nodeList.firstNode()).getY();

                for (NodeCursor nc = nodeList.nodes(); nc.ok(); ) {
                    MutableBounds nb = g.getNodeLayout(nc.node());
                    nb.setLocation(nb.getX(), y);
                    y += nb.getHeight() + spacing;
                    nc.next();
                }

            } else {
                double x = g.getNodeLayout(nodeList.firstNode()).getX();
                for (NodeCursor nc = nodeList.nodes(); nc.ok(); ) {
                    MutableBounds nb = g.getNodeLayout(nc.node());
                    nb.setLocation(x, nb.getY());
                    x += nb.getWidth() + spacing;
                    nc.next();
                }

            }
        }
    }

    /**
     * True if any of the anchor, size or up-vector values is NaN.
     */
    static boolean hasNaN(Label label) {
        return (Double.isNaN(label.getAnchorX())) || (Double.isNaN(label.getAnchorY())) || (Double.isNaN(label.getWidth())) ||
                (Double.isNaN(label.getHeight())) || (Double.isNaN(label.getUpX())) || (Double.isNaN(label.getUpY()));
    }

    /**
     * When the up vector's y is positive, the label is turned half a circle about its center by
     * negating the vector and restoring the center; returns true only then, e.g. up (0,1) becomes
     * (0,-1).
     */
    public static boolean flipIfNegative(Label l) {
        double angle = l.getUpY();
        if (angle > 0.0D) {
            Point2 center = l.getCenter();
            l.setUpVector(-l.getUpX(), -angle);
            l.setCenter(center);
            return true;
        }
        return false;
    }

    /**
     * Prevents instances; the class is used only through its static methods.
     */
    private EdgeRouteUtils() {
    }
}
