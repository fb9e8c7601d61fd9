package y.c.c.e;

import app.layout.LayoutGraph;
import app.layout.PortConstraintKeys;
import y.graph.DataMap;
import y.graph.Edge;

/**
 * Reads the edge groups of the orthogonal layout from the graph's source and target group
 * providers.
 */
public class EdgeGroupReader {

    /**
     * Returns the group of the edge at its source or target end, or <code>null</code>.
     */
    public Object groupOf(LayoutGraph graph, Edge e, boolean atSource) {
        DataMap dm = graph.getDataProvider(atSource ? PortConstraintKeys.SOURCE_GROUP_ID_KEY
                : PortConstraintKeys.TARGET_GROUP_ID_KEY);
        return dm == null ? null : dm.get(e);
    }
}
