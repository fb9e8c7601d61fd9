package y.c.c.d;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import orthogonal.general.RoutingStep;
import orthogonal.general.OrthogonalCore;
import y.graph.Edge;
import y.graph.Node;

/**
 * Router of the orthogonal layout. It first brings the cells to a grid that starts at 0 (dropping
 * empty rows and columns if the core says so). An edge between two nodes in one row or column,
 * with only free cells between them and no other edge between the same two nodes, runs straight.
 * Every other edge leaves its source upwards or downwards into the horizontal channel beside the
 * source's row, runs along it to the vertical channel beside the target's column, along that to
 * the target's row, and enters the target from the side. Channels hold no node, so no edge crosses
 * a node, and each edge gets a track of its own in each channel it runs along, in an order in which
 * the routes nest instead of crossing where they can.
 */
public class CoreChannelRouter implements y.c.c.f.GroupRoutingStep {

    private boolean nodesOnGrid;

    /**
     * Sets whether the node centers are placed on the grid.
     */
    public void setNodesOnGrid(boolean nodesOnGrid) {
        this.nodesOnGrid = nodesOnGrid;
    }

    public void routeEdges(OrthogonalCore core) {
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
        for (int i = 0; i < edges.size(); i++) {
            side(core, (Edge) edges.get(i), edges);
        }
        tracks(core, edges);
    }

    /**
     * Returns the edges in the order they are routed; where that order is free, the earlier edges
     * get the tracks nearer the top or left of a channel.
     */
    protected List order(OrthogonalCore core, List edges) {
        return edges;
    }

    private OrthogonalCore.Route route(OrthogonalCore core, Edge e, boolean single, Map occupied) {
        int[] s = core.cell(e.source());
        int[] t = core.cell(e.target());
        OrthogonalCore.Route r = new OrthogonalCore.Route();
        if (single && s[1] == t[1] && free(occupied, s, t, 0)) {
            r.kind = OrthogonalCore.STRAIGHT_H;
            r.srcSide = t[0] > s[0] ? OrthogonalCore.RIGHT : OrthogonalCore.LEFT;
            r.tgtSide = t[0] > s[0] ? OrthogonalCore.LEFT : OrthogonalCore.RIGHT;
            return r;
        }
        if (single && s[0] == t[0] && free(occupied, s, t, 1)) {
            r.kind = OrthogonalCore.STRAIGHT_V;
            r.srcSide = t[1] > s[1] ? OrthogonalCore.BOTTOM : OrthogonalCore.TOP;
            r.tgtSide = t[1] > s[1] ? OrthogonalCore.TOP : OrthogonalCore.BOTTOM;
            return r;
        }
        int direction = direction(core, e);
        if (direction != 0 && (t[1] - s[1]) * direction > 0) {
            r.kind = OrthogonalCore.DIRECTED;
            r.srcSide = direction > 0 ? OrthogonalCore.BOTTOM : OrthogonalCore.TOP;
            r.tgtSide = direction > 0 ? OrthogonalCore.TOP : OrthogonalCore.BOTTOM;
            r.h = direction > 0 ? s[1] + 1 : s[1];
            r.h2 = direction > 0 ? t[1] : t[1] + 1;
            if (r.h != r.h2) {
                r.v = channel(s[0], t[0]);
            }
            return r;
        }
        r.kind = OrthogonalCore.BENT;
        boolean up = t[1] < s[1];
        r.h = up ? s[1] : s[1] + 1;
        r.srcSide = up ? OrthogonalCore.TOP : OrthogonalCore.BOTTOM;
        boolean right = t[0] > s[0];
        r.v = right ? t[0] : t[0] + 1;
        r.tgtSide = right ? OrthogonalCore.LEFT : OrthogonalCore.RIGHT;
        return r;
    }

    /**
     * A bent edge between two nodes of one column may pass the nodes between them on their left or
     * on their right, and one between two nodes of one row above or below them: it takes the way
     * with fewer crossings.
     */
    private static void side(OrthogonalCore core, Edge e, List edges) {
        OrthogonalCore.Route r = core.route(e);
        int[] s = core.cell(e.source()), t = core.cell(e.target());
        for (int axis = 0; axis < 2 && r.kind == OrthogonalCore.BENT; axis++) {
            if (s[axis] == t[axis]) {
                int before = crossings(core, e, r, edges);
                flip(r, axis, axis == 0 ? t[0] : s[1]);
                if (crossings(core, e, r, edges) >= before) {
                    flip(r, axis, axis == 0 ? t[0] : s[1]);
                }
            }
        }
    }

    /**
     * Moves a bent route to the other side of its target's column (axis 0) or of its source's row
     * (axis 1).
     */
    private static void flip(OrthogonalCore.Route r, int axis, int line) {
        if (axis == 0) {
            r.v = 2 * line + 1 - r.v;
            r.tgtSide = OrthogonalCore.LEFT + OrthogonalCore.RIGHT - r.tgtSide;
        } else {
            r.h = 2 * line + 1 - r.h;
            r.srcSide = OrthogonalCore.TOP + OrthogonalCore.BOTTOM - r.srcSide;
        }
    }

