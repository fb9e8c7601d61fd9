package orthogonal.general;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.geometry.Point2;
import app.layout.PortConstraint2;
import graph.cursor.Bend;
import graph.cursor.EmbeddedGraph;
import layout.tree.TreeComponentLayouter;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeMap;
import app.layout.LayoutGraph;

/**
 * The orthogonal representation of a graph. The grid pipeline's node models read from it, for
 * every node, the edge ends on each of its sides, counted as ends that turn left after leaving the
 * side, run straight on, or turn right. The flow-based classes use its embedding: every edge gets
 * a reverse edge, the out-edges of each node are in clockwise order (from the drawing), and a face
 * lies on the left of each of its edges. For every edge it keeps the angle at its target (in
 * quarter turns, clockwise from its reverse to the next edge of its face), its shape (the
 * directions of its segments, one of <code>^ &gt; _ &lt;</code> each, <code>+</code> for an
 * open end) and a depth and a weight; {@link #updateGraph()} turns the shapes into coordinates.
 */
public class FlowGraph {

    private final Graph graph;
    private EdgeSet infos;
    private NodeMap ranks;
    private NodeMap states;
    private EmbeddedGraph embedding;
    private final EdgeList reverses = new EdgeList();
    private EdgeSet angles, shapes, depths, weights, originals;
    private NodeMap splitNodes;
    private java.util.Set outerFaces;

    /** Least distance between two points of a drawing that {@link #updateGraph()} writes. */
    private static final int MIN_DISTANCE = 20;

    public FlowGraph(Graph graph) {
        this.graph = graph;
        infos = graph.createEdgeMap();
        ranks = graph.createNodeMap();
        states = graph.createNodeMap();
        angles = graph.createEdgeMap();
        shapes = graph.createEdgeMap();
        depths = graph.createEdgeMap();
        weights = graph.createEdgeMap();
        originals = graph.createEdgeMap();
        splitNodes = graph.createNodeMap();
    }

    /**
     * Returns the graph this representation belongs to.
     */
    public Graph getGraph() {
        return graph;
    }

    /**
     * Returns the graph this representation belongs to, a <code>LayoutGraph</code> when it is laid
     * out.
     */
    public Graph getLayoutGraph() {
        return graph;
    }

    /**
     * Whether the node belongs to the graph of this representation.
     */
    public boolean contains(Node n) {
        return n.getGraph() == graph;
    }

    /**
     * Returns the info object of the edge.
     */
    public NodeInfo getInfo(Edge e) {
        NodeInfo info = (NodeInfo) infos.get(e);
        if (info == null) {
            info = createNodeInfo();
            infos.set(e, info);
        }
        return info;
    }

    /**
     * Creates the info object for an edge; subclasses return their own kind.
     */
    protected NodeInfo createNodeInfo() {
        return new NodeInfo();
    }

    public int getState(Node n) {
        return states.getInt(n);
    }

    public void setState(Node n, int state) {
        states.setInt(n, state);
    }

    /**
     * Returns the direction the edge leaves its source in, or {@link Direction#NONE}.
     */
    public Direction getDirection(Edge e) {
        Direction d = getInfo(e).direction;
        return d == null ? Direction.NONE : d;
    }

