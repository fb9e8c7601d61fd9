package graph.cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import orthogonal.general.OrthogonalCore;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeMap;

/**
 * Placer of the incremental orthogonal layout. The nodes that are not marked as incremental keep
 * the order of their current positions; the marked ones are then placed like {@link CellPlacer} places
 * nodes, beside their neighbours.
 */
public class IncrementalCellPlacer extends CellPlacer {

    private EdgeSet incrementalEdges;
    private NodeMap incrementalNodes;
    private boolean byRank;

    /**
     * Sets the map that marks the incremental edges. An edge so marked moves its end nodes too.
     */
    public void setIncrementalEdges(EdgeSet incrementalEdges) {
        this.incrementalEdges = incrementalEdges;
    }

    /**
     * Sets the map that marks the incremental nodes.
     */
    public void setIncrementalNodes(NodeMap incrementalNodes) {
        this.incrementalNodes = incrementalNodes;
    }

    /**
     * Sets whether the kept nodes take the cells of the rank of their coordinates (dense grid) or
     * of their coordinates divided by the pitch.
     */
    public void setByRank(boolean byRank) {
        this.byRank = byRank;
    }

    public void assignCells(OrthogonalCore core) {
        List moving = new ArrayList();
        for (y.graph.NodeCursor nc = core.graph().nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            if (incrementalNodes != null && incrementalNodes.getBool(v)) {
                moving.add(v);
            }
        }
        if (incrementalEdges != null) {
            for (y.graph.EdgeCursor ec = core.graph().edges(); ec.ok(); ec.next()) {
                if (incrementalEdges.getBool(ec.edge())) {
                    if (!moving.contains(ec.edge().source())) moving.add(ec.edge().source());
                    if (!moving.contains(ec.edge().target())) moving.add(ec.edge().target());
                }
            }
        }
        Map occupied = new HashMap();
        snap(core, moving, occupied, byRank);
        if (moving.size() == core.graph().nodeCount()) {
            moving.clear();
            occupied.clear();
            placeAll(core, allNodes(core.graph()), occupied);
            finish(core, occupied);
            return;
        }
        placeAll(core, moving, occupied);
        java.util.Set fixed = new HashSet(allNodes(core.graph()));
        fixed.removeAll(moving);
        finish(core, occupied, fixed);
    }
}
