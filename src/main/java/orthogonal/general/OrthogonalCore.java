package orthogonal.general;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Point2;
import app.layout.LayoutGraph;
import layout.tree.TreeComponentLayouter;
import y.c.c.d_2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeMap;

/**
 * Orthogonal core layouter. It keeps a grid representation of the graph (a cell per node, a route
 * through the channels between the cells per edge) and runs the steps that were added to it, in the
 * order they were added: typically a placer ({@link graph.cursor.PlacementStep}) that gives every node a cell,
 * a router ({@link RoutingStep}) that gives every edge its channels and tracks, and a compaction
 * step ({@link y.c.c.f.CompactionStep}) that turns cells, channels and tracks into coordinates. At
 * the end the node centers and the orthogonal edge paths are written to the graph.
 */
public class OrthogonalCore implements y.c.l.LayouterView {

    /** Sides of a node, in the order top, right, bottom, left. */
    public static final int TOP = 0, RIGHT = 1, BOTTOM = 2, LEFT = 3;
    /** Route kinds. */
    public static final int BENT = 0, STRAIGHT_H = 1, STRAIGHT_V = 2, DIRECTED = 3;

    /**
     * The route of one edge in grid terms. A bent route leaves the source vertically into the
     * horizontal channel <code>h</code>, runs along it to the vertical channel <code>v</code>, along
     * that to the target's row and enters the target horizontally. Channel <code>h</code> lies above
     * row <code>h</code>, channel <code>v</code> left of column <code>v</code>. A directed route
     * leaves the source at its bottom (top) into channel <code>h</code>, runs along channel
     * <code>v</code> down (up) to channel <code>h2</code> beside the target and enters the target
     * from its top (bottom).
     */
    public static class Route {
        public int kind;
        public int h, v, h2;
        public int hTrack, vTrack, h2Track;
        public int srcSide, tgtSide;
        /** Offsets of the ports from the node centers, set by the compaction. */
        public double srcOffset, tgtOffset;
    }

    private int gridSize = 25;
    private boolean compactLayout;
    private d_2 spacing = new d_2();
    private TreeComponentLayouter treeLayouter;
    private boolean treeEnabled;
    private boolean dropEmptyLines = true;
    private boolean edgeLabels;
    private boolean nodeLabels;
    private final List steps = new ArrayList();
    private Object[] frozen;
    private boolean nodesOnGrid;
    private final List splitListeners = new ArrayList();
    private final java.util.Set labelNodes = new java.util.HashSet();

    // The grid representation, valid during doLayout(graph).
    private LayoutGraph graph;
    private NodeMap cells;
    private EdgeSet routes;
    private List edges;
    private boolean prelaidOut;
    /** Column centers, row centers, and the left/top bounds and widths of the channels. */
    public double[] colX, rowY, vChanX, vChanW, hChanY, hChanH;
    /** Number of tracks in each channel, counted by the router. */
    public int[] vTracks, hTracks;
    public int cols, rows;

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    public int gridSize() {
        return gridSize;
    }

    public void setCompactLayout(boolean compactLayout) {
        this.compactLayout = compactLayout;
    }

    public boolean isCompactLayout() {
        return compactLayout;
    }

    public void setSpacing(d_2 spacing) {
        this.spacing = spacing;
    }

    public d_2 spacing() {
        return spacing;
    }

    /** Sets the tree layouter that lays out the graph first when {@link #setTreeEnabled(boolean)} is set. */
    public void setTreeLayouter(TreeComponentLayouter treeLayouter) {
        this.treeLayouter = treeLayouter;
    }

    public void setTreeEnabled(boolean treeEnabled) {
        this.treeEnabled = treeEnabled;
    }

    /** Whether rows and columns left without nodes are dropped from the grid. */
    public void setDropEmptyLines(boolean dropEmptyLines) {
        this.dropEmptyLines = dropEmptyLines;
    }

    public boolean dropsEmptyLines() {
        return dropEmptyLines;
    }

    /** Whether edge labels need room: the channels get wider tracks. */
    public void setEdgeLabels(boolean edgeLabels) {
        this.edgeLabels = edgeLabels;
    }

    /** Whether node labels need room: the node cells make room for the labels' boxes. */
    public void setNodeLabels(boolean nodeLabels) {
        this.nodeLabels = nodeLabels;
    }

    public boolean hasEdgeLabels() {
        return edgeLabels;
    }

    public void add(y.c.c.d.ParallelEdgeSorter step) {
        addStep(step);
    }

