package app.geometry;

import java.util.IdentityHashMap;
import java.util.Map;

import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;

/**
 * Constraint graph of one coordinate axis for compaction: every point stands for a coordinate
 * (of an edge segment or a node), and an edge from one point to another with a weight says the
 * second coordinate lies at least that far beyond the first. Points are made on first request.
 */
public class CoordMap {

    private final Graph constraints = new Graph();
    private final EdgeSet weights = constraints.createEdgeMap();
    private final Map nodeOf = new IdentityHashMap();
    private final Map edgePoints = new IdentityHashMap();
    private final Map nodePoints = new IdentityHashMap();

    /**
     * Returns the point of the coordinate of the given edge segment.
     */
    public Point2 getPoint(Edge segment) {
        return point(edgePoints, segment);
    }

    /**
     * Returns the point of the coordinate of the given node.
     */
    public Point2 getNodePoint(Node node) {
        return point(nodePoints, node);
    }

    private static Point2 point(Map points, Object owner) {
        Point2 p = (Point2) points.get(owner);
        if (p == null) {
            p = new Point2();
            points.put(owner, p);
        }
        return p;
    }

    /**
     * Adds the constraint that <code>to</code> lies at least <code>weight</code> beyond
     * <code>from</code>.
     */
    public void connect(Point2 from, Point2 to, int weight) {
        Edge e = constraints.createEdge(node(from), node(to));
        weights.setInt(e, weight);
    }

    private Node node(Point2 p) {
        Node v = (Node) nodeOf.get(p);
        if (v == null) {
            v = constraints.createNode();
            nodeOf.put(p, v);
        }
        return v;
    }
}
