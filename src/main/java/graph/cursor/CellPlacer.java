package graph.cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.layout.LayoutGraph;
import orthogonal.general.OrthogonalCore;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

/**
 * Placer of the orthogonal layout. Nodes are taken in breadth-first order, highest degree first,
 * and each gets the free cell nearest to its placed neighbours; with bend minimization a cell in
 * line with a neighbour is preferred, since such an edge needs no bend. Improvement passes then
 * move nodes to better free cells.
 */
public class CellPlacer implements y.c.l.GroupPlacementStep {

    private int passes = -1;
    private boolean spread;
    private boolean rotate;
    private boolean compactEdges;
    private boolean bendMinimizing;

    /**
     * Sets the number of improvement passes; a negative value means the default of two.
     */
    public void setPasses(int passes) {
        this.passes = passes;
    }

    /**
     * Sets whether a free cell is kept between neighbours that are not in line.
     */
    public void setSpread(boolean spread) {
        this.spread = spread;
    }

    /**
     * Sets whether a grid that is taller than wide is turned by a quarter.
     */
    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    /**
     * Sets whether edge lengths weigh twice in the cost of a cell.
     */
    public void setCompactEdges(boolean compactEdges) {
        this.compactEdges = compactEdges;
    }

    /**
     * Sets whether cells in line with a placed neighbour are preferred.
     */
    public void setBendMinimizing(boolean bendMinimizing) {
        this.bendMinimizing = bendMinimizing;
    }

    public void assignCells(OrthogonalCore core) {
        LayoutGraph graph = core.graph();
        Map occupied = new HashMap();
        if (core.isPrelaidOut()) {
            snap(core, new ArrayList(), occupied, true);
            return;
        }
        placeAll(core, allNodes(graph), occupied);
        finish(core, occupied);
    }

