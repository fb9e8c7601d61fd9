package app.layout;

import java.awt.Rectangle;
import java.util.ArrayList;

import app.cursor.GraphCopier;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.PointIterator;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;

/**
 * Extends Graph by an embedded drawing and methods for accessing the
 * embedded drawing information. Furthermore the interface provides methods
 * to set and get arbitrary graphical informations for edges and nodes.
 */
public abstract class LayoutGraph extends Graph implements LayoutDataProvider {
    // when set, the point loops of this class stop early
    static public boolean loopBreakFlag = false;
    /** Further loop-guard flags read by the layout stages; they stay false. */
    public static boolean debugFlag, stopFlag, earlyExit, guardFlag, flag, enabled, stopAfterFirst;

    public LayoutGraph() {}

    public LayoutGraph(LayoutGraph g) {
        // Copies g with all of its nodes.
        this(g, g.nodes());
    }

    public LayoutGraph(LayoutGraph g, NodeIterator np) {
        super(g, np);
    }

    protected abstract GraphCopier.CopyFactory getLayoutModel();

    /**
     * Retrieves the layout of the specified node.
     * @param v the node whose layout information will be returned
     * @return the layout of the specified node
     */
    public abstract MutableBounds getNodeLayout(Node v);

    /**
     * Retrieves the edge path of the specified edge.
     * @param e the edge whose layout information will be returned
     * @return the edge path of the specified edge
     */
    public abstract LayoutPath getLabelLayout(Edge e);

    /**
     * Retrieves the node port layouts of the specified node.
     * @param v the node whose ports' layout information will be returned
     * @return the node ports of the specified node
     */
    public abstract PortSource[] getNodeLabels(Node v);

    /**
     * Retrieves the edge port layouts of the specified edge.
     * @param e the edge whose ports' layout information will be returned
     * @return the edge ports of the specified edge
     */
    public abstract PortLayoutSpec[] getEdgeLabels(Edge e);

    /**
     * Retrieves the owner node of a port.
     */
    public abstract Node getOwner(PortSource nodePortSource);

    public abstract Edge getOwnerEdge(PortLayoutSpec portPlacement);

    /**
     * Casts <code>v</code> to <code>Node</code> and returns the result of
     * {@link #getNodeLayout(Node)}.
     * @param v the node whose mutable box will be returned.
     * @return an MutableBounds instance encapsulating the layout information
     * of the specified node.
     */
    public MutableBounds getNodeLayout(Object v) {
        // Arguments that are not a Node throw ClassCastException; the other *For methods behave
        // the same with Node or Edge.
        return getNodeLayout((Node) v);
    }

    /**
     * Casts <code>e</code> to <code>Edge</code> and returns the result of
     * {@link #getLabelLayout(Edge)}.
     * @param e the edge whose path will be returned.
     * @return the edge path of the specified edge.
     */
    public LayoutPath getEdgeLayout(Object e) {
        return getLabelLayout((Edge) e);
    }

    /**
     * Casts <code>v</code> to <code>Node</code> and returns the result of
     * {@link #getNodeLabels(Node)}.
     * @param v the node whose layout information will be returned.
     * @return the node ports
     */
    public PortSource[] getLabelLayouts(Object v) {
        return getNodeLabels((Node) v);
    }

    /**
     * Casts <code>e</code> to <code>Edge</code> and returns the result of
     * {@link #getEdgeLabels(Edge)}.
     * @param e any edge element of this interface
     * @return the edge ports of the specified edge.
     */
    public PortLayoutSpec[] getBendLayouts(Object e) {
        return getEdgeLabels((Edge) e);
    }

    /**
     * Returns the x-coordinate of the center point of the specified node.
     * A convenience method based on the layout of the node <code>v</code>
     * returned by {@link #getNodeLayout(Node)}.
     * @return the x-coordinate of the center point.
     */
    public double getCenterX(Node v) {
        MutableBounds b = getNodeLayout(v);
        // Example: x 10 and width 100 give center x 60.
        return b.getX() + b.getWidth() / 2.0d;
    }

    /**
     * Returns the y-coordinate of the center point of the specified node.
     * A convenience method based on the layout of the node <code>v</code>
     * returned by {@link #getNodeLayout(Node)}.
     * @return the y-coordinate of the center point.
     */
    public double getCenterY(Node v) {
        MutableBounds b = getNodeLayout(v);
        return b.getY() + b.getHeight() / 2.0d;
    }

