package app.layout.flow;

import java.util.ArrayList;
import java.util.List;

import orthogonal.general.OrthogonalCore;
import y.graph.Edge;
import y.graph.EdgeSet;

/**
 * Router of the incremental orthogonal layout: routes like {@link y.c.c.d.CoreChannelRouter}, but
 * the edges that are not marked as incremental and the marked ones are routed one group after the
 * other, the heavier group first, so that it takes the inner tracks of the channels.
 */
public class IncrementalRouter extends y.c.c.d.CoreChannelRouter {

    private EdgeSet incrementalEdges;
    private int keptWeight = 100;
    private int movedWeight = 20;

    /**
     * Sets the map that marks the incremental edges.
     */
    public void setIncrementalEdges(EdgeSet incrementalEdges) {
        this.incrementalEdges = incrementalEdges;
    }

    /** Sets the weight of the edges that are not incremental; heavier edges are routed first. */
    public void setKeptWeight(int keptWeight) {
        this.keptWeight = keptWeight;
    }

    /** Sets the weight of the incremental edges. */
    public void setMovedWeight(int movedWeight) {
        this.movedWeight = movedWeight;
    }

    protected List order(OrthogonalCore core, List edges) {
        if (incrementalEdges == null) {
            return edges;
        }
        List kept = new ArrayList(), moved = new ArrayList();
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            (incrementalEdges.getBool(e) ? moved : kept).add(e);
        }
        if (movedWeight > keptWeight) {
            moved.addAll(kept);
            return moved;
        }
        kept.addAll(moved);
        return kept;
    }
}