    /**
     * The number of straight edges that the bent route of e crosses, and of the bent edges along
     * the same row (column) on the same side whose spans overlap its own without nesting.
     */
    private static int crossings(OrthogonalCore core, Edge e, OrthogonalCore.Route r, List edges) {
        int[] s = core.cell(e.source()), t = core.cell(e.target());
        int count = 0;
        for (int i = 0; i < edges.size(); i++) {
            Edge f = (Edge) edges.get(i);
            OrthogonalCore.Route q = core.route(f);
            int[] a = core.cell(f.source()), b = core.cell(f.target());
            if (q.kind == OrthogonalCore.STRAIGHT_V && Math.min(a[1], b[1]) < r.h && r.h <= Math.max(a[1], b[1])
                    && inside(2 * a[0] + 1, 2 * s[0] + 1, 2 * r.v)
                    || q.kind == OrthogonalCore.STRAIGHT_H && Math.min(a[0], b[0]) < r.v && r.v <= Math.max(a[0], b[0])
                    && inside(2 * a[1] + 1, 2 * r.h, 2 * t[1] + 1)
                    || q.kind == OrthogonalCore.BENT && s[1] == t[1] && a[1] == s[1] && b[1] == s[1] && q.h == r.h
                    && interleave(s[0], t[0], a[0], b[0])
                    || q.kind == OrthogonalCore.BENT && s[0] == t[0] && a[0] == s[0] && b[0] == s[0] && q.v == r.v
                    && interleave(s[1], t[1], a[1], b[1])) {
                count++;
            }
        }
        return count;
    }

