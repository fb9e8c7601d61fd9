package app.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import app.cursor.GraphEditor;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import layout.grouping.ContainmentMap;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Layout stage that places the partial nodes of a graph into the fixed drawing of the other nodes.
 * The core layouter arranges the subgraph of the partial nodes; each connected part of it is then
 * moved as one block to the free place nearest to the fixed nodes it is joined to, within the rows
 * that a {@link RowLayout} gives its nodes among the rows of the fixed nodes. Fixed nodes keep their
 * boxes; edges between a partial and a fixed node are made straight.
 */
public class PartialLayouter extends AbstractLayoutStage {

    /** Key of the data map that marks the partial nodes (boolean per node). */
    public static final Object partialNodesKey = "app.layout.labeling.PartialLayouter.PARTIAL_NODES_DPKEY";

    /** Key of the data map that marks the directed edges (boolean per edge). */
    public static final Object directedEdgesKey = "app.layout.labeling.PartialLayouter.DIRECTED_EDGES_DPKEY";

    /** Key of the data map that marks the edges to route anew (boolean per edge); they are made straight. */
    public static final Object partialEdgesKey = "app.layout.labeling.PartialLayouter.PARTIAL_EDGES_DPKEY";

    /** Shared flag read by the partial layout steps. */
    public static boolean debugFlag = false;

    private double minimalNodeDistance = 10;

    public PartialLayouter() {
    }

    public PartialLayouter(final LayouterKeys coreLayouter) {
        super(coreLayouter);
    }

    /** Sets the least free space kept between a placed node and any other node. */
    public void setMinimalNodeDistance(final double distance) {
        this.minimalNodeDistance = distance;
    }

    public boolean canLayout(final LayoutGraph graph) {
        return true;
    }

    /** Runs {@link #performLayout(LayoutGraph)} inside the orientation step of the core layouter. */
    public void doLayout(final LayoutGraph graph) {
        if (getChild() == null) {
            performLayout(graph);
        } else {
            new LayoutStepHandler(this, getChild()).doLayout(graph);
        }
    }

    /** Lays out the partial nodes and moves each of their connected parts into a free place. */
    void performLayout(final LayoutGraph graph) {
        final DataMap partial = graph.getDataMap(partialNodesKey);
        if (partial == null) return;
        final List fixedBoxes = new ArrayList();
        final List partialNodes = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (partial.getBool(nc.node())) partialNodes.add(nc.node());
            else fixedBoxes.add(box(graph, nc.node()));
        }
        if (partialNodes.isEmpty()) return;

