package y.c.c.c;

/**
 * Compaction of the orthogonal layout styles with uniform rows and columns; it compacts like
 * {@link app.layout.flow.GridCompactor}.
 */
public class b extends app.layout.flow.GridCompactor {
}
