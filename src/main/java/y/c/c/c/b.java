package y.c.c.c;

/**
 * Compaction of the orthogonal layout styles with uniform rows and columns; it compacts like
 * {@link app.layout.flow.GridCompactor}.
 */
public class b extends app.layout.flow.GridCompactor {

    /** Sets the channel mode (see {@link app.layout.flow.GridCompactor#setChannelMode(short)}). */
    public void byte_(short channelMode) {
        setChannelMode(channelMode);
    }

    /** Sets the alignment (see {@link app.layout.flow.GridCompactor#setAlignment(int)}). */
    public void j(int alignment) {
        setAlignment(alignment);
    }

    /** Sets the least channel width in grid sizes (see {@link app.layout.flow.GridCompactor#setMinChannelWidth(short)}). */
    public void try_(short leastChannel) {
        setMinChannelWidth(leastChannel);
    }
}
