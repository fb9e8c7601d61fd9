package layout.routing;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;

/**
 * Distance stage for two neighbours of a layer that are both bends of edges (nodes with flag 1):
 * they keep the larger bend spacing of their edges' settings apart. Other pairs need nothing
 * from this stage.
 */
class BendDistanceCalculator implements LayoutPhase {

    public void prepare(LayoutGraph graph, NodeLayer layers, ElementResolver resolver) {
    }

    public double edgeDistance(LayoutGraph graph, NodeChain chain, ElementResolver resolver, Node source, Node target) {
        if (source == null || target == null || resolver.getInfo(source).getFlag() != 1 || resolver.getInfo(target).getFlag() != 1) {
            return 0;
        }
        return Math.max(bendSpacing(resolver, source), bendSpacing(resolver, target));
    }

    private static double bendSpacing(ElementResolver resolver, Node bend) {
        Edge edge = resolver.getInfo(bend).getRepresentedEdge();
        LayoutContext context = edge != null ? resolver.getEdgeContext(edge) : null;
        LayoutSettings settings = context != null ? context.getLayoutState() : null;
        return settings != null ? settings.getBendSpacing() : 0;
    }

    public void finish(LayoutGraph graph, NodeLayer layers, ElementResolver resolver) {
    }
}
