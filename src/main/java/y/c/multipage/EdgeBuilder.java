package y.c.multipage;

import y.graph.Config;
import y.graph.Edge;
import y.graph.Node;

/**
 * Supplies factory methods for the creation of nodes and edges within an
 * instance of {@link OrthogonalEdgeRouter}.
 */
public interface EdgeBuilder {

    /**
     * Creates a node from the edge path given.
     */    
    public Node createNodeFromPath(OrthogonalEdgeRouter router, Config path, Object owner);

    /**
     * Creates a node used to terminate an edge segment.
     */
    public Node createEndNode(OrthogonalEdgeRouter router, Object owner);

    /**
     * Creates a node for the given owner.
     */    
    public Node createNode(OrthogonalEdgeRouter router, Object owner);

    /**
     * Creates an edge between the given nodes.
     */
    public Edge connect(OrthogonalEdgeRouter router, Node src, Node trg, Object dummy, boolean sourceIsTail);

    /**
     * Creates an edge between the given nodes, oriented according to the
     * node found for <code>dummy</code>.
     */
    public Edge connectOriented(OrthogonalEdgeRouter router, Node src, Node trg, Object dummy);

    /**
     * Creates an edge between the given nodes, oriented according to the
     * edge found for <code>oriented</code>.
     */
    public Edge connectWithLabel(OrthogonalEdgeRouter router, Node src, Node trg, Object oriented, Object placement);
}
