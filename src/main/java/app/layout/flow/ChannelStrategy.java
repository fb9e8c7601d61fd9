package app.layout.flow;

/**
 * Strategy of the orthogonal layout with directed edges: picks the vertical channel a downward
 * edge runs along. Channel <code>c</code> lies left of column <code>c</code>.
 */
public interface ChannelStrategy {

    int channel(int sourceCol, int targetCol);
}
