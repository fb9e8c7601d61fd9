package y.c.c.d;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import orthogonal.general.k;
import orthogonal.general.l;
import y.graph.Edge;
import y.graph.Node;

/**
 * Router of the orthogonal layout. It first brings the cells to a grid that starts at 0 (dropping
 * empty rows and columns if the core says so). An edge between two nodes in one row or column,
 * with only free cells between them and no other edge between the same two nodes, runs straight.
 * Every other edge leaves its source upwards or downwards into the horizontal channel beside the
 * source's row, runs along it to the vertical channel beside the target's column, along that to
 * the target's row, and enters the target from the side. Channels hold no node, so no edge crosses
 * a node, and each edge gets a track of its own in each channel it runs along.
 */
public class w implements y.c.c.f.k {

    private boolean nodesOnGrid;

    /**
     * Sets whether the node centers are placed on the grid.
     */
    public void for_(boolean nodesOnGrid) {
        this.nodesOnGrid = nodesOnGrid;
    }

    public void a(l core) {
        core.setNodesOnGrid(nodesOnGrid);
        normalize(core);
        core.hTracks = new int[core.rows + 1];
        core.vTracks = new int[core.cols + 1];
        Map occupied = new HashMap();
        Map pairs = new HashMap();
        List edges = order(core, core.edges());
        for (y.graph.NodeCursor nc = core.graph().nodes(); nc.ok(); nc.next()) {
            int[] c = core.cell(nc.node());
            occupied.put(Long.valueOf(((long) c[0] << 32) | c[1]), nc.node());
        }
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            Set key = new HashSet();
            key.add(e.source());
            key.add(e.target());
            Integer n = (Integer) pairs.get(key);
            pairs.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        }
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            Set key = new HashSet();
            key.add(e.source());
            key.add(e.target());
            boolean single = ((Integer) pairs.get(key)).intValue() == 1;
            core.setRoute(e, route(core, e, single, occupied));
        }
    }

    /**
     * Returns the edges in the order they get their tracks.
     */
    protected List order(l core, List edges) {
        return edges;
    }

    private l.Route route(l core, Edge e, boolean single, Map occupied) {
        int[] s = core.cell(e.source());
        int[] t = core.cell(e.target());
        l.Route r = new l.Route();
        if (single && s[1] == t[1] && free(occupied, s, t, 0)) {
            r.kind = l.STRAIGHT_H;
            r.srcSide = t[0] > s[0] ? l.RIGHT : l.LEFT;
            r.tgtSide = t[0] > s[0] ? l.LEFT : l.RIGHT;
            return r;
        }
        if (single && s[0] == t[0] && free(occupied, s, t, 1)) {
            r.kind = l.STRAIGHT_V;
            r.srcSide = t[1] > s[1] ? l.BOTTOM : l.TOP;
            r.tgtSide = t[1] > s[1] ? l.TOP : l.BOTTOM;
            return r;
        }
        int direction = direction(core, e);
        if (direction != 0 && (t[1] - s[1]) * direction > 0) {
            r.kind = l.DIRECTED;
            r.srcSide = direction > 0 ? l.BOTTOM : l.TOP;
            r.tgtSide = direction > 0 ? l.TOP : l.BOTTOM;
            r.h = direction > 0 ? s[1] + 1 : s[1];
            r.h2 = direction > 0 ? t[1] : t[1] + 1;
            r.hTrack = core.hTracks[r.h]++;
            if (r.h != r.h2) {
                r.v = channel(s[0], t[0]);
                r.vTrack = core.vTracks[r.v]++;
                r.h2Track = core.hTracks[r.h2]++;
            }
            return r;
        }
        r.kind = l.BENT;
        boolean up = t[1] < s[1];
        r.h = up ? s[1] : s[1] + 1;
        r.srcSide = up ? l.TOP : l.BOTTOM;
        boolean right = t[0] > s[0];
        r.v = right ? t[0] : t[0] + 1;
        r.tgtSide = right ? l.LEFT : l.RIGHT;
        r.hTrack = core.hTracks[r.h]++;
        r.vTrack = core.vTracks[r.v]++;
        return r;
    }

    /**
     * Returns 1 if the edge must leave its source at the bottom and enter its target from the top,
     * -1 for the other way round, 0 if its ends may use any side. Such an edge is routed that way
     * when its target lies in a row in that direction.
     */
    protected int direction(l core, Edge e) {
        return 0;
    }

    /**
     * The vertical channel a directed route runs along, for the source and target columns: the
     * channel beside the source on the target's side.
     */
    protected int channel(int sourceCol, int targetCol) {
        return targetCol > sourceCol ? sourceCol + 1 : sourceCol;
    }

    /** Whether the cells strictly between s and t along the given axis are free. */
    private static boolean free(Map occupied, int[] s, int[] t, int axis) {
        int from = Math.min(s[axis], t[axis]) + 1, to = Math.max(s[axis], t[axis]);
        for (int i = from; i < to; i++) {
            int col = axis == 0 ? i : s[0];
            int row = axis == 0 ? s[1] : i;
            if (occupied.containsKey(Long.valueOf(((long) col << 32) | row))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the cells so that the smallest column and row are 0; drops empty columns and rows if
     * the core says so.
     */
    private static void normalize(l core) {
        java.util.TreeSet cols = new java.util.TreeSet(), rows = new java.util.TreeSet();
        int minC = Integer.MAX_VALUE, minR = Integer.MAX_VALUE, maxC = Integer.MIN_VALUE, maxR = Integer.MIN_VALUE;
        for (y.graph.NodeCursor nc = core.graph().nodes(); nc.ok(); nc.next()) {
            int[] c = core.cell(nc.node());
            cols.add(Integer.valueOf(c[0]));
            rows.add(Integer.valueOf(c[1]));
            minC = Math.min(minC, c[0]);
            minR = Math.min(minR, c[1]);
            maxC = Math.max(maxC, c[0]);
            maxR = Math.max(maxR, c[1]);
        }
        boolean drop = core.dropsEmptyLines();
        java.util.List colList = new java.util.ArrayList(cols), rowList = new java.util.ArrayList(rows);
        for (y.graph.NodeCursor nc = core.graph().nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            int[] c = core.cell(v);
            if (drop) {
                core.setCell(v, colList.indexOf(Integer.valueOf(c[0])), rowList.indexOf(Integer.valueOf(c[1])));
            } else {
                core.setCell(v, c[0] - minC, c[1] - minR);
            }
        }
        core.cols = cols.isEmpty() ? 0 : drop ? cols.size() : maxC - minC + 1;
        core.rows = rows.isEmpty() ? 0 : drop ? rows.size() : maxR - minR + 1;
    }
}
