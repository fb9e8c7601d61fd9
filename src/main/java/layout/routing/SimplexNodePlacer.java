package layout.routing;

import y.graph.Edge;
import y.graph.Node;

/**
 * Separation rules of the node placement for neighbours that are not plain nodes.
 */
class SimplexNodePlacer {

    /**
     * The gap between two neighbours that both stand for parts of edges: the larger edge spacing
     * of their edges' settings, 0 when neither has settings.
     */
    static double computeSeparation(Node source, Node target, ElementResolver resolver) {
        return Math.max(edgeSpacing(source, resolver), edgeSpacing(target, resolver));
    }

    private static double edgeSpacing(Node node, ElementResolver resolver) {
        Edge edge = resolver.getInfo(node).getRepresentedEdge();
        LayoutContext context = edge != null ? resolver.getEdgeContext(edge) : null;
        LayoutSettings settings = context != null ? context.getLayoutState() : null;
        return settings != null ? settings.getEdgeSpacing() : 0;
    }
}
