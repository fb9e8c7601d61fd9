/*
 * Reads the bend points of each handled edge into coordinate arrays and records each inner segment
 * that lies level on an axis. For each axis it then sorts the segments by line and start, groups
 * those on one line that overlap in a chain, and has spread move each group's segments apart
 * across the line. Spread writes straight into the shared arrays in points, and the paths are
 * written back to the graph only after both axes are done.
 */
package layout.orthogonal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.geometry.Point2;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;

/**
 * Spreads the inner segments of orthogonal edge paths that lie on one line and overlap, so that
 * they run side by side in their channel. Only segments between two bends move; a segment keeps
 * clear of the nodes beside it. The edges handled are those marked under the data key, or all
 * edges when no map is registered there.
 */
public class OrthogonalSegmentDistributionStage implements LayouterKeys {

    /**
     * Tolerance for treating two coordinates as equal.
     */
    private static final double EPSILON = 0.001;

    private Object dataKey = LayouterKeys.SELECTED_EDGES_KEY;
    /**
     * Distance between neighbouring segments of a group; count times spacing is also the widest
     * band a group may use on each side.
     */
    private double spacing = 5;

    public void setDataKey(Object dataKey) {
        this.dataKey = dataKey;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        // A null map means no edge is skipped.
        DataMap marked = graph.getDataProvider(dataKey);
        List edges = new ArrayList();
        List points = new ArrayList();
        List[] lines = new List[] { new ArrayList(), new ArrayList() };
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if (marked != null && !marked.getBool(edge)) {
                continue;
            }
            Config path = graph.getEdgePoints(edge);
            double[][] p = new double[path.size()][];
            int k = 0;
            for (NodeIterator it = path.cursor(); it.ok(); it.next()) {
                Point2 point = (Point2) it.current();
                p[k++] = new double[] { point.getX(), point.getY() };
            }
            edges.add(edge);
            points.add(p);
            // inner segments: both ends are bends
            for (int i = 1; i + 2 < p.length; i++) {
                for (int axis = 0; axis < 2; axis++) {
                    // axis 0: horizontal segment (same y), axis 1: vertical segment (same x)
                    int across = axis == 0 ? 1 : 0;
                    // The segment must match across the axis and have length along it; zero-length
                    // pieces are skipped.
                    if (Math.abs(p[i][across] - p[i + 1][across]) < EPSILON
                            && Math.abs(p[i][axis] - p[i + 1][axis]) >= EPSILON) {
                        // Record layout: {line coordinate, start, end, edge index into points,
                        // index of the segment's first point}.
                        lines[axis].add(new double[] { p[i][across], Math.min(p[i][axis], p[i + 1][axis]),
                                Math.max(p[i][axis], p[i + 1][axis]), points.size() - 1, i });
                    }
                }
            }
        }
        for (int axis = 0; axis < 2; axis++) {
            List segments = lines[axis];
            Collections.sort(segments, new Comparator() {
                public int compare(Object o1, Object o2) {
                    double[] a = (double[]) o1;
                    double[] b = (double[]) o2;
                    return Math.abs(a[0] - b[0]) >= EPSILON ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]);
                }
            });
            int start = 0;
            while (start < segments.size()) {
                double[] first = (double[]) segments.get(start);
                // reach is the furthest end of the group so far, so a chain joins even if its
                // first and last segments do not overlap. For [0,10], [5,20], [18,30] all three
                // join with reach 30, while a segment starting at 30 starts a new group because
                // touching ends do not count.
                double reach = first[2];
                int end = start + 1;
                while (end < segments.size()) {
                    double[] next = (double[]) segments.get(end);
                    if (Math.abs(next[0] - first[0]) >= EPSILON || next[1] >= reach) {
                        break;
                    }
                    reach = Math.max(reach, next[2]);
                    end++;
                }
                // A lone segment is left where it is.
                if (end - start > 1) {
                    spread(graph, segments.subList(start, end), axis, first[1], reach, points);
                }
                start = end;
            }
        }
        for (int i = 0; i < edges.size(); i++) {
            double[][] p = (double[][]) points.get(i);
            Config path = new Config();
            for (int k = 0; k < p.length; k++) {
                path.add(new Point2(p[k][0], p[k][1]));
            }
            graph.setEdgePoints((Edge) edges.get(i), path);
        }
    }

    /**
     * Moves the segments of one group to evenly spaced lines around their common line, inside
     * the band that the nodes beside the group's range leave free.
     */
    private void spread(LayoutGraph graph, List group, int axis, double min, double max, List points) {
        int count = group.size();
        int across = axis == 0 ? 1 : 0;
        double coord = ((double[]) group.get(0))[0];
        // Starts with a band of count times spacing on each side of the line, which the nodes may
        // only narrow.
        double lower = coord - count * spacing;
        double upper = coord + count * spacing;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            double[] low = { graph.getX(node), graph.getY(node) };
            double[] high = { low[0] + graph.getWidth(node), low[1] + graph.getHeight(node) };
            // Only nodes that overlap the group's range along the axis limit the band.
            if (high[axis] <= min || low[axis] >= max) {
                continue;
            }
            // A node wholly on one side moves that limit in; a node that covers the line limits
            // neither side.
            if (high[across] <= coord + EPSILON) {
                lower = Math.max(lower, high[across]);
            } else if (low[across] >= coord - EPSILON) {
                upper = Math.min(upper, low[across]);
            }
        }
        double half = Math.min(coord - lower, upper - coord);
        // Example: three segments, spacing 5, line at 100, a node ending at 96 below and none
        // above; lower is 96, upper 115, half 4, step min(5, 8 / 4) = 2, giving 98, 100, 102.
        double step = Math.min(spacing, 2 * half / (count + 1));
        for (int i = 0; i < count; i++) {
            double[] segment = (double[]) group.get(i);
            double[][] p = (double[][]) points.get((int) segment[3]);
            int index = (int) segment[4];
            // Centres the group on the original line, in sort order, so the earliest-starting
            // segment gets the lowest coordinate.
            double value = coord + (i - (count - 1) / 2.0) * step;
            p[index][across] = value;
            p[index + 1][across] = value;
        }
    }
}