    /**
     * Returns the center point of the specified node.
     * A convenience method based on the layout of the node <code>v</code>
     * returned by {@link #getNodeLayout(Node)}.
     * @return the center point.
     */
    public Point2 getCenter(Node v) {
        return new Point2(getCenterX(v), getCenterY(v));
    }

    /**
     * Returns the x-coordinate of the top-left corner of the bounding box of
     * the specified node.
     * @param v the node whose x-coordinate will be returned.
     * @return the x-coordinate of the corner.
     * @see MutableBounds#getX()
     */
    public double getX(Node v) {
        return getNodeLayout(v).getX();
    }

    /**
     * Returns the y-coordinate of the top-left corner of the bounding box of
     * the specified node.
     * @param v the node whose y-coordinate will be returned.
     * @return the y-coordinate of the corner.
     * @see MutableBounds#getY()
     */
    public double getY(Node v) {
        return getNodeLayout(v).getY();
    }

    /**
     * Gets the width of the bounding box of the specified node.
     */
    public double getWidth(Node v) {
        return getNodeLayout(v).getWidth();
    }

    /**
     * Gets the height of the bounding box of the specified node.
     */
    public double getHeight(Node v) {
        return getNodeLayout(v).getHeight();
    }

    /**
     * Gets the node size.
     * @return the node size.
     */
    public NodeSize getSize(Node v) {
        return new NodeSize(getWidth(v), getHeight(v));
    }

    /**
     * Returns the coordinates of the top-left corner of the bounding box of the
     * specified node.
     * @param v the node whose coordinates will be returned.
     * @return the coordinates of the corner.
     */
    public Point2 getLocation(Node v) {
        MutableBounds b = getNodeLayout(v);
        return new Point2(b.getX(), b.getY());
    }

    public Rectangle2 getBounds(Node v) {
        return new Rectangle2(getLocation(v), getSize(v));
    }

    /**
     * Sets the center of the bounding box of the specified node to
     * the given value.
     * @param v the node to which the layout information will be specified.
     */
    public void setCenter(Node v, Point2 point) {
        setCenterCoords(v, point.getX(), point.getY());
    }

    /**
     * Sets the center of the bounding box of the specified node to
     * the given value.
     * @param v the node to which the layout information will be specified.
     */
    public void setCenterCoords(Node v, double x, double y) {
        MutableBounds b = getNodeLayout(v);
        // The top-left corner is derived from the current size, so when size and center both
        // change, set the size first. Example: width 100 and center x 60 give x 10.
        b.setLocation(x - b.getWidth() / 2.0d, y - b.getHeight() / 2.0d);
    }

    /**
     * Sets the size of the specified node <code>v</code> to the given values.
     * @param v the node to which the layout information will be specified.
     * @see MutableBounds#setSize(double, double)
     */
    public void setSize(Node v, double w, double h) {
        getNodeLayout(v).setSize(w, h);
    }

    /**
     * Sets the size of the specified node <code>v</code> to the given values.
     * @param v the node to which the layout information will be specified.
     * @see MutableBounds#setSize(double, double)
     */
    public void setSizeFrom(Node v, NodeSize size) {
        setSize(v, size.getWidth(), size.getHeight());
    }

    /**
     * Sets the coordinates of the top-left corner of the bounding box of the
     * specified node to the given value.
     * @param v the node to which the layout information will be specified.
     * @see MutableBounds#setLocation(double, double)
     */
    public void setLocationCoords(Node v, double x, double y) {
        getNodeLayout(v).setLocation(x, y);
    }

    /**
     * Sets the coordinates of the top-left corner of the bounding box of the
     * specified node to the given value.
     * @param v the node to which the layout information will be specified.
     * @see MutableBounds#setLocation(double, double)
     */
    public void setLocation(Node v, Point2 point) {
        setLocationCoords(v, point.getX(), point.getY());
    }

    /** Same as {@link #setLocationCoords(Node, double, double)}. */
    public void setLocation(Node v, double x, double y) {
        setLocationCoords(v, x, y);
    }

