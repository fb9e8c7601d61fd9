package layout.routing;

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
        Edge edge = info != null && info.getFlag() != 0 ? info.getNode() : null;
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
        Object value = thickness.get(edge);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
