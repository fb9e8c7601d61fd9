package app.layout.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.layout.LayoutGraph;
import orthogonal.general.OrthogonalCore;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Node;

/**
 * Compaction of the orthogonal layout. Every column is as wide as its widest node and every row as
 * high as its highest (or all as wide and high as the largest node when aligned); every channel is
 * as wide as its tracks need, at least a grid size. The ports of each node side are spread over
 * the side in the order of the routes that use them, a straight edge keeping the side's middle.
 */
public class GridCompactor implements y.c.c.f.CompactionStep {

    /**
     * Data provider key for the least distance between two tracks of a channel, an int for each
     * node; the largest counts.
     */
    public static final Object MIN_TRACK_DISTANCE_DPKEY = "app.layout.flow.s.MIN_TRACK_DISTANCE_DPKEY";

    /** Alignment value: all columns and rows as large as the largest node. */
    public static final int ALIGNED = 2;

    private int alignment = 3;
    private short channelMode;
    private short leastChannel;
    private int leastPixels;
    private boolean sortPorts = true;
    private boolean edgeGroups;
    private y.c.c.e.EdgeGroupReader groups;

    /**
     * Sets whether the edges of one group share their port (needs {@link #setGroupReader(y.c.c.e.EdgeGroupReader)}).
     */
    public void setEdgeGroups(boolean edgeGroups) {
        this.edgeGroups = edgeGroups;
    }

    /**
     * Sets the channel mode: 1 makes all channels of a direction as wide as the widest, any other
     * value sizes each channel to its tracks.
     */
    public void setChannelMode(short channelMode) {
        this.channelMode = channelMode;
    }

    public void setGroupReader(y.c.c.e.EdgeGroupReader groups) {
        this.groups = groups;
    }

    /**
     * Sets the least width of a channel in grid sizes; values below 1 count as 1.
     */
    public void setMinChannelWidth(short leastChannel) {
        this.leastChannel = leastChannel;
    }

    /**
     * Sets the alignment: {@link #ALIGNED} for a uniform grid, any other value for columns and rows
     * sized to their nodes.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Sets the least width of a channel in pixels; it takes the place of the grid-size based least
     * width when larger.
     */
    public void setMinChannelPixels(int leastWidth) {
        this.leastPixels = leastWidth;
    }

    /**
     * Sets whether the ports of a node side are ordered by where their edges go (the default) or
     * kept in the order the edges were routed.
     */
    public void setSortPorts(boolean sortPorts) {
        this.sortPorts = sortPorts;
    }

