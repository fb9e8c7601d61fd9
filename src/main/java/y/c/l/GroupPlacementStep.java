package y.c.l;

/**
 * Placement step of the orthogonal layout with edge groups and directed edges.
 */
public interface GroupPlacementStep extends graph.cursor.PlacementStep {
}
