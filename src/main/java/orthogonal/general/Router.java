package orthogonal.general;

/**
 * A router of the grid pipeline: routes the edges of the graph of a {@link FlowGraph} orthogonally.
 * A router that is also a routing step ({@link RoutingStep}) of the orthogonal core runs inside the
 * core, between the placement of the nodes and the compaction.
 */
public interface Router {

    /**
     * Sets the representation whose graph is routed.
     */
    public void setLayouter(FlowGraph layouter);

    /**
     * Routes the edges of the graph, keeping its nodes where they are.
     */
    public void route();
}
