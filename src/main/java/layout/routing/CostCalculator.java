package layout.routing;

import java.util.ArrayList;

import app.geometry.Point2;
import app.geometry.Point3;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.MutableBounds;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;

/**
 * Lays the self-loops of one node around it, for {@link EdgeRouter}: each loop leaves its source
 * port straight out of its side, runs around the node at a distance from it and enters its target
 * port straight from its side. A loop costs room on every side it passes; later loops on the same
 * sides run outside the earlier ones. The spacings come from the data providers registered under
 * the KEY_ constants, with the defaults of the constructor for a graph without them.
 */
class CostCalculator {
    /** Key of the bend spacing of each edge: the distance of its loop from the node. */
    static final Object KEY_BEND = "layout.routing.CostCalculator.KEY_BEND";
    /** Key of the edge spacing of each edge: the distance of its loop from the loop inside it. */
    static final Object KEY_EDGE = "layout.routing.CostCalculator.KEY_EDGE";
    /** Key of the label threshold of each node. */
    static final Object KEY_LABEL = "layout.routing.CostCalculator.KEY_LABEL";
    /** Key of the node spacing of each edge. */
    static final Object KEY_SIZE = "layout.routing.CostCalculator.KEY_SIZE";
    /** Key of the priority flag of each edge: loops with the flag run inside the others. */
    static final Object KEY_FLAG = "layout.routing.CostCalculator.KEY_FLAG";
    /** Key of the port spacing of each edge. */
    static final Object KEY_OFFSET = "layout.routing.CostCalculator.KEY_OFFSET";

    private final double defaultGap;
    private final double defaultSize;

    /**
     * @param defaultGap the distance between nested loops when the graph gives no edge spacing
     * @param defaultSize the distance of a loop from the node when the graph gives no bend spacing
     */
    CostCalculator(double defaultGap, double defaultSize) {
        this.defaultGap = defaultGap;
        this.defaultSize = defaultSize;
    }

    /**
     * Sets the bends of the given loops of the node, whose ports are set already. The ends give the
     * side of each port ({@link ArrowEnd}); an end on any side counts as south at the source and
     * north at the target. The side outlines are not changed here.
     */
    void computeCosts(LayoutGraph graph, Node node, ListCell edges, DataMap sourceEnds, DataMap targetEnds, Point3[] sides) {
        DataMap bendSpacing = graph.getDataProvider(KEY_BEND);
        DataMap edgeSpacing = graph.getDataProvider(KEY_EDGE);
        DataMap priority = graph.getDataProvider(KEY_FLAG);
        // priority loops first, each group in the given order
        ArrayList loops = new ArrayList();
        for (ListCell cell = edges; cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            if (priority != null && priority.getBool(edge)) {
                loops.add(edge);
            }
        }
        for (ListCell cell = edges; cell != null; cell = cell.succ()) {
            if (!loops.contains(cell.getInfo())) {
                loops.add(cell.getInfo());
            }
        }
        MutableBounds box = graph.getNodeLayout(node);
        // the outline of each side: top y, right x, bottom y, left x, and its direction outward
        double[] line = {box.getY(), box.getX() + box.getWidth(), box.getY() + box.getHeight(), box.getX()};
        double[] outward = {-1, 1, 1, -1};
        int[] used = new int[4];
        for (int i = 0; i < loops.size(); i++) {
            Edge edge = (Edge) loops.get(i);
            int a = PriorityQueue2.sideIndex(((ArrowEnd) sourceEnds.get(edge)).getSide(), 2);
            int b = PriorityQueue2.sideIndex(((ArrowEnd) targetEnds.get(edge)).getSide(), 0);
            int delta = 4 + b - a & 3;
            // an opposite-side loop passes the less used of the two sides between its ends
            int c = used[a + 1 & 3] <= used[a + 3 & 3] ? a + 1 & 3 : a + 3 & 3;
            int level = Math.max(used[a], used[b]);
            if (delta == 2) {
                level = Math.max(level, used[c]);
            }
            double first = bendSpacing != null ? bendSpacing.getDouble(edge) : defaultSize;
            double distance = first + level * (edgeSpacing != null ? edgeSpacing.getDouble(edge) : defaultGap);
            double[] at = new double[4];
            for (int side = 0; side < 4; side++) {
                at[side] = line[side] + outward[side] * distance;
            }
            Point2 source = out(graph.getSourcePoint(edge), a, at);
            Point2 target = out(graph.getTargetPoint(edge), b, at);
            LayoutPath path = graph.getLayoutPath(edge);
            path.reset();
            path.setPosition(source.x, source.y);
            if (delta == 1 || delta == 3) {
                Point2 corner = a % 2 == 0 ? new Point2(target.x, source.y) : new Point2(source.x, target.y);
                path.setPosition(corner.x, corner.y);
            } else if (delta == 2) {
                if (a % 2 == 0) {
                    path.setPosition(at[c], source.y);
                    path.setPosition(at[c], target.y);
                } else {
                    path.setPosition(source.x, at[c]);
                    path.setPosition(target.x, at[c]);
                }
                used[c] = level + 1;
            }
            path.setPosition(target.x, target.y);
            used[a] = level + 1;
            used[b] = level + 1;
        }
    }

    /** The point moved straight out of the given side to its line in at. */
    private static Point2 out(Point2 port, int side, double[] at) {
        return side % 2 == 0 ? new Point2(port.x, at[side]) : new Point2(at[side], port.y);
    }
}