    static List allNodes(LayoutGraph graph) {
        List nodes = new ArrayList();
        for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            nodes.add(nc.node());
        }
        return nodes;
    }

    /**
     * Places the given nodes in breadth-first order, each component starting from its node of
     * highest degree.
     */
    void placeAll(OrthogonalCore core, List nodes, Map occupied) {
        List pending = new ArrayList(nodes);
        java.util.Set todo = new java.util.HashSet(nodes);
        while (!todo.isEmpty()) {
            Node start = null;
            for (int i = 0; i < pending.size(); i++) {
                Node v = (Node) pending.get(i);
                if (todo.contains(v) && (start == null || v.degree() > start.degree())) {
                    start = v;
                }
            }
            List queue = new ArrayList();
            queue.add(start);
            todo.remove(start);
            for (int qi = 0; qi < queue.size(); qi++) {
                Node v = (Node) queue.get(qi);
                place(core, v, occupied);
                List next = new ArrayList();
                for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                    Node w = ec.edge().opposite(v);
                    if (todo.remove(w)) {
                        next.add(w);
                    }
                }
                java.util.Collections.sort(next, (a, b) -> ((Node) b).degree() - ((Node) a).degree());
                queue.addAll(next);
            }
        }
    }

    private void place(OrthogonalCore core, Node v, Map occupied) {
        List placed = placedNeighbours(core, v);
        int[] best;
        int row = fixedRow(core, v);
        if (placed.isEmpty()) {
            best = occupied.isEmpty() ? new int[]{0, 0} : besideAll(occupied);
            if (row != FREE) {
                best[1] = row;
                while (occupied.containsKey(key(best[0], row))) {
                    best[0]++;
                }
            }
        } else {
            best = bestFreeCell(core, v, placed, occupied, null);
        }
        occupy(core, v, best, occupied);
    }

    /** Value of {@link #fixedRow(l, Node)} for a node that may take any row. */
    protected static final int FREE = Integer.MIN_VALUE;

    /**
     * Returns the row the node must take, or {@link #FREE}.
     */
    protected int fixedRow(OrthogonalCore core, Node v) {
        return FREE;
    }

    private static int[] besideAll(Map occupied) {
        int maxCol = Integer.MIN_VALUE, minRow = Integer.MAX_VALUE;
        for (java.util.Iterator it = occupied.keySet().iterator(); it.hasNext(); ) {
            long key = ((Long) it.next()).longValue();
            maxCol = Math.max(maxCol, (int) (key >> 32));
            minRow = Math.min(minRow, (int) key);
        }
        return new int[]{maxCol + 2, minRow};
    }

    static void occupy(OrthogonalCore core, Node v, int[] c, Map occupied) {
        core.setCell(v, c[0], c[1]);
        occupied.put(key(c[0], c[1]), v);
    }

    static Long key(int col, int row) {
        return Long.valueOf(((long) col << 32) | (row & 0xffffffffL));
    }

    private static List placedNeighbours(OrthogonalCore core, Node v) {
        List placed = new ArrayList();
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            Node w = ec.edge().opposite(v);
            if (w != v && core.cell(w) != null) {
                placed.add(core.cell(w));
            }
        }
        return placed;
    }

    /**
     * Searches the rings around the neighbours' barycenter for the free cell of least cost. The
     * cell in <code>current</code>, if given, counts as free.
     */
    private int[] bestFreeCell(OrthogonalCore core, Node v, List placed, Map occupied, int[] current) {
        double bc = 0, br = 0;
        for (int i = 0; i < placed.size(); i++) {
            bc += ((int[]) placed.get(i))[0];
            br += ((int[]) placed.get(i))[1];
        }
        int cc = (int) Math.round(bc / placed.size());
        int cr = (int) Math.round(br / placed.size());
        int row = fixedRow(core, v);
        if (row != FREE) {
            cr = row;
        }
        int[] best = null;
        double bestCost = Double.MAX_VALUE;
        int foundAt = -1;
        for (int d = 0; foundAt < 0 || d <= foundAt + 1; d++) {
            for (int dc = -d; dc <= d; dc++) {
                for (int dr = -d; dr <= d; dr++) {
                    if (Math.max(Math.abs(dc), Math.abs(dr)) != d || (row != FREE && dr != 0)) {
                        continue;
                    }
                    int col = cc + dc, cellRow = cr + dr;
                    Object holder = occupied.get(key(col, cellRow));
                    boolean free = holder == null
                            || (current != null && current[0] == col && current[1] == cellRow);
                    if (!free) {
                        continue;
                    }
                    double cost = cost(col, cellRow, placed);
                    if (cost < bestCost) {
                        bestCost = cost;
                        best = new int[]{col, cellRow};
                        if (foundAt < 0) {
                            foundAt = d;
                        }
                    }
                }
            }
        }
        return best;
    }

    private double cost(int col, int row, List placed) {
        double cost = 0;
        for (int i = 0; i < placed.size(); i++) {
            int[] c = (int[]) placed.get(i);
            int dc = Math.abs(c[0] - col), dr = Math.abs(c[1] - row);
            double length = dc + dr;
            if (compactEdges) {
                length *= 2;
            }
            cost += length;
            boolean inLine = dc == 0 || dr == 0;
            if (bendMinimizing && inLine) {
                cost -= 0.5;
            }
            if (spread && !inLine && dc + dr < 3) {
                cost += 1;
            }
        }
        return cost;
    }

    /**
     * Runs the improvement passes, then turns the grid if asked to.
     */
    void finish(OrthogonalCore core, Map occupied) {
        finish(core, occupied, null);
    }

    void finish(OrthogonalCore core, Map occupied, java.util.Set fixed) {
        LayoutGraph graph = core.graph();
        int n = passes < 0 ? 2 : passes;
        for (int p = 0; p < n; p++) {
            boolean moved = false;
            for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node v = nc.node();
                List placed = placedNeighbours(core, v);
                if (placed.isEmpty() || (fixed != null && fixed.contains(v))) {
                    continue;
                }
                int[] old = core.cell(v);
                int[] best = bestFreeCell(core, v, placed, occupied, old);
                if (cost(best[0], best[1], placed) < cost(old[0], old[1], placed)) {
                    occupied.remove(key(old[0], old[1]));
                    occupy(core, v, best, occupied);
                    moved = true;
                }
            }
            if (!moved) {
                break;
            }
        }
        if (rotate) {
            int minC = Integer.MAX_VALUE, maxC = Integer.MIN_VALUE, minR = Integer.MAX_VALUE, maxR = Integer.MIN_VALUE;
            for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                int[] c = core.cell(nc.node());
                minC = Math.min(minC, c[0]);
                maxC = Math.max(maxC, c[0]);
                minR = Math.min(minR, c[1]);
                maxR = Math.max(maxR, c[1]);
            }
            if (maxR - minR > maxC - minC) {
                for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    int[] c = core.cell(nc.node());
                    core.setCell(nc.node(), c[1], c[0]);
                }
            }
        }
    }

    /**
     * Gives the nodes not in <code>skip</code> the cells their current centers fall in: by rank of
     * their coordinates when <code>byRank</code> is set, else by coordinate divided by the pitch.
     * A node whose cell is taken gets the nearest free cell.
     */
    static void snap(OrthogonalCore core, List skip, Map occupied, boolean byRank) {
        LayoutGraph graph = core.graph();
        List nodes = allNodes(graph);
        nodes.removeAll(skip);
        double pitch = core.gridSize() * 4;
        java.util.TreeSet xs = new java.util.TreeSet(), ys = new java.util.TreeSet();
        for (int i = 0; i < nodes.size(); i++) {
            Node v = (Node) nodes.get(i);
            xs.add(Long.valueOf(Math.round(graph.getCenterX(v))));
            ys.add(Long.valueOf(Math.round(graph.getCenterY(v))));
        }
        List xl = new ArrayList(xs), yl = new ArrayList(ys);
        for (int i = 0; i < nodes.size(); i++) {
            Node v = (Node) nodes.get(i);
            int col, row;
            if (byRank) {
                col = xl.indexOf(Long.valueOf(Math.round(graph.getCenterX(v))));
                row = yl.indexOf(Long.valueOf(Math.round(graph.getCenterY(v))));
            } else {
                col = (int) Math.round(graph.getCenterX(v) / pitch);
                row = (int) Math.round(graph.getCenterY(v) / pitch);
            }
            int d = 0;
            int[] c = null;
            while (c == null) {
                for (int dc = -d; dc <= d && c == null; dc++) {
                    for (int dr = -d; dr <= d && c == null; dr++) {
                        if (Math.max(Math.abs(dc), Math.abs(dr)) == d && !occupied.containsKey(key(col + dc, row + dr))) {
                            c = new int[]{col + dc, row + dr};
                        }
                    }
                }
                d++;
            }
            occupy(core, v, c, occupied);
        }
    }
}
