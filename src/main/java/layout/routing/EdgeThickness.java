package layout.routing;

import app.geometry.NodeSize;
import app.geometry.PointPath;
import app.geometry.Segment;
import app.layout.LabelBox;
import app.layout.LayoutKeys;

import app.layout.LayoutGraph;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

/**
 * The drawn widths of the edges of a layered graph, read from the data provider registered under
 * {@link #THICKNESS_KEY}: a number per edge (edges without one are thin), and Boolean.TRUE for a
 * junction node, a node drawn as the point where its edges meet, whose spacing in its layer comes
 * from the ends of its edges rather than from its box. Thick edges need room beside the nodes they
 * pass and end at.
 */
class EdgeThickness {
    /** Key of the data provider that gives each edge its thickness. */
    public static final Object THICKNESS_KEY = "layout.routing.EdgeThickness.THICKNESS_KEY";

    private final DataMap thickness;

    private EdgeThickness(DataMap thickness) {
        this.thickness = thickness;
    }

    /** The edge thicknesses of the graph, or null when it has none. */
    static EdgeThickness forGraph(LayoutGraph graph) {
        DataMap map = graph.getDataMap(THICKNESS_KEY);
        return map == null ? null : new EdgeThickness(map);
    }

    /** The edge thicknesses of the graph; every edge is thin when the graph has none. */
    static EdgeThickness of(LayoutGraph graph) {
        return new EdgeThickness(graph.getDataMap(THICKNESS_KEY));
    }

    /** The label boxes of the edge, registered under LayoutKeys.edgeLabelLayoutKey, or null. */
    LabelBox[] labelsFor(LayoutGraph graph, Edge edge) {
        DataMap labels = graph.getDataMap(LayoutKeys.edgeLabelLayoutKey);
        return labels == null ? null : (LabelBox[]) labels.get(edge);
    }

    /**
     * Whether the labels of the edge lie along its horizontal segments: true when the horizontal
     * segments of the path are longer together than its vertical ones.
     */
    boolean isFlipped(Edge edge, PointPath path) {
        double horizontal = 0;
        double vertical = 0;
        for (int i = 0; i < path.lastIndex(); i++) {
            Segment segment = path.segmentAt(i);
            if (segment.isHorizontal()) {
                horizontal += Math.abs(segment.getDeltaX());
            } else if (segment.isVertical()) {
                vertical += Math.abs(segment.getDeltaY());
            }
        }
        return horizontal > vertical;
    }

    /**
     * Writes the room the edge needs on either side of its center line into room[0] and room[1]:
     * half its thickness on each side, whatever the direction it is drawn in.
     */
    void computeThickness(LayoutGraph graph, Edge edge, byte mode, double[] room, boolean whole, boolean leftToRight) {
        double half = (thickness == null ? 0 : of(edge)) / 2d;
        room[0] = half;
        room[1] = half;
    }

    /**
     * Writes the room of the edge beside its center line as {@link #computeThickness} does, and
     * returns the thickness of the edge (width) with the room its end needs from the corner of its
     * node on the given side (height): half the thickness.
     */
    NodeSize computeEndThickness(LayoutGraph graph, Edge edge, byte mode, double[] room, boolean whole, boolean leftToRight, byte side) {
        computeThickness(graph, edge, mode, room, whole, leftToRight);
        return new NodeSize(room[0] + room[1], room[0]);
    }

    /** Whether the node is marked as a junction. */
    static boolean isMarked(Node node) {
        DataMap map = node.getGraph().getDataMap(THICKNESS_KEY);
        return map != null && Boolean.TRUE.equals(map.get(node));
    }

    /**
     * The room the thick edges at two neighbours of a layer need between them: half the thickness
     * at each. A node that stands for an edge in its layer (flag other than 0) counts with that edge.
     */
    double computeDistance(LayoutGraph graph, ElementResolver resolver, Node source, Node target) {
        return (thicknessOf(resolver, source) + thicknessOf(resolver, target)) / 2d;
    }

    private double thicknessOf(ElementResolver resolver, Node node) {
        if (node == null) {
            return 0;
        }
        NodeCursor info = resolver.getInfo(node);
        Edge edge = info != null && info.getFlag() != 0 ? info.getRepresentedEdge() : null;
        return edge != null ? of(edge) : at(node);
    }

    /** The largest thickness of the edges at the node. */
    private double at(Node node) {
        double max = 0;
        for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
            max = Math.max(max, of(ec.edge()));
        }
        return max;
    }

    private double of(Edge edge) {
        Object value = thickness == null ? null : thickness.get(edge);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
