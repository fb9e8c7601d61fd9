package y.c.c.f;

/**
 * Routing step of the orthogonal layout with edge groups and directed edges.
 */
public interface GroupRoutingStep extends orthogonal.general.RoutingStep {
}
