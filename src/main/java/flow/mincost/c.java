package flow.mincost;

/**
 * Compaction of the orthogonal layout styles that keep each node's own size; it compacts like
 * {@link app.layout.flow.GridCompactor}.
 */
public class c extends app.layout.flow.GridCompactor {

    /** Sets the channel mode (see {@link app.layout.flow.GridCompactor#setChannelMode(short)}). */
    public void case_(short channelMode) {
        setChannelMode(channelMode);
    }

    /** Sets the alignment (see {@link app.layout.flow.GridCompactor#setAlignment(int)}). */
    public void k(int alignment) {
        setAlignment(alignment);
    }
}
