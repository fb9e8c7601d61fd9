package layout.routing;

import graph.algorithms.TopologicalSort;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Layers a directed acyclic graph by longest paths: every edge points down by at least its
 * length, and each node lies as high as its incoming edges allow.
 */
final class LayerNode {

    private LayerNode() {
    }

    /**
     * Returns the layer of each node by node index, the first layer being 0, or null when the
     * graph has a cycle.
     *
     * @param lengths the least length of each edge as an int
     */
    static int[] assignLayers(final Graph graph, final DataMap lengths) {
        final int[] layers = new int[graph.nodeCount()];
        if (!TopologicalSort.isAcyclic(graph, new int[graph.nodeCount()])) {
            return null;
        }
        final NodeList order = TopologicalSort.topologicalSort(graph);
        for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                layers[v.index()] = Math.max(layers[v.index()], layers[e.source().index()] + lengths.getInt(e));
            }
        }
        return layers;
    }
}
