package flow.mincost;

/**
 * Compaction of the orthogonal layout styles that keep each node's own size; it compacts like
 * {@link app.layout.flow.GridCompactor}.
 */
public class c extends app.layout.flow.GridCompactor {
}