    public void compact(OrthogonalCore core) {
        LayoutGraph graph = core.graph();
        int cols = core.cols, rows = core.rows;
        double[] colW = new double[cols], rowH = new double[rows];
        double maxW = 0, maxH = 0;
        for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            int[] c = core.cell(v);
            colW[c[0]] = Math.max(colW[c[0]], core.cellWidth(v));
            rowH[c[1]] = Math.max(rowH[c[1]], core.cellHeight(v));
            maxW = Math.max(maxW, core.cellWidth(v));
            maxH = Math.max(maxH, core.cellHeight(v));
        }
        if (alignment == ALIGNED) {
            java.util.Arrays.fill(colW, maxW);
            java.util.Arrays.fill(rowH, maxH);
        }
        double least = 1;
        DataMap dm = graph.getDataProvider(MIN_TRACK_DISTANCE_DPKEY);
        for (y.graph.NodeCursor nc = graph.nodes(); dm != null && nc.ok(); nc.next()) {
            least = Math.max(least, dm.getInt(nc.node()));
        }
        double factor = core.hasEdgeLabels() ? 2 : 1;
        double trackX = Math.max(least, core.spacing().getHorizontalDistance()) * factor;
        double trackY = Math.max(least, core.spacing().getVerticalDistance()) * factor;
        double leastWidth = Math.max(leastPixels, core.gridSize() * Math.max(1, leastChannel));
        core.vChanW = channels(core.vTracks, trackX, leastWidth);
        core.hChanH = channels(core.hTracks, trackY, leastWidth);
        core.vChanX = new double[cols + 1];
        core.hChanY = new double[rows + 1];
        core.colX = new double[cols];
        core.rowY = new double[rows];
        place(core.vChanX, core.vChanW, core.colX, colW, core.nodesOnGrid() ? core.gridSize() : 0);
        place(core.hChanY, core.hChanH, core.rowY, rowH, core.nodesOnGrid() ? core.gridSize() : 0);
        ports(core);
    }

    private double[] channels(int[] tracks, double track, double least) {
        double[] w = new double[tracks.length];
        double max = 0;
        for (int i = 0; i < w.length; i++) {
            w[i] = Math.max(least, (tracks[i] + 1) * track);
            max = Math.max(max, w[i]);
        }
        if (channelMode == 1) {
            java.util.Arrays.fill(w, max);
        }
        return w;
    }

    /**
     * Lays channel, line, channel, ... one after the other; on a grid each line center is moved
     * forward to the next grid point and the channel before it grows.
     */
    private static void place(double[] chanStart, double[] chanW, double[] center, double[] lineW, double grid) {
        double x = 0;
        for (int i = 0; i < center.length; i++) {
            chanStart[i] = x;
            double c = x + chanW[i] + lineW[i] / 2;
            if (grid > 0) {
                c = Math.ceil(c / grid) * grid;
                chanW[i] = c - lineW[i] / 2 - x;
            }
            center[i] = c;
            x = c + lineW[i] / 2;
        }
        chanStart[center.length] = x;
    }

    /**
     * Spreads the ports of every node side. A side's ends are sorted by the way their routes turn
     * and by their tracks, so that they nest; a straight edge takes the middle of the side, the
     * ends that turn towards the side's start before it and the others after it.
     */
    private void ports(final OrthogonalCore core) {
        LayoutGraph graph = core.graph();
        Map sides = new HashMap();
        List edges = core.edges();
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            OrthogonalCore.Route r = core.route(e);
            side(sides, e.source(), r.srcSide).add(new Object[]{e, Boolean.TRUE});
            side(sides, e.target(), r.tgtSide).add(new Object[]{e, Boolean.FALSE});
        }
        for (java.util.Iterator it = sides.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            List key = (List) entry.getKey();
            final Node v = (Node) key.get(0);
            final int side = ((Integer) key.get(1)).intValue();
            List ends = (List) entry.getValue();
            final boolean horizontalSide = side == OrthogonalCore.TOP || side == OrthogonalCore.BOTTOM;
            if (sortPorts) Collections.sort(ends, (a, b) -> {
                double[] x = turn(core, v, (Object[]) a, horizontalSide), y = turn(core, v, (Object[]) b, horizontalSide);
                return x[0] != y[0] ? Double.compare(x[0], y[0]) : Double.compare(x[1], y[1]);
            });
            List slots = new ArrayList();
            Map slotOf = new HashMap();
            // the number of slots before the straight edge, -1 without one
            int straight = -1;
            for (int i = 0; i < ends.size(); i++) {
                Object[] end = (Object[]) ends.get(i);
                OrthogonalCore.Route r = core.route((Edge) end[0]);
                if (r.kind == OrthogonalCore.STRAIGHT_H || r.kind == OrthogonalCore.STRAIGHT_V) {
                    straight = slots.size();
                    continue;
                }
                Object slotKey = end;
                if (edgeGroups && groups != null) {
                    Object g = groups.groupOf(graph, (Edge) end[0], ((Boolean) end[1]).booleanValue());
                    if (g != null) slotKey = g;
                }
                Integer slot = (Integer) slotOf.get(slotKey);
                if (slot == null) {
                    slot = Integer.valueOf(slots.size());
                    slotOf.put(slotKey, slot);
                    slots.add(slotKey);
                }
                end = new Object[]{end[0], end[1], slot};
                ends.set(i, end);
            }
            int m = slots.size();
            int half = Math.max(straight, m - straight);
            int count = straight >= 0 ? 2 * half + 1 : m;
            double length = horizontalSide ? graph.getWidth(v) : graph.getHeight(v);
            for (int i = 0; i < ends.size(); i++) {
                Object[] end = (Object[]) ends.get(i);
                OrthogonalCore.Route r = core.route((Edge) end[0]);
                double offset = 0;
                if (r.kind == OrthogonalCore.BENT || r.kind == OrthogonalCore.DIRECTED) {
                    int slot = ((Integer) end[2]).intValue();
                    if (straight >= 0) {
                        slot += slot < straight ? half - straight : half + 1 - straight;
                    }
                    offset = -length / 2 + (slot + 1) * length / (count + 1);
                }
                if (((Boolean) end[1]).booleanValue()) {
                    r.srcOffset = offset;
                } else {
                    r.tgtOffset = offset;
                }
            }
        }
    }

    private static List side(Map sides, Node v, int side) {
        List key = java.util.Arrays.asList(new Object[]{v, Integer.valueOf(side)});
        List ends = (List) sides.get(key);
        if (ends == null) {
            ends = new ArrayList();
            sides.put(key, ends);
        }
        return ends;
    }

    /**
     * The sort key of an edge end on a side: first the way its route turns along the side after
     * leaving it (-1 towards the side's start, 1 towards its end, 0 for a straight edge), then
     * its distance from the node at the turn, nearest first for -1 and last for 1.
     */
    private static double[] turn(OrthogonalCore core, Node v, Object[] end, boolean horizontalSide) {
        OrthogonalCore.Route r = core.route((Edge) end[0]);
        if (r.kind != OrthogonalCore.BENT && r.kind != OrthogonalCore.DIRECTED) {
            return new double[]{0, 0};
        }
        int[] c = core.cell(v);
        double way = heading(core, end, horizontalSide) < (horizontalSide ? core.colX[c[0]] : core.rowY[c[1]]) ? -1 : 1;
        double at;
        if (horizontalSide) {
            boolean first = ((Boolean) end[1]).booleanValue() || r.h == r.h2;
            int h = first ? r.h : r.h2, track = first ? r.hTrack : r.h2Track;
            at = core.hChanY[h] + (track + 1) * core.hChanH[h] / (core.hTracks[h] + 1) - core.rowY[c[1]];
        } else {
            at = core.vChanX[r.v] + (r.vTrack + 1) * core.vChanW[r.v] / (core.vTracks[r.v] + 1) - core.colX[c[0]];
        }
        return new double[]{way, -way * Math.abs(at)};
    }

    /**
     * The coordinate along a side that an edge end heads to: for a top or bottom side the x of its
     * vertical channel track, for a left or right side the y of its horizontal channel track.
     */
    private static double heading(OrthogonalCore core, Object[] end, boolean horizontalSide) {
        OrthogonalCore.Route r = core.route((Edge) end[0]);
        if (r.kind == OrthogonalCore.DIRECTED) {
            // a directed end heads to the other end's column when it runs straight down
            Edge e = (Edge) end[0];
            Node other = ((Boolean) end[1]).booleanValue() ? e.target() : e.source();
            return r.h == r.h2 ? core.colX[core.cell(other)[0]]
                    : core.vChanX[r.v] + (r.vTrack + 1) * core.vChanW[r.v] / (core.vTracks[r.v] + 1);
        }
        if (r.kind != OrthogonalCore.BENT) {
            return 0;
        }
        if (horizontalSide) {
            return core.vChanX[r.v] + (r.vTrack + 1) * core.vChanW[r.v] / (core.vTracks[r.v] + 1);
        }
        return core.hChanY[r.h] + (r.hTrack + 1) * core.hChanH[r.h] / (core.hTracks[r.h] + 1);
    }
}
