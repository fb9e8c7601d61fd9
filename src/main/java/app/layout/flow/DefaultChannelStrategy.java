package app.layout.flow;

/**
 * Default channel strategy: the channel beside the source, on the target's side, so that the edge
 * turns towards its target right below its source.
 */
public class DefaultChannelStrategy implements ChannelStrategy {

    public int channel(int sourceCol, int targetCol) {
        return targetCol > sourceCol ? sourceCol + 1 : sourceCol;
    }
}