    public void add(graph.cursor.PlacementStep step) {
        addStep(step);
    }

    public void add(RoutingStep step) {
        addStep(step);
    }

    public void add(y.c.c.f.CompactionStep step) {
        addStep(step);
    }

    public void add(y.c.c.f.PostCompactionStep step) {
        addStep(step);
    }

    private void addStep(Object step) {
        if (step != null) {
            steps.add(step);
        }
    }

    /**
     * Ends the configuration: the steps added so far are the ones that run.
     */
    public void freeze() {
        frozen = steps.toArray();
    }

    /**
     * Runs the steps on the graph and writes the node centers and edge paths.
     */
    public void doLayout(LayoutGraph graph) {
        if (frozen == null) {
            freeze();
        }
        this.graph = graph;
        y.c.c.f.EdgeLabelKeeper labelKeeper = null;
        FlowGraph flow = null;
        y.graph.DataMap labelBoxes = graph.getDataProvider(app.layout.LayoutKeys.edgeLabelLayoutKey);
        if (edgeLabels && labelBoxes != null) {
            // Every labeled edge gets a node per label, as large as the label, so that the grid
            // keeps the other nodes and edges off the labels.
            flow = new FlowGraph(graph);
            labelKeeper = new y.c.c.f.EdgeLabelKeeper();
            labelKeeper.setFlowGraph(flow);
            labelKeeper.collectLabels(this, labelBoxes, gridSize);
            labelKeeper.splitLabeledEdges();
        }
        cells = graph.createNodeMap();
        routes = graph.createEdgeMap();
        edges = new ArrayList();
        for (y.graph.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (!ec.edge().isSelfLoop()) {
                edges.add(ec.edge());
            }
        }
        prelaidOut = false;
        try {
            if (treeEnabled && treeLayouter != null && graph.nodeCount() > 0 && treeLayouter.canLayout(graph)) {
                treeLayouter.doLayout(graph);
                prelaidOut = true;
            }
            for (int i = 0; i < frozen.length; i++) {
                Object step = frozen[i];
                if (step instanceof graph.cursor.PlacementStep) {
                    ((graph.cursor.PlacementStep) step).assignCells(this);
                } else if (step instanceof RoutingStep) {
                    ((RoutingStep) step).routeEdges(this);
                } else if (step instanceof y.c.c.f.CompactionStep) {
                    ((y.c.c.f.CompactionStep) step).compact(this);
                } else if (step instanceof y.c.c.f.PostCompactionStep) {
                    ((y.c.c.f.PostCompactionStep) step).apply(this);
                } else if (step instanceof y.c.c.d.ParallelEdgeSorter) {
                    ((y.c.c.d.ParallelEdgeSorter) step).sort(this);
                }
            }
            if (colX != null) {
                write();
                if (labelKeeper != null) {
                    flow.readShapes();
                    labelKeeper.placeLabels(new app.layout.flow.EdgeLabelPlacer());
                }
            }
        } finally {
            if (labelKeeper != null) {
                labelKeeper.dispose();
                flow.dispose();
                labelNodes.clear();
            }
            graph.disposeNodeMap(cells);
            graph.disposeEdgeMap(routes);
            this.graph = null;
        }
    }

    public LayoutGraph graph() {
        return graph;
    }

    public LayoutGraph getLayoutGraph() {
        return graph;
    }

    public void addSplitListener(graph.cursor.EdgeSplitListener listener) {
        splitListeners.add(listener);
    }

    public void removeSplitListener(graph.cursor.EdgeSplitListener listener) {
        splitListeners.remove(listener);
    }

    /** Self-loops get no route from the core, so they are not split. */
    public boolean isKeptWhole(Edge edge) {
        return edge.isSelfLoop();
    }

    public void markLabelNode(Node node) {
        labelNodes.add(node);
    }

    /** Whether the graph was laid out by the tree layouter before the steps ran. */
    public boolean isPrelaidOut() {
        return prelaidOut;
    }

    /** The edges that get a route (all but self-loops), in routing order. */
    public List edges() {
        return edges;
    }

    public int[] cell(Node v) {
        return (int[]) cells.get(v);
    }

    public void setCell(Node v, int col, int row) {
        cells.set(v, new int[]{col, row});
    }

    public Route route(Edge e) {
        return (Route) routes.get(e);
    }

    public void setRoute(Edge e, Route r) {
        routes.set(e, r);
    }

    public boolean nodesOnGrid() {
        return nodesOnGrid;
    }