    /**
     * Translates the top-left corner of the bounding box of the specified
     * node by the specified deltas.
     * @param v the node to which the layout information will be specified.
     */
    public void translate(Node v, double deltaX, double deltaY) {
        MutableBounds b = getNodeLayout(v);
        // Moves only the node box. Ports are kept relative to the node center, so they follow the
        // node.
        b.setLocation(b.getX() + deltaX, b.getY() + deltaY);
    }


    /** Returns the bend points of the specified edge as a path. */
    public PointPath getLabelList(Edge e) {
        // Builds a new list from the path's points in index order on every call.
        LayoutPath edgePath = getLabelLayout(e);
        ArrayList ec = new ArrayList(edgePath.getPointCount());
        for (int i = 0; i < edgePath.getPointCount(); i++) {
            ec.add(edgePath.getPoint(i));
        }
        return new PointPath(ec);
    }

    /** Returns the bend points of the specified edge as a list. */
    public Config getLabelCollection(Edge e) {
        LayoutPath edgePath = getLabelLayout(e);
        Config ec = new Config();
        for (int i = 0; i < edgePath.getPointCount(); i++) {
            ec.add(edgePath.getPoint(i));
        }
        return ec;
    }


    /**
     * Retrieves the current path of the edge <code>e</code> from the graph's
     * embedding: the source point, the bend points and the target point.
     */
    public PointPath getEdgePath(Edge e) {
        // The result always starts with the source point and ends with the target point, even when
        // loopBreakFlag cuts the bends short. With no bends it holds just these two.
        ArrayList ec = new ArrayList();
        ec.add(getSourcePoint(e));
        for (NodeIterator ei = getLabelList(e).pointIterator(); ei.ok(); ei.next()) {
            ec.add(ei.current());
            // The break comes after the current bend was added, so one bend is still kept when the
            // edge has any.
            if (loopBreakFlag)
                break;
        }
        ec.add(getTargetPoint(e));
        return new PointPath(ec);
    }

    /**
     * Retrieves the source point, the bend points and the target point of the
     * specified edge in the current embedding of this <code>LayoutGraph</code>.
     * The coordinates are absolute coordinates.
     * @param e the edge whose point coordinates will be returned.
     * @return a list of absolute point coordinates.
     */
    public Config getEdgePoints(Edge e) {
        Config ec = new Config();
        ec.add(getSourcePoint(e));
        for (NodeIterator ei = getLabelList(e).pointIterator(); ei.ok(); ei.next()) {
            ec.add(ei.current());
            if (loopBreakFlag)
                break;
        }
        ec.add(getTargetPoint(e));
        return ec;
    }

    /**
     * Sets the path of the edge <code>e</code>. The first point of the path
     * becomes the source point, the last point the target point, and the
     * points in between become the bend points.
     */
    public void setEdgePath(Edge e, PointPath path) {
        // Order matters: reset first, then the source port, then the bends, then the target port.
        // Ports are converted against node centers, so the nodes should be placed before this
        // call.
        LayoutPath ep = getLabelLayout(e);
        ep.reset();
        PointIterator points = path.pointIterator();
        setSourcePoint(e, points.currentPoint());
        final Point2 last = path.last();
        points.next();
        // The loop ends on reference identity with the last point, not on equal coordinates, so
        // the final Point2 is never added as a bend.
        while (points.current() != last) {
            Point2 b = points.currentPoint();
            ep.setPosition(b.getX(), b.getY());
            points.next();
            if (loopBreakFlag)
                break;
        }
        setTargetPoint(e, last);
    }

    /**
     * Sets the points of the specified edge in the current embedding of this
     * <code>LayoutGraph</code>. The first point becomes the source point, the
     * last point the target point, and the points in between become the bend
     * points. The coordinates are absolute coordinates, represented by
     * instances of <code>Point2</code>.
     */
    public void setEdgePoints(Edge e, Config coll) {
        // Same order as setEdgePath. Elements must be Point2, or the casts throw
        // ClassCastException.
        LayoutPath ep = getLabelLayout(e);
        ep.reset();
        NodeIterator ci = coll.cursor();
        setSourcePoint(e, (Point2) ci.current());
        final Point2 last = (Point2) coll.last();
        ci.next();
        while (ci.current() != last) {
            Point2 b = (Point2) ci.current();
            ep.setPosition(b.getX(), b.getY());
            ci.next();
            if (loopBreakFlag)
                break;
        }
        setTargetPoint(e, last);
    }

