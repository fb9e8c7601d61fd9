package layout.hierarchic;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.NodeMap;

/**
 * Makes every edge point from a lower to a higher rank of a given rank assignment by
 * reversing the edges that point the other way.
 */
class EdgeBuilder {

    /**
     * Reverses each edge whose source has a higher rank than its target and returns the reversed
     * edges.
     */
    static EdgeList build(Graph graph, NodeMap ranks) {
        EdgeList reversed = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (ranks.getInt(e.source()) > ranks.getInt(e.target())) {
                reversed.add(e);
            }
        }
        for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
            graph.reverseEdge(ec.edge());
        }
        return reversed;
    }
}