        // The core layouter sees only the partial nodes and the edges among them; the node and edge
        // order of the graph, which it and the row layout change by hiding, is put back afterwards.
        final NodeMap nodeOrder = graph.createNodeMap();
        final EdgeSet edgeOrder = graph.createEdgeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) nodeOrder.setInt(nc.node(), nc.node().index());
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) edgeOrder.setInt(ec.edge(), ec.edge().index());
        if (getChild() != null) {
            final GraphEditor hider = new GraphEditor(graph);
            final List fixed = new ArrayList();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                if (!partial.getBool(nc.node())) fixed.add(nc.node());
            }
            for (int i = 0; i < fixed.size(); i++) hider.hide((Node) fixed.get(i));
            getChild().doLayout(graph);
            hider.unhideAll();
        }
        // The rows of the fixed nodes (and the directed edges) bound the place of each part.
        final RowLayout rows = new RowLayout(minimalNodeDistance);
        rows.layout(graph, new ContainmentMap(graph));
        graph.sortNodes((v, w) -> nodeOrder.getInt(v) - nodeOrder.getInt(w));
        graph.sortEdges((e, f) -> edgeOrder.getInt(e) - edgeOrder.getInt(f));
        graph.disposeNodeMap(nodeOrder);
        graph.disposeEdgeMap(edgeOrder);

        final Rectangle2D drawing = union(fixedBoxes);
        final NodeMap placed = graph.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) placed.setBool(nc.node(), !partial.getBool(nc.node()));
        final NodeMap seen = graph.createNodeMap();
        for (int i = 0; i < partialNodes.size(); i++) {
            final Node start = (Node) partialNodes.get(i);
            if (seen.getBool(start)) continue;
            final List queue = new ArrayList();
            queue.add(start);
            seen.setBool(start, true);
            for (int j = 0; j < queue.size(); j++) {
                for (EdgeCursor ec = ((Node) queue.get(j)).edges(); ec.ok(); ec.next()) {
                    final Node other = ec.edge().opposite((Node) queue.get(j));
                    if (partial.getBool(other) && !seen.getBool(other)) {
                        seen.setBool(other, true);
                        queue.add(other);
                    }
                }
            }
            final NodeList part = new NodeList();
            for (int j = 0; j < queue.size(); j++) part.add(queue.get(j));
            place(graph, part, partial, rows, placed, drawing);
        }
        graph.disposeNodeMap(seen);
        graph.disposeNodeMap(placed);
        final DataMap partialEdges = graph.getDataMap(partialEdgesKey);
        for (EdgeCursor ec = graph.edges(); partialEdges != null && ec.ok(); ec.next()) {
            if (partialEdges.getBool(ec.edge())) graph.setEdgePoints(ec.edge(), straight(graph, ec.edge()));
        }
    }

    /**
     * Moves one connected part of partial nodes next to its fixed neighbours, into the rows that the
     * {@link RowLayout} gives its nodes (below the sources and above the targets of the directed
     * edges), and lets the {@link OrthogonalEdgeRouter} shift it from there into the nearest free
     * place within these rows.
     */
    private void place(final LayoutGraph graph, final NodeList part, final DataMap partial, final RowLayout rows,
                       final NodeMap placed, final Rectangle2D drawing) {
        Rectangle2D bounds = null;
        for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
            if (bounds == null) bounds = box(graph, nc.node());
            else bounds.add(box(graph, nc.node()));
        }
        // The nodes with an edge to a fixed node that the rows are layered by (every edge when no
        // edge is marked directed): their rows bound the part.
        final DataMap directed = graph.getDataMap(directedEdgesKey);
        final NodeList pinned = new NodeList();
        double tx = 0, ty = 0;
        int count = 0;
        for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
            for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                final Node other = e.opposite(nc.node());
                if (partial.getBool(other)) continue;
                tx += graph.getCenterX(other);
                ty += graph.getCenterY(other);
                count++;
                if (directed == null || directed.getBool(e)) pinned.add(nc.node());
            }
        }
        if (count > 0) {
            tx /= count;
            ty /= count;
        } else if (drawing != null) {
            tx = drawing.getMaxX() + minimalNodeDistance + bounds.getWidth() / 2;
            ty = drawing.getCenterY();
        } else {
            tx = bounds.getCenterX();
            ty = bounds.getCenterY();
        }
        final double[] span = rowSpan(graph, pinned, bounds, rows);
        if (span != null) ty = Math.min(Math.max(ty, span[0] + bounds.getHeight() / 2), span[1] - bounds.getHeight() / 2);

        final double dx = tx - bounds.getCenterX(), dy = ty - bounds.getCenterY();
        for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
            graph.translate(nc.node(), dx, dy);
            for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                final Config bends = new Config();
                if (partial.getBool(e.target())) {
                    for (NodeIterator pc = graph.getLabelList(e).cursor(); pc.ok(); pc.next()) {
                        final Point2 p = (Point2) pc.current();
                        bends.add(new Point2(p.getX() + dx, p.getY() + dy));
                    }
                }
                graph.setBends(e, bends);
            }
            for (EdgeCursor ec = nc.node().inEdges(); ec.ok(); ec.next()) {
                if (!partial.getBool(ec.edge().source())) graph.setBends(ec.edge(), new Config());
            }
        }

        // The part is a group label to the LabelPlacer: its candidate rows lie between the fixed
        // sources above it and the fixed targets below it, free of the placed nodes.
        final EdgeList partEdges = new EdgeList();
        for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
            for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                if (!partial.getBool(ec.edge().opposite(nc.node()))) partEdges.add(ec.edge());
            }
        }
        final Map edgeLists = new HashMap();
        edgeLists.put(part, partEdges);
        final NodeMap noGroups = graph.createNodeMap();
        final LabelPlacer labels = new LabelPlacer();
        labels.setSpacing(minimalNodeDistance);
        if (span != null) labels.setRowBounds(span[0], span[1]);
        final SortedSet candidates = labels.getCandidatePositions(graph, part, part, placed, edgeLists,
            new Point2(tx, ty), true, noGroups, noGroups);
        graph.disposeNodeMap(noGroups);

        final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
        router.setNodeMargin((int) Math.ceil(minimalNodeDistance));
        router.setEdgeDistance((int) Math.ceil(minimalNodeDistance));
        router.route(graph, placed, null, part, null, candidates, true);
        for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
            placed.setBool(nc.node(), true);
            for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                if (!partial.getBool(ec.edge().opposite(nc.node()))) {
                    graph.setEdgePoints(ec.edge(), straight(graph, ec.edge()));
                }
            }
        }
    }

    /**
     * The top and bottom that the part's box may take: each row bound of the given nodes, moved by
     * the node's offset in the part. Where the rows leave no room, the upper bound wins. Null when
     * none of the nodes lies in a row.
     */
    private static double[] rowSpan(final LayoutGraph graph, final NodeList nodes, final Rectangle2D bounds,
                                    final RowLayout rows) {
        double[] span = null;
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            final Rectangle2 row = rows.getRowBounds(nc.node(), graph, null);
            if (row == null) continue;
            if (span == null) span = new double[] {-Double.MAX_VALUE, Double.MAX_VALUE};
            span[0] = Math.max(span[0], row.getY() - (graph.getY(nc.node()) - bounds.getY()));
            span[1] = Math.min(span[1], row.getY() + row.getHeight() + bounds.getMaxY() - graph.getY(nc.node()) - graph.getHeight(nc.node()));
        }
        if (span != null) span[1] = Math.max(span[1], span[0] + bounds.getHeight());
        return span;
    }

    private static Config straight(final LayoutGraph graph, final Edge e) {
        final Config points = new Config();
        points.add(graph.getSourcePoint(e));
        points.add(graph.getTargetPoint(e));
        return points;
    }

    private static Rectangle2D box(final LayoutGraph graph, final Node v) {
        return new Rectangle2D.Double(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v));
    }

    private static Rectangle2D union(final List boxes) {
        Rectangle2D result = null;
        for (int i = 0; i < boxes.size(); i++) {
            if (result == null) result = (Rectangle2D) ((Rectangle2D) boxes.get(i)).clone();
            else result.add((Rectangle2D) boxes.get(i));
        }
        return result;
    }
}