    /**
     * Replaces the bend points of the edge <code>e</code> with the given points.
     * @param e the edge to which the layout information will be specified.
     */
    public void setEdgeBends(Edge e, PointPath coll) {
        // No source or target port is taken from the path; every point of it is added as a bend,
        // in order.
        LayoutPath ep = getLabelLayout(e);
        ep.reset();
        PointIterator ci = coll.pointIterator();
        while (ci.ok()) {
            Point2 b = ci.currentPoint();
            ep.setPosition(b.getX(), b.getY());
            ci.next();
            if (loopBreakFlag)
                break;
        }
    }

    /**
     * Replaces the bend points of the edge <code>e</code> with the given points.
     * @param e the edge to which the layout information will be specified.
     */
    public void setBendsFromList(Edge e, Config coll) {
        LayoutPath ep = getLabelLayout(e);
        ep.reset();
        // Walks the list cells directly; every value must be a Point2.
        ListCell ci = coll.firstCell();
        while (ci != null) {
            Point2 b = (Point2) ci.getValue();
            ep.setPosition(b.getX(), b.getY());
            ci = ci.succ();
            if (loopBreakFlag)
                break;
        }
    }

    /**
     * Sets the source and target point of the specified edge in the
     * current embedding of this <code>LayoutGraph</code>.
     * @param e the edge to which the layout information will be specified.
     * @see #setSourcePoint(Edge, Point2)
     * @see #setTargetPoint(Edge, Point2)
     */
    public void setPortOffsets(Edge e, Point2 sourcePort, Point2 targetPort) {
        setSourcePoint(e, sourcePort);
        setTargetPoint(e, targetPort);
    }


    /**
     * port is passed to the path as given, already relative to the source node center.
     * setSourcePoint makes the same call after converting absolute coordinates.
     */
    public void setPortOffset(Edge e, Point2 port) {
        LayoutPath ep = getLabelLayout(e);
        ep.addPoint(port);
    }

    /**
     * Gets the source edge port of the specified edge in the current
     * embedding of this <code>LayoutGraph</code>.
     * The coordinates in the point are relative to the center of the source node.
     * @param e the edge to which the layout information will be specified.
     * @return the source port offset.
     */
    public Point2 getSourcePortOffset(Edge e) {
        LayoutPath ep = getLabelLayout(e);
        return ep.getFirstPoint();
    }

    /**
     * Gets the target edge port of the specified edge in the current
     * embedding of this <code>LayoutGraph</code>.
     * The coordinates in the point are relative to the center of the target node.
     * @param e the edge to which the layout information will be specified.
     * @return the target port offset.
     */
    public Point2 getTargetPortOffset(Edge e) {
        LayoutPath ep = getLabelLayout(e);
        return ep.getLastPoint();
    }

    /**
     * Sets the target edge port of the specified edge in the current
     * embedding of this <code>LayoutGraph</code>.
     * The coordinates in the point are relative to the center of the target node.
     * @param e the edge to which the layout information will be specified.
     */
    public void setTargetPortOffset(Edge e, Point2 port) {
        LayoutPath ep = getLabelLayout(e);
        // This is the same call setTargetPoint makes, with port already relative to the target
        // node center.
        ep.removePoint(port);
    }

    /**
     * Retrieves the absolute graph coordinates of the source port of the
     * specified edge <code>e</code> embedded in this <code>LayoutGraph</code>.
     * @param e the edge whose source point will be returned.
     * @return the coordinates of <code>e</code>'s source point.
     * @see #getSourcePortOffset(Edge)
     */
    public Point2 getSourcePoint(Edge e) {
        // No stored offset means the port is the node center; otherwise the offset is added to it.
        // Example: center (60, 40) and offset (50, 0) give (110, 40).
        Point2 point2D = getLabelLayout(e).getFirstPoint();
        if (point2D == null) {
            return getCenter(e.source());
        }
        return new Point2(getCenterX(e.source()) + point2D.getX(), getCenterY(e.source()) + point2D.getY());
    }

    /**
     * Retrieves the absolute graph coordinates of the target port of the
     * specified edge <code>e</code> embedded in this <code>LayoutGraph</code>.
     * @param e the edge whose target point will be returned.
     * @return the coordinates of <code>e</code>'s target point.
     * @see #getTargetPortOffset(Edge)
     */
    public Point2 getTargetPoint(Edge e) {
        Point2 point2D = getLabelLayout(e).getLastPoint();
        if (point2D == null) {
            return getCenter(e.target());
        }
        return new Point2(getCenterX(e.target()) + point2D.getX(), getCenterY(e.target()) + point2D.getY());
    }

