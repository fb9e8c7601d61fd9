package graph.cursor;

import y.graph.Edge;

/**
 * Listener of the orthogonal layout for edges that are split into pieces or merged back, and for
 * the ports an edge gets.
 */
public interface EdgeSplitListener {

    /** The edge got the given ports at its source and target. */
    void portsAssigned(Edge edge, NodePort[] ports, NodePort[] otherPorts);

    /** The edge was split into the given pieces, in order from source to target. */
    void edgeSplit(Edge edge, Edge[] resulting);

    /** The given pieces were merged into one edge. */
    void edgesMerged(Edge[] merged, Edge resulting);

    /** The ports of the edge are about to be replaced by the given ones. */
    void if_(Edge edge, NodePort[] ports, NodePort[] otherPorts);
}
