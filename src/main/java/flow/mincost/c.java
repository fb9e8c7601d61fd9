package flow.mincost;

/**
 * Compaction of the orthogonal layout styles that keep each node's own size; it compacts like
 * {@link app.layout.flow.s}.
 */
public class c extends app.layout.flow.s {

    /** Sets the channel mode (see {@link app.layout.flow.s#char_(short)}). */
    public void case_(short channelMode) {
        char_(channelMode);
    }

    /** Sets the alignment (see {@link app.layout.flow.s#l(int)}). */
    public void k(int alignment) {
        l(alignment);
    }
}