    /**
     * Reads the sides of the edge ends from the routes of the orthogonal core: every end counts on
     * its side as turning left, running straight or turning right when seen from the node.
     */
    public void readRoutes(OrthogonalCore core) {
        for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            ranks.set(nc.node(), new int[4][3]);
        }
        for (int i = 0; i < core.edges().size(); i++) {
            Edge e = (Edge) core.edges().get(i);
            OrthogonalCore.Route r = core.route(e);
            if (r == null) {
                continue;
            }
            getInfo(e).direction = Direction.fromIndex(r.srcSide);
            int turn = 1;
            if (r.kind == OrthogonalCore.BENT || r.kind == OrthogonalCore.DIRECTED) {
                int[] s = core.cell(e.source()), t = core.cell(e.target());
                int dx = Integer.signum(t[0] - s[0]);
                // leaving downwards, a turn towards smaller x is a right turn
                turn = dx == 0 ? 1 : (r.srcSide == OrthogonalCore.BOTTOM ? 1 - dx : 1 + dx);
            }
            ((int[][]) ranks.get(e.source()))[r.srcSide][turn]++;
            ((int[][]) ranks.get(e.target()))[r.tgtSide][r.kind == OrthogonalCore.BENT ? 2 - turn : turn]++;
        }
    }

    /**
     * Returns for each side (top, right, bottom, left) the number of edge ends that turn left, run
     * straight and turn right.
     */
    public int[][] getSideRanks(Node n) {
        int[][] r = (int[][]) ranks.get(n);
        return r == null ? new int[4][3] : r;
    }

    /**
     * Returns the number of edge ends on each side (top, right, bottom, left).
     */
    public int[] getSideCounts(Node n) {
        int[][] r = getSideRanks(n);
        int[] counts = new int[4];
        for (int i = 0; i < 4; i++) {
            counts[i] = r[i][0] + r[i][1] + r[i][2];
        }
        return counts;
    }

    /**
     * Whether the node needs more room than a grid point: more than one edge end on a side.
     */
    public boolean isBigNode(Node n) {
        int[] counts = getSideCounts(n);
        return counts[0] > 1 || counts[1] > 1 || counts[2] > 1 || counts[3] > 1;
    }

    /**
     * Whether the node has a size of its own that the layout keeps.
     */
    public boolean isPrescribed(Node n) {
        return graph instanceof LayoutGraph && ((LayoutGraph) graph).getWidth(n) > 0 && ((LayoutGraph) graph).getHeight(n) > 0;
    }

    /**
     * Releases the maps of this representation.
     */
    public void dispose() {
        releaseEmbedding();
        graph.disposeEdgeMap(angles);
        graph.disposeEdgeMap(shapes);
        graph.disposeEdgeMap(depths);
        graph.disposeEdgeMap(weights);
        graph.disposeEdgeMap(originals);
        graph.disposeNodeMap(splitNodes);
        graph.disposeEdgeMap(infos);
        graph.disposeNodeMap(ranks);
        graph.disposeNodeMap(states);
    }

    // ----------------------------------------------------
    // the embedding
    // ----------------------------------------------------

    /**
     * Returns the embedding, made on first use: every edge gets a reverse edge, self-loops are
     * hidden, and the out-edges of every node are sorted clockwise by where they point in the
     * drawing.
     */
    public EmbeddedGraph getEmbeddedGraph() {
        if (embedding == null) {
            embedding = new EmbeddedGraph(graph);
            Edge[] edges = graph.getEdgeArray();
            EdgeList kept = new EdgeList();
            for (int i = 0; i < edges.length; i++) {
                if (!edges[i].isSelfLoop()) {
                    reverses.add(embedding.createReverse(edges[i]));
                    originals.set(embedding.getReverse(edges[i]), getOriginalEdge(edges[i]));
                    kept.add(edges[i]);
                    kept.add(embedding.getReverse(edges[i]));
                }
            }
            // self-loops bound no face: they stay hidden while the embedding lives
            embedding.restrictTo(kept);
            if (graph instanceof LayoutGraph) {
                final LayoutGraph lg = (LayoutGraph) graph;
                graph.sortEdges(null, (a, b) -> compareAround(lg, (Edge) a, (Edge) b));
            }
            embedding.calcFaces();
            embedding.setOuterFace(largestFace());
        }
        return embedding;
    }

    /**
     * Order of two out-edges around their node: clockwise, and edges that point the same way (such
     * as parallel edges) by their original edge, mirrored at the other end so that the order stays
     * planar.
     */
    private int compareAround(LayoutGraph lg, Edge a, Edge b) {
        int c = Double.compare(angle(lg, a), angle(lg, b));
        if (c != 0) {
            return c;
        }
        int sign = a.source().index() < a.target().index() ? 1 : -1;
        return sign * Integer.compare(getOriginalEdge(a).index(), getOriginalEdge(b).index());
    }

    private static double angle(LayoutGraph lg, Edge e) {
        return Math.atan2(lg.getCenterY(e.target()) - lg.getCenterY(e.source()), lg.getCenterX(e.target()) - lg.getCenterX(e.source()));
    }

    /**
     * Finds the outer face of every connected part: the face of the part whose outline encloses
     * the largest area, which in a planar drawing is the outer one. Returns the largest of all.
     */
    private Bend largestFace() {
        int[] part = new int[graph.nodeCount()];
        for (int i = 0; i < part.length; i++) {
            part[i] = i;
        }
        for (y.graph.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            part[root(part, ec.edge().source().index())] = root(part, ec.edge().target().index());
        }
        java.util.Map largest = new java.util.HashMap();
        java.util.Map areas = new java.util.HashMap();
        Bend best = null;
        double most = -1;
        for (y.graph.NodeIterator fc = embedding.faces(); fc.ok(); fc.next()) {
            Bend face = (Bend) fc.current();
            double area = 0;
            Integer key = null;
            for (y.graph.EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                area = area + x(e.source()) * y(e.target()) - x(e.target()) * y(e.source());
                key = Integer.valueOf(root(part, e.source().index()));
            }
            area = Math.abs(area);
            Double known = (Double) areas.get(key);
            if (known == null || area > known.doubleValue()) {
                areas.put(key, Double.valueOf(area));
                largest.put(key, face);
            }
            if (area > most) {
                most = area;
                best = face;
            }
        }
        outerFaces = new java.util.HashSet(largest.values());
        return best;
    }

    private static int root(int[] part, int i) {
        while (part[i] != i) {
            part[i] = part[part[i]];
            i = part[i];
        }
        return i;
    }

    /**
     * Whether the face is the outer face of its connected part of the embedding.
     */
    public boolean isOuterFace(Bend face) {
        getEmbeddedGraph();
        return outerFaces.contains(face);
    }

    private double x(Node v) {
        return graph instanceof LayoutGraph ? ((LayoutGraph) graph).getCenterX(v) : 0;
    }

    private double y(Node v) {
        return graph instanceof LayoutGraph ? ((LayoutGraph) graph).getCenterY(v) : 0;
    }

    /**
     * Removes the reverse edges the embedding made and drops the embedding.
     */
    private void releaseEmbedding() {
        if (embedding != null) {
            for (y.graph.EdgeCursor ec = reverses.edges(); ec.ok(); ec.next()) {
                if (ec.edge().getGraph() == graph) {
                    graph.removeEdge(ec.edge());
                }
            }
            reverses.clear();
            embedding.dispose();
            embedding = null;
        }
    }

    /**
     * Returns the reverse of the edge in the embedding.
     */
    public Edge getReverse(Edge e) {
        return getEmbeddedGraph().getReverse(e);
    }

    /**
     * Returns the edge of the input graph the given edge stands for: itself, or the edge that was
     * split or reversed into it.
     */
    public Edge getOriginalEdge(Edge e) {
        Edge o = (Edge) originals.get(e);
        return o == null ? e : o;
    }

    /**
     * Whether the edge stands for another edge: a piece of a split edge, or a reverse edge.
     */
    public boolean isSplitEdge(Edge e) {
        return originals.get(e) != null;
    }

    /**
     * Returns the angle at the target of the edge, in quarter turns clockwise from its reverse to
     * the next edge of its face (4 at a node with one edge).
     */
    public int getAngle(Edge e) {
        return angles.getInt(e);
    }

    public void setAngle(Edge e, int quarterTurns) {
        angles.setInt(e, quarterTurns);
    }

    // ----------------------------------------------------
    // node kinds
    // ----------------------------------------------------

    /**
     * Whether the node was made by {@link #addDummyNode(Edge)}.
     */
    public boolean isSplitNode(Node n) {
        return splitNodes.getBool(n);
    }

    /**
     * Whether the node stands for a bend: a dummy node with two edges.
     */
    public boolean isBend(Node n) {
        return isDummy(n) && n.degree() - reverseDegree(n) == 2;
    }

    /**
     * Whether the node stands for a crossing of two edges: a dummy node with more than two edges.
     */
    public boolean isCrossing(Node n) {
        return isDummy(n) && n.degree() - reverseDegree(n) > 2;
    }

    /**
     * Whether the node stands for the port at the end of an edge: a dummy node with one edge.
     */
    public boolean isPort(Node n) {
        return isDummy(n) && n.degree() - reverseDegree(n) == 1;
    }

    private boolean isDummy(Node n) {
        DataMap dummies = graph.getDataProvider(TreeComponentLayouter.dummyNodeKey);
        return dummies != null && dummies.getBool(n);
    }

    private int reverseDegree(Node n) {
        int count = 0;
        for (y.graph.EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
            if (embedding != null && embedding.isReversed(ec.edge())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether an edge at the node has a port constraint at it.
     */
    public boolean hasFixedPorts(Node n) {
        DataMap sources = graph.getDataProvider(PortConstraint2.SOURCE_KEY);
        DataMap targets = graph.getDataProvider(PortConstraint2.TARGET_KEY);
        for (y.graph.EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
            if (sources != null && sources.get(ec.edge()) != null) {
                return true;
            }
        }
        for (y.graph.EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
            if (targets != null && targets.get(ec.edge()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the edge by a new node: the edge ends at the new node and a new edge runs from it to
     * the old target. Both pieces stand for the edge's original edge.
     */
    public void addDummyNode(Edge e) {
        Node split = graph.createNode();
        splitNodes.setBool(split, true);
        Node target = e.target();
        graph.changeEdge(e, e.source(), split);
        Edge rest = graph.createEdge(split, target);
        originals.set(rest, getOriginalEdge(e));
        depths.setInt(rest, depths.getInt(e));
        weights.setInt(rest, weights.getInt(e));
    }

    /**
     * Splits the edge by <code>count</code> new nodes, as {@link #addDummyNode(Edge)} does, and
     * returns the pieces in order from source to target; the first piece is the edge itself.
     */
    public Edge[] splitEdge(Edge e, int count) {
        Edge[] pieces = new Edge[count + 1];
        pieces[0] = e;
        for (int i = 1; i <= count; i++) {
            addDummyNode(pieces[i - 1]);
            pieces[i] = pieces[i - 1].target().firstOutEdge();
        }
        return pieces;
    }

    /**
     * Undoes {@link #addDummyNode(Edge)}: the piece into the split node runs on to the target of
     * the piece out of it, which is removed with the node.
     */
    public void removeDummyNode(Node split) {
        Edge in = null, out = null;
        for (y.graph.EdgeCursor ec = split.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (embedding == null || !embedding.isReversed(e)) {
                if (e.target() == split) {
                    in = e;
                } else {
                    out = e;
                }
            }
        }
        if (in == null || out == null || !isSplitNode(split)) {
            return;
        }
        Config path = null;
        if (graph instanceof LayoutGraph) {
            path = joinedPath((LayoutGraph) graph, in, out);
        }
        graph.changeEdge(in, in.source(), out.target());
        graph.removeNode(split);
        if (path != null) {
            ((LayoutGraph) graph).setEdgePoints(in, path);
        }
    }

    /**
     * The path along both pieces without their ends at the split node; the gap between them is
     * closed by one or two orthogonal bends. The first new segment is at right angles to the last
     * segment of the first piece (or to the side of the source that piece leaves), and where the
     * second piece ends at the target without bends, the last new segment enters that target's
     * side at right angles.
     */
    private static Config joinedPath(LayoutGraph lg, Edge in, Edge out) {
        Point2[] a = lg.getEdgePath(in).toArray();
        Point2[] b = lg.getEdgePath(out).toArray();
        Point2 prev = a[a.length - 2], next = b[1];
        boolean firstVertical = a.length > 2 ? a[a.length - 3].y == prev.y : onTopOrBottom(lg, in.source(), prev);
        Config path = new Config();
        for (int i = 0; i < a.length - 1; i++) {
            path.add(a[i]);
        }
        if (prev.x != next.x && prev.y != next.y) {
            boolean lastVertical = b.length > 2 ? !firstVertical : onTopOrBottom(lg, out.target(), next);
            if (firstVertical != lastVertical) {
                path.add(firstVertical ? new Point2(prev.x, next.y) : new Point2(next.x, prev.y));
            } else if (firstVertical) {
                double my = (prev.y + next.y) / 2;
                path.add(new Point2(prev.x, my));
                path.add(new Point2(next.x, my));
            } else {
                double mx = (prev.x + next.x) / 2;
                path.add(new Point2(mx, prev.y));
                path.add(new Point2(mx, next.y));
            }
        }
        for (int i = 1; i < b.length; i++) {
            path.add(b[i]);
        }
        return path;
    }

    private static boolean onTopOrBottom(LayoutGraph lg, Node v, Point2 p) {
        return Math.abs(Math.abs(p.y - lg.getCenterY(v)) - lg.getHeight(v) / 2) < 1e-6;
    }

    /**
     * Sets the shape of every edge from its path in the drawing: one direction per segment.
     */
    public void readShapes() {
        if (!(graph instanceof LayoutGraph)) {
            return;
        }
        for (y.graph.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Point2[] p = ((LayoutGraph) graph).getEdgePath(ec.edge()).toArray();
            StringBuffer shape = new StringBuffer();
            for (int i = 1; i < p.length; i++) {
                double dx = p[i].x - p[i - 1].x, dy = p[i].y - p[i - 1].y;
                if (dx != 0 || dy != 0) {
                    shape.append(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? '>' : '<') : (dy > 0 ? '_' : '^'));
                }
            }
            if (shape.length() > 0) {
                setShape(ec.edge(), shape.toString());
            }
        }
    }

    // ----------------------------------------------------
    // shapes
    // ----------------------------------------------------

    /**
     * Returns the shape of the edge: the directions of its segments, or null.
     */
    public String getShape(Edge e) {
        return (String) shapes.get(e);
    }

    public void setShape(Edge e, String shape) {
        shapes.set(e, shape);
        getInfo(e).direction = shape == null || shape.length() == 0 ? null : Direction.fromChar(shape.charAt(0));
    }

    /**
     * Returns the shape of the same route walked the other way: the segments in reverse order,
     * each pointing the opposite way.
     */
    public static String reverseShape(String shape) {
        if (shape == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        for (int i = shape.length() - 1; i >= 0; i--) {
            result.append(Direction.fromChar(shape.charAt(i)).opposite().toChar());
        }
        return result.toString();
    }

    /**
     * Gives the reverse of the edge the reversed shape of the edge.
     */
    public void updateReverseShape(Edge e) {
        Edge r = getReverse(e);
        if (r != null) {
            setShape(r, reverseShape(getShape(e)));
        }
    }

    /**
     * Gives every edge without a shape whose reverse has one the reversed shape.
     */
    public void propagateShapes() {
        Edge[] edges = graph.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            Edge r = embedding == null ? null : embedding.getReverse(edges[i]);
            if (r != null && getShape(edges[i]) == null && getShape(r) != null) {
                updateReverseShape(r);
            }
        }
    }

    public int getDepth(Edge e) {
        return depths.getInt(e);
    }

    public void setDepth(Edge e, int depth) {
        depths.setInt(e, depth);
    }

    /**
     * Sets the least length of the edge's segments in the drawing, in multiples of the least
     * distance.
     */
    public void setWeight(Edge e, int weight) {
        weights.setInt(e, weight);
    }

    /**
     * Gives the edge the direction and every edge that can be reached from it its shape: along an
     * edge its bends (a string for each edge in <code>bends</code>, <code>l</code> for a left and
     * <code>r</code> for a right turn), at a node the angles. In every other connected part the
     * first edge gets the direction nearest to where it points in the drawing.
     */
    public void assignDirection(EdgeSet bends, Edge e, Direction dir) {
        EdgeSet seen = graph.createEdgeMap();
        walk(bends, e, dir, seen);
        Edge[] edges = graph.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            if (!seen.getBool(edges[i]) && getReverse(edges[i]) != null) {
                double angle = graph instanceof LayoutGraph ? angle((LayoutGraph) graph, edges[i]) : 0;
                walk(bends, edges[i], Direction.fromIndex(((int) Math.round(angle / (Math.PI / 2)) + 5) % 4), seen);
            }
        }
        graph.disposeEdgeMap(seen);
    }

    private void walk(EdgeSet bends, Edge e, Direction dir, EdgeSet seen) {
        List queue = new ArrayList();
        queue.add(e);
        queue.add(dir);
        while (!queue.isEmpty()) {
            Edge d = (Edge) queue.remove(0);
            Direction start = (Direction) queue.remove(0);
            if (seen.getBool(d)) {
                continue;
            }
            seen.setBool(d, true);
            String turns = bends == null ? null : (String) bends.get(d);
            StringBuffer shape = new StringBuffer().append(start.toChar());
            Direction cur = start;
            for (int i = 0; turns != null && i < turns.length(); i++) {
                cur = turns.charAt(i) == 'l' ? cur.previous() : cur.next();
                shape.append(cur.toChar());
            }
            setShape(d, shape.toString());
            Edge r = getReverse(d);
            if (r == null) {
                continue;
            }
            queue.add(r);
            queue.add(cur.opposite());
            Edge next = getEmbeddedGraph().getNextEdge(d);
            if (next != null) {
                queue.add(next);
                queue.add(cur.opposite().nextSteps(getAngle(d)));
            }
        }
    }

    // ----------------------------------------------------
    // the drawing
    // ----------------------------------------------------

    /**
     * Writes the drawing of the shapes: every node and every bend gets coordinates so that each
     * segment runs the way its shape says, at least the least distance (times the edge's weight)
     * long, beyond the nodes' borders. Then the reverse edges are removed again.
     */
    public void updateGraph() {
        LayoutGraph lg = (LayoutGraph) graph;
        List points = new ArrayList();
        Node[] nodes = graph.getNodeArray();
        points.addAll(Arrays.asList(nodes));
        List routes = new ArrayList();
        for (y.graph.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            String shape = getShape(e);
            if (shape == null || embedding != null && embedding.isReversed(e) || shape.indexOf('+') >= 0) {
                continue;
            }
            int[] ids = new int[shape.length() + 1];
            ids[0] = e.source().index();
            ids[ids.length - 1] = e.target().index();
            for (int i = 1; i < ids.length - 1; i++) {
                ids[i] = points.size();
                points.add(e);
            }
            routes.add(e);
            routes.add(ids);
        }
        double[] xs = new double[points.size()], ys = new double[points.size()];
        for (int axis = 1; axis >= 0; axis--) {
            int[] group = new int[points.size()];
            for (int i = 0; i < group.length; i++) {
                group[i] = i;
            }
            List constraints = new ArrayList();
            for (int k = 0; k < routes.size(); k += 2) {
                Edge e = (Edge) routes.get(k);
                int[] ids = (int[]) routes.get(k + 1);
                String shape = getShape(e);
                for (int i = 0; i < shape.length(); i++) {
                    Direction d = Direction.fromChar(shape.charAt(i));
                    if (d.isHorizontal() == (axis == 1)) {
                        union(group, ids[i], ids[i + 1]);
                    } else {
                        boolean forward = d == Direction.RIGHT || d == Direction.DOWN;
                        int a = forward ? ids[i] : ids[i + 1], b = forward ? ids[i + 1] : ids[i];
                        double gap = Math.max(1, weights.getInt(e)) * MIN_DISTANCE + half(lg, points.get(a), axis) + half(lg, points.get(b), axis);
                        constraints.add(new double[]{a, b, gap});
                    }
                }
            }
            if (axis == 0) {
                // nodes beside each other (overlapping in y) keep apart, in the order the shapes
                // alone give them in x (which no added constraint can contradict)
                double[] order = longestPaths(group, constraints);
                for (int i = 0; i < nodes.length; i++) {
                    for (int j = 0; j < nodes.length; j++) {
                        double reach = (lg.getHeight(nodes[i]) + lg.getHeight(nodes[j])) / 2;
                        double oi = order[find(group, i)], oj = order[find(group, j)];
                        if (i != j && Math.abs(ys[i] - ys[j]) < reach && (oi < oj || oi == oj && i < j)) {
                            constraints.add(new double[]{i, j, MIN_DISTANCE + (lg.getWidth(nodes[i]) + lg.getWidth(nodes[j])) / 2});
                        }
                    }
                }
            }
            double[] coord = longestPaths(group, constraints);
            for (int i = 0; i < coord.length; i++) {
                (axis == 0 ? xs : ys)[i] = coord[find(group, i)];
            }
        }
        for (int i = 0; i < nodes.length; i++) {
            lg.setCenterCoords(nodes[i], xs[i], ys[i]);
        }
        for (int k = 0; k < routes.size(); k += 2) {
            Edge e = (Edge) routes.get(k);
            int[] ids = (int[]) routes.get(k + 1);
            Config path = new Config();
            String shape = getShape(e);
            for (int i = 0; i < ids.length; i++) {
                double x = xs[ids[i]], y = ys[ids[i]];
                if (i == 0 || i == ids.length - 1) {
                    // the ends lie on the node's border, where the first (last) segment leaves it
                    Node v = i == 0 ? e.source() : e.target();
                    Direction d = Direction.fromChar(shape.charAt(i == 0 ? 0 : shape.length() - 1));
                    d = i == 0 ? d : d.opposite();
                    x += d == Direction.RIGHT ? lg.getWidth(v) / 2 : d == Direction.LEFT ? -lg.getWidth(v) / 2 : 0;
                    y += d == Direction.DOWN ? lg.getHeight(v) / 2 : d == Direction.UP ? -lg.getHeight(v) / 2 : 0;
                }
                path.add(new Point2(x, y));
            }
            lg.setEdgePoints(e, path);
        }
        releaseEmbedding();
    }

    private static double half(LayoutGraph lg, Object point, int axis) {
        if (!(point instanceof Node)) {
            return 0;
        }
        return (axis == 0 ? lg.getWidth((Node) point) : lg.getHeight((Node) point)) / 2;
    }

    private static int find(int[] group, int i) {
        while (group[i] != i) {
            group[i] = group[group[i]];
            i = group[i];
        }
        return i;
    }

    private static void union(int[] group, int a, int b) {
        group[find(group, a)] = find(group, b);
    }

    /**
     * Coordinates of the groups: each as small as its constraints (a group at least the gap beyond
     * another) allow, starting at 0. Constraints on a cycle, which an inconsistent representation
     * has, are dropped.
     */
    private static double[] longestPaths(int[] group, List constraints) {
        int n = group.length;
        double[] coord = new double[n];
        int[] in = new int[n];
        List[] out = new List[n];
        for (int k = 0; k < constraints.size(); k++) {
            double[] c = (double[]) constraints.get(k);
            int a = find(group, (int) c[0]), b = find(group, (int) c[1]);
            if (a == b) {
                continue;
            }
            if (out[a] == null) {
                out[a] = new ArrayList();
            }
            out[a].add(new double[]{b, c[2]});
            in[b]++;
        }
        boolean[] done = new boolean[n];
        List ready = new ArrayList();
        for (int left = n; left > 0; ) {
            for (int i = 0; i < n; i++) {
                if (!done[i] && in[i] == 0 && group[i] == i) {
                    ready.add(Integer.valueOf(i));
                    done[i] = true;
                }
            }
            if (ready.isEmpty()) {
                // a cycle: free its first group
                for (int i = 0; i < n; i++) {
                    if (!done[i] && group[i] == i) {
                        in[i] = 0;
                        break;
                    }
                }
                continue;
            }
            while (!ready.isEmpty()) {
                int a = ((Integer) ready.remove(ready.size() - 1)).intValue();
                left--;
                for (int k = 0; out[a] != null && k < out[a].size(); k++) {
                    double[] c = (double[]) out[a].get(k);
                    int b = (int) c[0];
                    coord[b] = Math.max(coord[b], coord[a] + c[1]);
                    if (--in[b] == 0 && !done[b]) {
                        done[b] = true;
                        ready.add(Integer.valueOf(b));
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                if (group[i] != i && !done[i]) {
                    done[i] = true;
                    left--;
                }
            }
        }
        return coord;
    }

    /**
     * What the representation keeps for an edge.
     */
    public class NodeInfo {
        Direction direction;
    }
}