    public void setNodesOnGrid(boolean nodesOnGrid) {
        this.nodesOnGrid = nodesOnGrid;
    }

    /**
     * Width of the node's cell: the node's width, or its widest label's when node labels need
     * room and that is wider.
     */
    public double cellWidth(Node v) {
        double w = graph.getWidth(v);
        app.layout.PortSource[] labels = nodeLabels ? graph.getNodeLabels(v) : null;
        for (int i = 0; labels != null && i < labels.length; i++) {
            w = Math.max(w, labels[i].getBounds().getWidth());
        }
        return w;
    }

    /**
     * Height of the node's cell: the node's height, plus room for its highest label above and
     * below it when node labels need room.
     */
    public double cellHeight(Node v) {
        double h = 0;
        app.layout.PortSource[] labels = nodeLabels ? graph.getNodeLabels(v) : null;
        for (int i = 0; labels != null && i < labels.length; i++) {
            h = Math.max(h, labels[i].getBounds().getHeight());
        }
        return graph.getHeight(v) + 2 * h;
    }

    /**
     * Writes the node centers and, for every routed edge, its ports and bends.
     */
    private void write() {
        for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            int[] c = cell(v);
            graph.setCenterCoords(v, colX[c[0]], rowY[c[1]]);
        }
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            Route r = route(e);
            if (r == null) {
                continue;
            }
            Node s = e.source();
            Node t = e.target();
            double sx = graph.getCenterX(s), sy = graph.getCenterY(s);
            double tx = graph.getCenterX(t), ty = graph.getCenterY(t);
            Config points = new Config();
            if (r.kind == STRAIGHT_H) {
                double y = sy + r.srcOffset;
                points.add(new Point2(tx > sx ? sx + graph.getWidth(s) / 2 : sx - graph.getWidth(s) / 2, y));
                points.add(new Point2(tx > sx ? tx - graph.getWidth(t) / 2 : tx + graph.getWidth(t) / 2, y));
            } else if (r.kind == STRAIGHT_V) {
                double x = sx + r.srcOffset;
                points.add(new Point2(x, ty > sy ? sy + graph.getHeight(s) / 2 : sy - graph.getHeight(s) / 2));
                points.add(new Point2(x, ty > sy ? ty - graph.getHeight(t) / 2 : ty + graph.getHeight(t) / 2));
            } else if (r.kind == DIRECTED) {
                double x1 = sx + r.srcOffset;
                double x2 = tx + r.tgtOffset;
                double yh = track(hChanY[r.h], hChanH[r.h], r.hTrack, hTracks[r.h]);
                points.add(new Point2(x1, r.srcSide == BOTTOM ? sy + graph.getHeight(s) / 2 : sy - graph.getHeight(s) / 2));
                points.add(new Point2(x1, yh));
                if (r.h != r.h2) {
                    double xv = track(vChanX[r.v], vChanW[r.v], r.vTrack, vTracks[r.v]);
                    double yh2 = track(hChanY[r.h2], hChanH[r.h2], r.h2Track, hTracks[r.h2]);
                    points.add(new Point2(xv, yh));
                    points.add(new Point2(xv, yh2));
                    yh = yh2;
                }
                points.add(new Point2(x2, yh));
                points.add(new Point2(x2, r.tgtSide == TOP ? ty - graph.getHeight(t) / 2 : ty + graph.getHeight(t) / 2));
            } else {
                double x1 = sx + r.srcOffset;
                double y1 = r.srcSide == BOTTOM ? sy + graph.getHeight(s) / 2 : sy - graph.getHeight(s) / 2;
                double yh = track(hChanY[r.h], hChanH[r.h], r.hTrack, hTracks[r.h]);
                double xv = track(vChanX[r.v], vChanW[r.v], r.vTrack, vTracks[r.v]);
                double y2 = ty + r.tgtOffset;
                double x2 = r.tgtSide == LEFT ? tx - graph.getWidth(t) / 2 : tx + graph.getWidth(t) / 2;
                points.add(new Point2(x1, y1));
                points.add(new Point2(x1, yh));
                points.add(new Point2(xv, yh));
                points.add(new Point2(xv, y2));
                points.add(new Point2(x2, y2));
            }
            graph.setEdgePoints(e, points);
        }
    }

    /** Position of track <code>index</code> of <code>count</code> evenly spread in a channel. */
    private static double track(double start, double width, int index, int count) {
        return start + (index + 1) * width / (count + 1);
    }
}
