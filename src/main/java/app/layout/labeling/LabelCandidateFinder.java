package app.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import app.geometry.Point2;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Finds the free places for a group label: the guide segments on which the centre of the group's
 * box can lie inside the label box without coming closer than the spacing to any other node.
 */
class LabelCandidateFinder {

    /** Rows tried above and below the anchor row, each a group height plus the spacing apart. */
    private static final int MAX_ROWS = 3;

    private LabelCandidateFinder() {
    }

    /**
     * Returns the free horizontal segments for the centre of the group, in the label box's rows
     * (the anchor's row first, then the rows above and below it that fit into the box), with the
     * guide vertical line through the guide point added when <code>horizontalOnly</code> is false.
     * The nodes of <code>group</code> and <code>groupNodes</code> move with the label and are no
     * obstacles. Segments nearer to the guide point get lower priorities, each its own.
     * @return	a {@link SortedSet} of {@link OrthogonalEdgeRouter.Segment}s in {@link OrthogonalEdgeRouter.Segment#PRIORITY_ORDER}
     */
    static SortedSet findCandidates(final LayoutGraph graph, final NodeList groupNodes, final NodeList group,
                                    final LabelPlacer.PlacedBox labelBox, final Point2 guidePoint,
                                    final boolean horizontalOnly, final double spacing) {
        final Set moving = new HashSet(group);
        moving.addAll(groupNodes);
        final List obstacles = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!moving.contains(nc.node())) {
                obstacles.add(EdgeRouteUtils.nodeBounds(graph, nc.node()));
            }
        }
        final Rectangle2D groupBounds = EdgeRouteUtils.nodesBounds(graph, group.getNodeCursor());
        final double halfW = groupBounds.getWidth() / 2 + spacing;
        final double halfH = groupBounds.getHeight() / 2 + spacing;

        final List rows = new ArrayList();
        final double anchorY = labelBox.getAnchorPoint().getY();
        rows.add(Double.valueOf(anchorY));
        for (int i = 1; i <= MAX_ROWS; i++) {
            for (int side = -1; side <= 1; side += 2) {
                final double y = anchorY + side * i * (groupBounds.getHeight() + spacing);
                if (y - groupBounds.getHeight() / 2 >= labelBox.getY() && y + groupBounds.getHeight() / 2 <= labelBox.getY() + labelBox.getHeight()) {
                    rows.add(Double.valueOf(y));
                }
            }
        }

        final List segments = new ArrayList();
        for (int r = 0; r < rows.size(); r++) {
            final double y = ((Double) rows.get(r)).doubleValue();
            // the centre x values that an obstacle in this row's height forbids, sorted by start
            final List blocked = new ArrayList();
            for (int i = 0; i < obstacles.size(); i++) {
                final Rectangle2D o = (Rectangle2D) obstacles.get(i);
                if (o.getMaxY() > y - halfH && o.getMinY() < y + halfH) {
                    blocked.add(new double[] {o.getMinX() - halfW, o.getMaxX() + halfW});
                }
            }
            Collections.sort(blocked, (a, b) -> Double.compare(((double[]) a)[0], ((double[]) b)[0]));
            double x = labelBox.getX();
            final double end = labelBox.getX() + labelBox.getWidth();
            for (int i = 0; i <= blocked.size() && x < end; i++) {
                final double[] b = i < blocked.size() ? (double[]) blocked.get(i) : new double[] {end, end};
                if (b[0] > x) {
                    segments.add(new Point2[] {new Point2(x, y), new Point2(Math.min(b[0], end), y)});
                }
                x = Math.max(x, b[1]);
            }
        }
        if (!horizontalOnly) {
            segments.add(new Point2[] {new Point2(guidePoint.getX(), labelBox.getY()),
                                       new Point2(guidePoint.getX(), labelBox.getY() + labelBox.getHeight())});
        }

        Collections.sort(segments, (a, b) -> Double.compare(distance((Point2[]) a, guidePoint), distance((Point2[]) b, guidePoint)));
        final SortedSet candidates = new TreeSet(OrthogonalEdgeRouter.Segment.PRIORITY_ORDER);
        for (int i = 0; i < segments.size(); i++) {
            final Point2[] s = (Point2[]) segments.get(i);
            candidates.add(new OrthogonalEdgeRouter.Segment(s[0], s[1], i));
        }
        return candidates;
    }

    /** The distance from the point to the nearest point of the axis-parallel segment. */
    private static double distance(final Point2[] s, final Point2 p) {
        final double x = Math.max(Math.min(s[0].getX(), s[1].getX()), Math.min(p.getX(), Math.max(s[0].getX(), s[1].getX())));
        final double y = Math.max(Math.min(s[0].getY(), s[1].getY()), Math.min(p.getY(), Math.max(s[0].getY(), s[1].getY())));
        return Math.hypot(x - p.getX(), y - p.getY());
    }
}