    /** Whether exactly one of c and d lies strictly between a and b, and the other outside. */
    private static boolean interleave(int a, int b, int c, int d) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        return inside(c, a, b) && (d < lo || d > hi) || inside(d, a, b) && (c < lo || c > hi);
    }

    /** Whether x lies strictly between a and b. */
    private static boolean inside(int x, int a, int b) {
        return Math.min(a, b) < x && x < Math.max(a, b);
    }

    /**
     * A stretch of a route along one channel. Positions along a horizontal channel are 2 * column
     * + 1 for a port and 2 * channel for a corner with a vertical channel, and along a vertical one
     * likewise with rows. Each end turns off towards lower (-1) or higher (1) positions across the
     * channel: into its node at a port, into the next stretch at a corner.
     */
    private static class Stretch {
        final OrthogonalCore.Route route;
        /** 0 for the route's h track, 1 for its v track, 2 for its h2 track. */
        final int field;
        final int[] pos, turn;
        /** The node at a port end, null at a corner. */
        final Node[] node;
        /** The stretch beyond a corner end. */
        final Stretch[] next = new Stretch[2];
        int rank = -1;

        Stretch(OrthogonalCore.Route route, int field, int pos0, int turn0, Node node0, int pos1, int turn1, Node node1) {
            this.route = route;
            this.field = field;
            this.pos = new int[]{pos0, pos1};
            this.turn = new int[]{turn0, turn1};
            this.node = new Node[]{node0, node1};
        }
    }

    /**
     * Gives every route its tracks, the horizontal channels first. In a channel a stretch that
     * turns off inside the span of another lies on the side of it that it turns away from, so that
     * the two don't cross; two stretches that turn at one corner keep there the order of the
     * stretches beyond it; ends at one node side meet no constraint, since the compaction orders
     * the ports by the tracks. Stretches left free keep the routing order.
     */
    private static void tracks(OrthogonalCore core, List edges) {
        Map[] channels = {new java.util.TreeMap(), new java.util.TreeMap()};
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            OrthogonalCore.Route r = core.route(e);
            int[] s = core.cell(e.source()), t = core.cell(e.target());
            int ps = 2 * s[0] + 1, pt = 2 * t[0] + 1;
            int up = r.srcSide == OrthogonalCore.BOTTOM ? -1 : 1;
            if (r.kind == OrthogonalCore.BENT) {
                Stretch a = add(channels[0], r.h, new Stretch(r, 0, ps, up, e.source(), 2 * r.v, Integer.signum(2 * t[1] + 1 - 2 * r.h), null));
                Stretch b = add(channels[1], r.v, new Stretch(r, 1, 2 * r.h, Integer.signum(ps - 2 * r.v), null,
                        2 * t[1] + 1, r.tgtSide == OrthogonalCore.LEFT ? 1 : -1, e.target()));
                a.next[1] = b;
                b.next[0] = a;
            } else if (r.kind == OrthogonalCore.DIRECTED && r.h == r.h2) {
                add(channels[0], r.h, new Stretch(r, 0, ps, up, e.source(), pt, -up, e.target()));
            } else if (r.kind == OrthogonalCore.DIRECTED) {
                Stretch a = add(channels[0], r.h, new Stretch(r, 0, ps, up, e.source(), 2 * r.v, Integer.signum(r.h2 - r.h), null));
                Stretch b = add(channels[1], r.v, new Stretch(r, 1, 2 * r.h, Integer.signum(ps - 2 * r.v), null,
                        2 * r.h2, Integer.signum(pt - 2 * r.v), null));
                Stretch c = add(channels[0], r.h2, new Stretch(r, 2, 2 * r.v, Integer.signum(r.h - r.h2), null, pt, -up, e.target()));
                a.next[1] = b;
                b.next[0] = a;
                b.next[1] = c;
                c.next[0] = b;
            }
        }
        for (int vertical = 0; vertical < 2; vertical++) {
            for (java.util.Iterator it = channels[vertical].entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                int channel = ((Integer) entry.getKey()).intValue();
                List stretches = (List) entry.getValue();
                order(stretches);
                (vertical == 1 ? core.vTracks : core.hTracks)[channel] = stretches.size();
                for (int i = 0; i < stretches.size(); i++) {
                    Stretch st = (Stretch) stretches.get(i);
                    if (st.field == 0) {
                        st.route.hTrack = st.rank;
                    } else if (st.field == 1) {
                        st.route.vTrack = st.rank;
                    } else {
                        st.route.h2Track = st.rank;
                    }
                }
            }
        }
    }

    /** Adds the stretch to the list of its channel and returns it. */
    private static Stretch add(Map channels, int channel, Stretch stretch) {
        List list = (List) channels.get(Integer.valueOf(channel));
        if (list == null) {
            list = new java.util.ArrayList();
            channels.put(Integer.valueOf(channel), list);
        }
        list.add(stretch);
        return stretch;
    }

    /**
     * Ranks the stretches of one channel: a stretch goes before (above, left of) another when one
     * of their ends asks for it, else the earlier routed goes first; where the asks go round in a
     * circle, the earliest routed of the rest goes next.
     */
    private static void order(List stretches) {
        int n = stretches.size();
        boolean[][] before = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                Stretch p = (Stretch) stretches.get(i), q = (Stretch) stretches.get(j);
                int ask = 0;
                for (int k = 0; k < 2; k++) {
                    ask += ask(p, k, q) - ask(q, k, p);
                }
                before[i][j] = ask > 0;
                before[j][i] = ask < 0;
            }
        }
        for (int rank = 0; rank < n; rank++) {
            int next = -1;
            for (int i = 0; i < n && next < 0; i++) {
                boolean free = ((Stretch) stretches.get(i)).rank < 0;
                for (int j = 0; j < n && free; j++) {
                    free = !before[j][i] || ((Stretch) stretches.get(j)).rank >= 0;
                }
                next = free ? i : -1;
            }
            for (int i = 0; i < n && next < 0; i++) {
                next = ((Stretch) stretches.get(i)).rank < 0 ? i : -1;
            }
            ((Stretch) stretches.get(next)).rank = rank;
        }
    }

    /**
     * What end k of p asks of p and q: 1 that p goes first, -1 that q goes first, 0 nothing. An end
     * inside q's span asks to lie on the side of q it turns away from. At a position q ends at too,
     * the end that turns towards lower positions goes first when they are ports of two nodes; at a
     * shared corner whose other channel is ranked, p and q take the order in which the stretches
     * beyond it don't cross theirs.
     */
    private static int ask(Stretch p, int k, Stretch q) {
        int x = p.pos[k];
        if (inside(x, q.pos[0], q.pos[1])) {
            return p.turn[k] < 0 ? 1 : -1;
        }
        for (int m = 0; m < 2; m++) {
            if (q.pos[m] != x) {
                continue;
            }
            if (p.node[k] != null && p.node[k] != q.node[m] && p.turn[k] != q.turn[m]) {
                return p.turn[k] < 0 ? 1 : -1;
            }
            if (p.node[k] == null && p.next[k].rank >= 0 && q.next[m].rank >= 0) {
                // a stretch runs from the corner along -1 or 1 and the stretch beyond it from the
                // corner across, at its rank there; count the crossings of p first and of q first
                int yp = p.next[k].rank, yq = q.next[m].rank;
                int bp = Integer.signum(p.pos[1 - k] - x), bq = Integer.signum(q.pos[1 - m] - x);
                boolean pCrossesQ = (yq - yp) * bp > 0, qCrossesP = (yp - yq) * bq > 0;
                int pFirst = (pCrossesQ && q.turn[m] < 0 ? 1 : 0) + (qCrossesP && p.turn[k] > 0 ? 1 : 0);
                int qFirst = (pCrossesQ && q.turn[m] > 0 ? 1 : 0) + (qCrossesP && p.turn[k] < 0 ? 1 : 0);
                return Integer.signum(qFirst - pFirst);
            }
        }
        return 0;
    }

    /**
     * Returns 1 if the edge must leave its source at the bottom and enter its target from the top,
     * -1 for the other way round, 0 if its ends may use any side. Such an edge is routed that way
     * when its target lies in a row in that direction.
     */
    protected int direction(OrthogonalCore core, Edge e) {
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
    private static void normalize(OrthogonalCore core) {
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
