package layout.routing;

import app.layout.LayoutGraph;
import y.graph.Edge;

/**
 * Takes the edges that the group handler reroutes, so that a later phase can give them back
 * their original ends.
 */
public interface EdgeRestorer {
    void register(LayoutGraph graph, Edge edge);
}