    /**
     * Sets the coordinates of the source port of the specified edge<code>e</code>
     * embedded in this <code>LayoutGraph</code>.
     * @param e the edge to which the layout information will be specified.
     */
    public void setSourcePoint(Edge e, Point2 point) {
        // makes relative port coordinates
        final Point2 port = new Point2(point.getX() - getCenterX(e.source()),
                                                  point.getY() - getCenterY(e.source()));
        // The offset is taken against the source node's current center, so the node must already
        // be placed; moving the node later moves the port with it.
        LayoutPath ep = getLabelLayout(e);
        ep.addPoint(port);
    }

    /**
     * Sets the coordinates of the target port of the specified edge<code>e</code>
     * embedded in this <code>LayoutGraph</code>.
     * @param e the edge to which the layout information will be specified.
     */
    public void setTargetPoint(Edge e, Point2 point) {
        // makes relative port coordinates
        final Point2 port = new Point2(point.getX() - getCenterX(e.target()),
                                                  point.getY() - getCenterY(e.target()));
        // The offset is taken against the target node's current center, so the node must already
        // be placed.
        LayoutPath ep = getLabelLayout(e);
        ep.removePoint(port);
    }

    /**
     * Returns an <code>EdgeList</code> instance containing the edges of this
     * graph.
     */
    public EdgeList getViewInfo() {
        return new EdgeList(edges());
    }


