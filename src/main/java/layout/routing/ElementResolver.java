package layout.routing;

import y.graph.Edge;
import y.graph.Node;

/**
 * Provides the information associated with the elements of the graph.
 *
 * @see NodeCursor
 * @see LayoutContext
 */
public interface ElementResolver {
    /**
     * Gets the information for a specific node.
     *
     * @param node a node of the graph.
     * @see Node
     */
    NodeCursor getInfo(final Node node);

    /**
     * Gets the information for a specific edge.
     *
     * @param edge an edge of the graph.
     * @see Edge
     */
    LayoutContext getEdgeContext(final Edge edge);
}
