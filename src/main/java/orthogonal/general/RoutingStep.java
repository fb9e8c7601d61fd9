package orthogonal.general;

/**
 * Routing step of the orthogonal core layouter: gives every edge a route through the channels
 * between the grid cells.
 */
public interface RoutingStep {

    /**
     * Gives every edge of the core a route and a track in each channel it runs along.
     */
    void routeEdges(OrthogonalCore core);
}