    /**
     * Spans the node boxes and the points from getLabelList; source and target ports are not added
     * on their own.
     */
    public Rectangle getBounds() {
        double minX, minY, maxX, maxY;
        minX = minY = Double.MAX_VALUE;
        // Uses -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double.
        maxX = maxY = -Double.MAX_VALUE;
        for (NodeCursor n = nodes(); n.ok(); n.next()) {
            Point2 point2D = getLocation(n.node());
            final NodeSize nodeSize = getSize(n.node());
            minX = Math.min(point2D.getX(), minX);
            minY = Math.min(point2D.getY(), minY);
            maxX = Math.max(point2D.getX() + nodeSize.getWidth(), maxX);
            maxY = Math.max(point2D.getY() + nodeSize.getHeight(), maxY);
            if (loopBreakFlag)
                break;
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            for (NodeIterator nc = getLabelList(ec.edge()).cursor(); nc.ok(); nc.next()) {
                Point2 p = (Point2) nc.current();
                minX = Math.min(p.getX(), minX);
                minY = Math.min(p.getY(), minY);
                maxX = Math.max(p.getX(), maxX);
                maxY = Math.max(p.getY(), maxY);
                if (loopBreakFlag)
                    break;
            }
            // Repeats the check so the outer edge loop stops too.
            if (loopBreakFlag)
                break;    
        }

        // The bounds are still at the sentinel only when nothing was visited; the empty result has
        // width and height -1.
        if (minX == Double.MAX_VALUE &&
            minY == Double.MAX_VALUE) {
            return new Rectangle(0, 0, -1, -1);
        }
        // Rounds outward to whole units: minX 10.4 and maxX 20.2 give x 10 and width 11.
        minX = Math.floor(minX);
        minY = Math.floor(minY);
        maxX = Math.ceil(maxX);
        maxY = Math.ceil(maxY);
        return new Rectangle((int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
    }

    // ---------------------------------------------------------------- other names of the above

    /** Same as {@link #getEdgePoints(Edge)}: source point, bends and target point. */
    public Config getPath(Edge e) {
        return getEdgePoints(e);
    }

    /** Same as {@link #setEdgePoints(Edge, Config)}. */
    public void setPath(Edge e, Config points) {
        setEdgePoints(e, points);
    }

    /** Same as {@link #setBendsFromList(Edge, Config)}. */
    public void setBends(Edge e, Config bends) {
        setBendsFromList(e, bends);
    }

    /** Same as {@link #setEdgeBends(Edge, PointPath)}. */
    public void setBends(Edge e, PointPath bends) {
        setEdgeBends(e, bends);
    }

    /** Same as {@link #getNodeLayout(Node)}. */
    public MutableBounds getNodeBounds(Node v) {
        return getNodeLayout(v);
    }

    /** Same as {@link #getNodeLayout(Node)}. */
    public MutableBounds getLayout(Node v) {
        return getNodeLayout(v);
    }

    /** Same as {@link #getBounds(Node)}. */
    public Rectangle2 getRectangle(Node v) {
        return getBounds(v);
    }

    /** Same as {@link #getBounds(Node)}. */
    public Rectangle2 boundsOf(Node v) {
        return getBounds(v);
    }

    /**
     * Whether the edge is in this graph, so that the graph keeps its path; an edge taken out of
     * the graph gets its path back with {@link #createPath(Edge)}.
     */
    public boolean hasPath(Edge e) {
        return e.getGraph() == this;
    }

    /**
     * Puts an edge that was taken out of this graph back into it with a path without bends (its
     * port offsets stay), and returns the path.
     */
    public LayoutPath createPath(Edge e) {
        if (e.getGraph() == null) {
            reInsertEdge(e);
        }
        LayoutPath path = getLabelLayout(e);
        path.reset();
        return path;
    }

    /** Same as {@link #getLabelLayout(Edge)}: the path of the edge. */
    public LayoutPath getLayoutPath(Edge e) {
        return getLabelLayout(e);
    }

    /** Same as {@link #getSourcePoint(Edge)}. */
    public Point2 pointOf(Edge e) {
        return getSourcePoint(e);
    }

    /** Same as {@link #getTargetPoint(Edge)}. */
    public Point2 endPointOf(Edge e) {
        return getTargetPoint(e);
    }

    /** Same as {@link #setPortOffset(Edge, Point2)}: the source port, relative to the node center. */
    public void setSourceOffset(Edge e, Point2 offset) {
        setPortOffset(e, offset);
    }

    /** Same as {@link #setTargetPortOffset(Edge, Point2)}. */
    public void setTargetOffset(Edge e, Point2 offset) {
        setTargetPortOffset(e, offset);
    }

    /** Same as {@link #setLocationCoords(Node, double, double)}. */
    public void setNodeLocation(Node v, double x, double y) {
        setLocationCoords(v, x, y);
    }

    /** Same as {@link #getBounds()}. */
    public Rectangle getBoundingBox() {
        return getBounds();
    }

    // ---------------------------------------------------------------- edge marks and bends of the routing steps

    /** The edges that a routing step has marked. */
    private final java.util.HashSet markedEdges = new java.util.HashSet();

    /** Whether a routing step has marked the edge. */
    public boolean isMarked(Edge e) {
        return markedEdges.contains(e);
    }

    public void mark(Edge e) {
        markedEdges.add(e);
    }

    public void unmark(Edge e) {
        markedEdges.remove(e);
    }

    /** Whether the path of the edge has bends. */
    public boolean hasBends(Edge e) {
        return getLayoutPath(e).getPointCount() > 0;
    }

    /** Drops the bends of the edge, keeping its ports, so that a router can build a new route. */
    public void createBends(Edge e) {
        getLayoutPath(e).reset();
    }

    /**
     * Drops the bends that add nothing to the route of the edge: a bend on the point before it,
     * and a bend in line with the points before and after it (the ports included).
     */
    public void applyBends(Edge e) {
        LayoutPath path = getLayoutPath(e);
        java.util.ArrayList points = new java.util.ArrayList();
        points.add(getSourcePoint(e));
        for (int i = 0; i < path.getPointCount(); i++) {
            points.add(path.getPoint(i));
        }
        points.add(getTargetPoint(e));
        for (int i = 1; i + 1 < points.size();) {
            Point2 a = (Point2) points.get(i - 1);
            Point2 b = (Point2) points.get(i);
            Point2 c = (Point2) points.get(i + 1);
            double cross = (b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX());
            boolean between = (b.getX() - a.getX()) * (c.getX() - b.getX()) + (b.getY() - a.getY()) * (c.getY() - b.getY()) >= 0;
            if (Math.abs(cross) < 1e-9 && between) {
                points.remove(i);
            } else {
                i++;
            }
        }
        if (points.size() - 2 != path.getPointCount()) {
            path.reset();
            for (int i = 1; i + 1 < points.size(); i++) {
                Point2 p = (Point2) points.get(i);
                path.setPosition(p.getX(), p.getY());
            }
        }
    }
}
