package graph.cursor;

import y.graph.Edge;

/**
 * Partner-edge map of the orthogonal layout: every edge of a split graph has a partner edge that
 * runs the other way between the same two nodes.
 */
public interface PartnerEdgeMap {

    /**
     * Returns the partner of the given edge, or <code>null</code>.
     */
    Edge getPartner(Edge edge);
}
