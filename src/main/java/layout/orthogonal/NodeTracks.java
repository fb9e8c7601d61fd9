package layout.orthogonal;

import y.graph.Config;

/**
 * Four lists, one for each side: top, bottom, left and right. For a node they hold the tracks that
 * touch that side of the node; for a track they hold the nodes at its ends (top and bottom for a
 * vertical track, left and right for a horizontal one).
 */
class NodeTracks {
    public final Config top = new Config();
    public final Config bottom = new Config();
    public final Config left = new Config();
    public final Config right = new Config();
}
