package y.c.c.c;

/**
 * Compaction of the orthogonal layout styles with uniform rows and columns; it compacts like
 * {@link app.layout.flow.s}.
 */
public class b extends app.layout.flow.s {

    /** Sets the channel mode (see {@link app.layout.flow.s#char_(short)}). */
    public void byte_(short channelMode) {
        char_(channelMode);
    }

    /** Sets the alignment (see {@link app.layout.flow.s#l(int)}). */
    public void j(int alignment) {
        l(alignment);
    }

    /** Sets the least channel width in grid sizes (see {@link app.layout.flow.s#else_(short)}). */
    public void try_(short leastChannel) {
        else_(leastChannel);
    }
}
