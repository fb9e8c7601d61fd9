package layout.hierarchic;

import app.layout.LayoutGraph;
import y.graph.EdgeList;
import y.graph.NodeMap;

/**
 * Assigns the nodes of a graph to layers.
 */
public interface EdgeCounter {

    /**
     * Writes the layer index of each node into <code>layerAssignment</code>, adds the edges that
     * must be turned to point downward to <code>reversedEdges</code>, and returns the number of
     * layers.
     */
    int assignLayers(LayoutGraph graph, NodeMap layerAssignment, EdgeList reversedEdges);
}
