package layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.geometry.Label;
import app.geometry.Point2;
import app.geometry.Point3;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.MutableBounds;
import graph.algorithms.TreeAlgorithms;
import layout.tree.AbstractAligner.Matrix;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Lays out trees bottom up with a placement strategy per node. Each node starts as the shape of its
 * box; the strategy of a node arranges the subtree shapes of its children around that shape and
 * returns the merged shape. When the roots are done, the nodes are put where their boxes ended up
 * and every edge gets the connector of its child's subtree shape as its path.
 *
 * <p>Per-node settings come from the data maps under {@link #STRATEGY_KEY} (a
 * {@link LayoutStrategy}), {@link #COMPARATOR_KEY} (a {@link Comparator} for the outgoing edges)
 * and {@link #OFFSET_PLACER_KEY} (a {@link LayoutStage} that sets the ports of the node's edges
 * afterwards).</p>
 */
public class EdgeData extends AbstractLayouter {

  public static final Object STRATEGY_KEY = "layout.tree.EdgeData.STRATEGY_KEY";
  public static final Object COMPARATOR_KEY = "layout.tree.EdgeData.COMPARATOR_KEY";
  public static final Object OFFSET_PLACER_KEY = "layout.tree.EdgeData.OFFSET_PLACER_KEY";
  /** Edges whose labels are placed on the side given to the label placer rather than the opposite one. */
  public static final Object DM = "layout.tree.EdgeData.DM";

  private LayoutStrategy defaultStrategy = new PlacementUtils();
  private boolean edgeLabeling;
  private boolean nodeLabeling;
  private boolean compactLayout = true;
  private boolean routingEnabled = true;

  /** The graph being laid out, while a layout runs. */
  protected LayoutGraph labelMap;

  /**
   * Whether the graph is a forest of trees whose edges point away from the roots. Without
   * <code>forest</code> only a single tree passes.
   */
  public static boolean isTreeLayoutable(LayoutGraph graph, boolean forest) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() > 1) {
        return false;
      }
    }
    return forest ? TreeAlgorithms.isForest(graph) : TreeAlgorithms.isTree(graph);
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return isTreeLayoutable(graph, true);
  }

  /** Same as {@link #doLayout(LayoutGraph)}. */
  public void route(LayoutGraph graph) {
    doLayout(graph);
  }

  protected void doLayoutCore(LayoutGraph graph) {
    labelMap = graph;
    NodeMap strategies = copyOf(graph, STRATEGY_KEY);
    NodeMap offsetPlacers = copyOf(graph, OFFSET_PLACER_KEY);
    NodeMap comparators = copyOf(graph, COMPARATOR_KEY);
    // the stages may add nodes, so they run over a copy of the node set
    List stages = new ArrayList();
    for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
      PlacementStage stage = strategyOf(strategies, nc.node()).createRoute(this, graph, nc.node());
      if (stage != null) {
        stage.visit(strategies, offsetPlacers, comparators);
        stages.add(stage);
      }
    }
    NodeMap directions = graph.createNodeMap();
    NodeMap nodeShapes = graph.createNodeMap();
    NodeMap subtreeShapes = graph.createNodeMap();
    try {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        directions.setInt(v, LayoutStrategy.UNSET);
        Comparator c = (Comparator) comparators.get(v);
        LayoutStrategy s = strategyOf(strategies, v);
        if (c == null && s instanceof ComparatorProvider) {
          c = ((ComparatorProvider) s).getComparator();
        }
        if (c != null) {
          v.sortOutEdges(c);
        }
      }
      double x = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (nc.node().inDegree() == 0) {
          EdgeDataInfo shape = layoutSubtree(graph, nc.node(), strategies, directions, nodeShapes, subtreeShapes);
          // the trees of a forest stand side by side
          shape.move(x - shape.getMinX(), -shape.getMinY());
          x = shape.getMaxX() + 20;
        }
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        EdgeDataInfo own = (EdgeDataInfo) nodeShapes.get(v);
        graph.setLocationCoords(v, own.nodeBox.x, own.nodeBox.y);
      }
      // bends attached to a shape by a placer win over the connector of the child
      java.util.Map attached = new java.util.IdentityHashMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        ((EdgeDataInfo) nodeShapes.get(nc.node())).collectAttachments(attached);
        ((EdgeDataInfo) subtreeShapes.get(nc.node())).collectAttachments(attached);
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        List bends = (List) attached.get(graph.getEdgeLayout(e));
        if (bends != null) {
          EdgeDataInfo.writeBends(graph.getEdgeLayout(e), bends, routingEnabled);
        } else {
          ((EdgeDataInfo) subtreeShapes.get(e.target())).writePath(graph, e, routingEnabled);
        }
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Object placer = offsetPlacers.get(nc.node());
        if (placer instanceof LayoutStage) {
          ((LayoutStage) placer).applyTo(graph, nc.node());
        }
      }
    } finally {
      graph.disposeNodeMap(directions);
      graph.disposeNodeMap(nodeShapes);
      graph.disposeNodeMap(subtreeShapes);
      graph.disposeNodeMap(strategies);
      graph.disposeNodeMap(offsetPlacers);
      graph.disposeNodeMap(comparators);
      labelMap = null;
    }
    for (int i = stages.size() - 1; i >= 0; i--) {
      ((PlacementStage) stages.get(i)).finish();
    }
  }

  /**
   * Lays out the subtree of the given root, children first, and returns its shape.
   */
  private EdgeDataInfo layoutSubtree(LayoutGraph graph, Node root, NodeMap strategies, NodeMap directions,
                                     NodeMap nodeShapes, NodeMap subtreeShapes) {
    // an explicit stack of nodes in preorder, then handled backwards
    List order = new ArrayList();
    order.add(root);
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      strategyOf(strategies, v).applyLayout(v, directions);
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        order.add(ec.edge().target());
      }
    }
    for (int i = order.size() - 1; i >= 0; i--) {
      Node v = (Node) order.get(i);
      byte dir = (byte) directions.getInt(v);
      EdgeDataInfo own = createInfo(v);
      own.setPort(dir);
      nodeShapes.set(v, own);
      EdgeDataInfo shape = strategyOf(strategies, v).layoutNodes(nodeShapes, subtreeShapes, graph, v, dir);
      subtreeShapes.set(v, shape != null ? shape : own);
    }
    return (EdgeDataInfo) subtreeShapes.get(root);
  }

  private LayoutStrategy strategyOf(DataMap strategies, Node v) {
    Object s = strategies.get(v);
    return s instanceof LayoutStrategy ? (LayoutStrategy) s : defaultStrategy;
  }

  private static NodeMap copyOf(LayoutGraph graph, Object key) {
    NodeMap map = graph.createNodeMap();
    DataMap given = graph.getDataProvider(key);
    if (given != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        map.set(nc.node(), given.get(nc.node()));
      }
    }
    return map;
  }

  /**
   * The shape of a single node, the start of its subtree shape. Subclasses add labels to it.
   */
  protected EdgeDataInfo createInfo(Node node) {
    return createUnlabeledInfo(node);
  }

  /**
   * The shape of the node's box alone.
   */
  protected EdgeDataInfo createUnlabeledInfo(Node node) {
    LayoutGraph g = (LayoutGraph) node.getGraph();
    EdgeDataInfo info = new EdgeDataInfo(node, g.getX(node), g.getY(node), g.getWidth(node), g.getHeight(node));
    // the node's box in the graph moves with the shape
    info.nodeBox.layout = g.getNodeLayout(node);
    return info;
  }

  public void setDefaultStrategy(LayoutStrategy strategy) {
    this.defaultStrategy = strategy;
  }

  public void setEdgeLabeling(boolean enabled) {
    this.edgeLabeling = enabled;
  }

  public boolean isEdgeLabeling() {
    return edgeLabeling;
  }

  /** Whether subclasses add the node labels to the node shapes. */
  public void setNodeLabeling(boolean enabled) {
    this.nodeLabeling = enabled;
  }

  public boolean isNodeLabeling() {
    return nodeLabeling;
  }

  public void setCompactLayout(boolean compact) {
    this.compactLayout = compact;
  }

  public boolean isCompactLayout() {
    return compactLayout;
  }

  /** Without routing the edges get their ports only and run straight. */
  public void setRoutingEnabled(boolean enabled) {
    this.routingEnabled = enabled;
  }

  /**
   * The shape of a laid out subtree: the boxes of its nodes, labels and edges, the outline of each
   * side, and the connector, the path from the subtree's root to the point where the edge from
   * the parent ends. Border line 0 gives the top (smallest y) for each x, 1 the right side
   * (largest x) for each y, 2 the bottom for each x and 3 the left side for each y.
   */
  public static class EdgeDataInfo {
    /** How far the shape has moved since it was made. */
    public double offsetX;
    public double offsetY;

    private final Node node;
    private Box nodeBox;
    private List boxes = new ArrayList();
    /** The connector's bends from the node towards the parent, then its end. */
    private List connector = new ArrayList();
    /** Paths whose bends move with this shape, each with the list of its bend boxes. */
    private java.util.Map attachments = new java.util.IdentityHashMap();
    private Box port;
    private Box target;
    private Point3[] borders;
    private EdgeDataInfo original;

    /** One rectangle of the shape; a point or a segment has no width or height. */
    static final class Box {
      double x, y, w, h;
      Box orig;
      /** The node box in the graph that follows this box. */
      MutableBounds layout;

      Box(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
      }

      Box transform(Matrix m) {
        double ax = mul(m.get(0, 0), x) + mul(m.get(0, 1), y), ay = mul(m.get(1, 0), x) + mul(m.get(1, 1), y);
        double bx = mul(m.get(0, 0), x + w) + mul(m.get(0, 1), y + h), by = mul(m.get(1, 0), x + w) + mul(m.get(1, 1), y + h);
        Box b = new Box(Math.min(ax, bx), Math.min(ay, by), Math.abs(bx - ax), Math.abs(by - ay));
        b.orig = this;
        return b;
      }

      /** A zero entry of the matrix leaves out its term, even for an infinite coordinate. */
      private static double mul(double entry, double v) {
        return entry == 0 ? 0 : entry * v;
      }

      void set(Box b) {
        x = b.x;
        y = b.y;
        w = b.w;
        h = b.h;
        sync();
      }

      void sync() {
        if (layout != null) {
          layout.setLocation(x, y);
        }
      }
    }

    public EdgeDataInfo(Node node, double x, double y, double width, double height) {
      this.node = node;
      nodeBox = new Box(x, y, width, height);
      boxes.add(nodeBox);
      port = new Box(x + width / 2, y + height / 2, 0, 0);
      target = new Box(port.x, port.y, 0, 0);
    }

    private EdgeDataInfo(Node node) {
      this.node = node;
    }

    public Node getNode() {
      return node;
    }

    /** Puts the port of the edge from the parent, and the connector's end, on the given side of the node. */
    void setPort(byte side) {
      Box b = nodeBox;
      double x = b.x + b.w / 2, y = b.y + b.h / 2;
      switch (side) {
        case LayoutStrategy.NORTH:
          y = b.y;
          break;
        case LayoutStrategy.EAST:
          x = b.x + b.w;
          break;
        case LayoutStrategy.SOUTH:
          y = b.y + b.h;
          break;
        case LayoutStrategy.WEST:
          x = b.x;
          break;
        default:
          break;
      }
      port.x = target.x = x;
      port.y = target.y = y;
    }

    // ---------------------------------------------------- reading

    private double bound(int which) {
      double v = which < 2 ? Double.MAX_VALUE : -Double.MAX_VALUE;
      for (int i = 0; i < boxes.size(); i++) {
        Box b = (Box) boxes.get(i);
        switch (which) {
          case 0: v = Math.min(v, b.x); break;
          case 1: v = Math.min(v, b.y); break;
          case 2: v = Math.max(v, b.x + b.w); break;
          default: v = Math.max(v, b.y + b.h); break;
        }
      }
      return v;
    }

    public double getMinX() {
      return bound(0);
    }

    public double getMinY() {
      return bound(1);
    }

    public double getMaxX() {
      return bound(2);
    }

    public double getMaxY() {
      return bound(3);
    }

    /** Same as {@link #getMaxX()}. */
    public double getRight() {
      return getMaxX();
    }

    /** Same as {@link #getMaxY()}. */
    public double getBottom() {
      return getMaxY();
    }

    public double getWidth() {
      return getMaxX() - getMinX();
    }

    public double getHeight() {
      return getMaxY() - getMinY();
    }

    public Rectangle2D getBounds() {
      return new Rectangle2D.Double(getMinX(), getMinY(), getWidth(), getHeight());
    }

    /** Same as {@link #getBounds()}. */
    public Rectangle2D getFrame() {
      return getBounds();
    }

    /** The end of the connector, where the edge from the parent arrives. */
    public double getX() {
      return target.x;
    }

    public double getY() {
      return target.y;
    }

    /** Same as {@link #getX()}. */
    public double getCenterX() {
      return getX();
    }

    /** Same as {@link #getY()}. */
    public double getCenterY() {
      return getY();
    }

    /** Same as {@link #getX()}. */
    public double getLeft() {
      return getX();
    }

    /** Same as {@link #getX()}. */
    public double getRightX() {
      return getX();
    }

    /** Same as {@link #getY()}. */
    public double getBottomY() {
      return getY();
    }

    /** The left side of the root node's box. */
    public double getDepth() {
      return nodeBox.x;
    }

    /** The top side of the root node's box. */
    public double getOuterY() {
      return nodeBox.y;
    }

    /**
     * The outline of one side (0 top, 1 right, 2 bottom, 3 left). The line stays valid, with
     * changes made to it, until boxes are added or the shape is transformed.
     */
    public Point3 getPoint(int side) {
      if (borders == null) {
        borders = new Point3[4];
        for (int i = 0; i < boxes.size(); i++) {
          addToBorders((Box) boxes.get(i));
        }
      }
      if (borders[side] == null) {
        // an empty shape has one point at its connector's end
        addToBorders(new Box(target.x, target.y, 0, 0));
      }
      return borders[side];
    }

    private void addToBorders(Box b) {
      if (borders == null) {
        return;
      }
      Point3[] lines = {new Point3(b.x, b.x + b.w, b.y), new Point3(b.y, b.y + b.h, b.x + b.w),
          new Point3(b.x, b.x + b.w, b.y + b.h), new Point3(b.y, b.y + b.h, b.x)};
      for (int i = 0; i < 4; i++) {
        if (borders[i] == null) {
          borders[i] = lines[i];
        } else if (i == 0 || i == 3) {
          borders[i].addRow(lines[i]);
        } else {
          borders[i].extend(lines[i]);
        }
      }
    }

    // ---------------------------------------------------- changing

    /** Moves the whole shape, with its nodes, connectors and the shapes merged into it. */
    public void move(double dx, double dy) {
      for (int i = 0; i < boxes.size(); i++) {
        Box b = (Box) boxes.get(i);
        b.x += dx;
        b.y += dy;
        b.sync();
      }
      for (int i = 0; i < connector.size(); i++) {
        Box b = (Box) connector.get(i);
        b.x += dx;
        b.y += dy;
      }
      if (!boxes.contains(port)) {
        port.x += dx;
        port.y += dy;
      }
      target.x += dx;
      target.y += dy;
      if (borders != null) {
        for (int i = 0; i < 4; i++) {
          if (borders[i] != null) {
            borders[i].shiftY(i % 2 == 0 ? dx : dy);
            borders[i].shiftX(i % 2 == 0 ? dy : dx);
          }
        }
      }
      offsetX += dx;
      offsetY += dy;
    }


    /** Same as {@link #move(double, double)}. */
    public void setOffset(double dx, double dy) {
      move(dx, dy);
    }

    /** Same as {@link #move(double, double)}. */
    public void moveTo(double dx, double dy) {
      move(dx, dy);
    }

    /** Same as {@link #move(double, double)}. */
    public void setLocation(double dx, double dy) {
      move(dx, dy);
    }

    /** Adds a rectangle, for example a label, to the shape. */
    public void appendRect(double x, double y, double width, double height) {
      Box b = new Box(x, y, width, height);
      boxes.add(b);
      addToBorders(b);
    }

    public void addLabel(Label label) {
      appendRect(label.getBoundingBox().getX(), label.getBoundingBox().getY(), label.getWidth(), label.getHeight());
    }

    /** Adds the segment from (x1, y1) to (x2, y2), a piece of the connector, to the outline. */
    public void addLineSegment(double x1, double y1, double x2, double y2) {
      appendRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Same as {@link #addLineSegment(double, double, double, double)}. */
    public void setBounds(double x1, double y1, double x2, double y2) {
      addLineSegment(x1, y1, x2, y2);
    }

    /** Extends the connector to (x2, y2) over the segment from (x1, y1). */
    public void setRect(double x1, double y1, double x2, double y2) {
      addLineSegment(x1, y1, x2, y2);
      setTarget(x2, y2);
    }

    /**
     * Makes the connector's current end a bend and lets the connector end at the given point.
     */
    public void setTarget(double x, double y) {
      if (x == target.x && y == target.y) {
        return;
      }
      connector.add(new Box(target.x, target.y, 0, 0));
      target.x = x;
      target.y = y;
    }

    /** Same as {@link #setTarget(double, double)}. */
    public void translate(double x, double y) {
      setTarget(x, y);
    }

    /** Same as {@link #setTarget(double, double)}. */
    public void setCoordinates(double x, double y) {
      setTarget(x, y);
    }

    /** Same as {@link #setTarget(double, double)}. */
    public void setPosition(double x, double y) {
      setTarget(x, y);
    }

    /** Same as {@link #setTarget(double, double)}. */
    public void setOrigin(double x, double y) {
      setTarget(x, y);
    }

    /**
     * Takes the bends the path has now into the shape, which moves them from now on; the layout
     * writes them back as the path's bends when it ends.
     */
    public void attachPath(LayoutPath path) {
      List bends = new ArrayList();
      for (int i = 0; i < path.getPointCount(); i++) {
        Point2 p = path.getPoint(i);
        Box b = new Box(p.getX(), p.getY(), 0, 0);
        bends.add(b);
        boxes.add(b);
        addToBorders(b);
      }
      List old = (List) attachments.put(path, bends);
      if (old != null) {
        boxes.removeAll(old);
        borders = null;
      }
    }

    void collectAttachments(java.util.Map into) {
      into.putAll(attachments);
    }

    static void writeBends(LayoutPath path, List bends, boolean withBends) {
      path.reset();
      for (int i = 0; withBends && i < bends.size(); i++) {
        Box b = (Box) bends.get(i);
        path.setPosition(b.x, b.y);
      }
    }

    /** Writes the connector's bends, from the node towards its end, into the path. */
    public void append(LayoutPath path) {
      for (int i = 0; i < connector.size(); i++) {
        Box b = (Box) connector.get(i);
        path.setPosition(b.x, b.y);
      }
    }

    /** Same as {@link #append(LayoutPath)}. */
    public void setPath(LayoutPath path) {
      append(path);
    }

    /**
     * Takes the boxes and connectors of the other shape into this one, so they move with it.
     */
    public void addChild(EdgeDataInfo other) {
      // a box taken in before is not taken again, else the next move would move it twice; a
      // newer copy of a box taken in before, the same child joined through a second cell, takes
      // its place
      java.util.Map at = new java.util.IdentityHashMap();
      for (int i = 0; i < boxes.size(); i++) {
        Box b = (Box) boxes.get(i);
        at.put(b, Integer.valueOf(i));
        if (b.orig != null) {
          at.put(b.orig, Integer.valueOf(i));
        }
      }
      List taken = new ArrayList(other.boxes);
      taken.addAll(other.connector);
      taken.add(other.target);
      taken.add(other.port);
      for (int i = 0; i < taken.size(); i++) {
        Box b = (Box) taken.get(i);
        Integer old = (Integer) at.get(b.orig != null && !at.containsKey(b) ? b.orig : b);
        if (old == null) {
          at.put(b, Integer.valueOf(boxes.size()));
          boxes.add(b);
          addToBorders(b);
        } else if (boxes.get(old.intValue()) != b) {
          boxes.set(old.intValue(), b);
          borders = null;
        }
      }
    }

    /** Same as {@link #addChild(EdgeDataInfo)}. */
    public void addEntry(EdgeDataInfo other) {
      addChild(other);
    }

    /** Same as {@link #addChild(EdgeDataInfo)}. */
    public void union(EdgeDataInfo other) {
      addChild(other);
    }

    /** Same as {@link #addChild(EdgeDataInfo)}. */
    public void mergeFrom(EdgeDataInfo other) {
      addChild(other);
    }

    /** Rebuilds the outline from the boxes and adds the connector's segments to it. */
    public void normalize() {
      Box from = port;
      for (int i = 0; i <= connector.size(); i++) {
        Box to = i < connector.size() ? (Box) connector.get(i) : target;
        Box seg = new Box(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.abs(to.x - from.x), Math.abs(to.y - from.y));
        if (i > 0 || seg.w > 0 || seg.h > 0) {
          boxes.add(seg);
        }
        from = to;
      }
      borders = null;
    }

    /** Same as {@link #normalize()}. */
    public void updateBounds() {
      normalize();
    }

    /** Same as {@link #normalize()}. */
    public void finish() {
      normalize();
    }

    /** Attaches the bends the edge has now, see {@link #attachPath(LayoutPath)}. */
    public void applyPlacement(LayoutGraph graph, Edge edge) {
      attachPath(graph.getEdgeLayout(edge));
    }

    /** Same as {@link #applyPlacement(LayoutGraph, Edge)}. */
    public void applyEdge(LayoutGraph graph, Edge edge) {
      applyPlacement(graph, edge);
    }

    /**
     * A copy of the shape with every point p turned into m&middot;p. {@link #applyTo} writes it
     * back.
     */
    public EdgeDataInfo transform(Matrix m) {
      EdgeDataInfo copy = new EdgeDataInfo(node);
      copy.original = this;
      java.util.Map done = new java.util.IdentityHashMap();
      for (int i = 0; i < boxes.size(); i++) {
        copy.boxes.add(copyOf((Box) boxes.get(i), m, done));
      }
      for (int i = 0; i < connector.size(); i++) {
        copy.connector.add(copyOf((Box) connector.get(i), m, done));
      }
      copy.nodeBox = copyOf(nodeBox, m, done);
      copy.port = copyOf(port, m, done);
      copy.target = copyOf(target, m, done);
      return copy;
    }

    private static Box copyOf(Box b, Matrix m, java.util.Map done) {
      Box c = (Box) done.get(b);
      if (c == null) {
        c = b.transform(m);
        done.put(b, c);
      }
      return c;
    }

    /**
     * Writes this transformed copy back into the original shape, every point p turned into
     * m&middot;p: positions, and the boxes that were merged into the copy.
     */
    public void applyTo(EdgeDataInfo original, Matrix m) {
      original.boxes = originals(boxes, m);
      original.connector = originals(connector, m);
      originalOf(target, m);
      originalOf(port, m);
      originalOf(nodeBox, m);
      original.borders = null;
    }

    private static List originals(List copies, Matrix m) {
      List result = new ArrayList();
      for (int i = 0; i < copies.size(); i++) {
        result.add(originalOf((Box) copies.get(i), m));
      }
      return result;
    }

    private static Box originalOf(Box copy, Matrix m) {
      Box back = copy.transform(m);
      if (copy.orig == null) {
        copy.orig = back;
        back.orig = null;
      } else {
        copy.orig.set(back);
      }
      return copy.orig;
    }

    /**
     * Writes the connector as the path of the edge into this shape's node: the port at the node,
     * the bends back towards the parent and the end as the port at the parent.
     */
    void writePath(LayoutGraph graph, Edge e, boolean withBends) {
      LayoutPath path = graph.getEdgeLayout(e);
      path.reset();
      Node source = e.source();
      double sx = graph.getX(source), sy = graph.getY(source);
      double sw = graph.getWidth(source), sh = graph.getHeight(source);
      // the points from the parent to the child: the connector's end, its bends backwards, the port
      List points = new ArrayList();
      boolean open = connector.isEmpty() && target.x == port.x && target.y == port.y;
      if (open) {
        // a connector that never left the node ends at the parent's center
        points.add(new Point2(sx + sw / 2, sy + sh / 2));
      } else {
        // an end outside the parent becomes a bend after the nearest point of the parent's box
        double px = Math.max(sx, Math.min(sx + sw, target.x)), py = Math.max(sy, Math.min(sy + sh, target.y));
        points.add(new Point2(px, py));
        points.add(new Point2(target.x, target.y));
      }
      for (int i = connector.size() - 1; i >= 0; i--) {
        Box b = (Box) connector.get(i);
        points.add(new Point2(b.x, b.y));
      }
      Point2 last = new Point2(port.x, port.y);
      Point2 first = (Point2) points.get(0);
      path.setSourcePoint(new Point2(first.getX() - graph.getCenterX(source), first.getY() - graph.getCenterY(source)));
      path.setTargetPoint(new Point2(last.getX() - graph.getCenterX(node), last.getY() - graph.getCenterY(node)));
      Point2 prev = first;
      for (int i = 1; withBends && i < points.size(); i++) {
        Point2 p = (Point2) points.get(i);
        // repeated points and points on the port are left out
        if (!p.equals(prev) && !p.equals(last)) {
          path.setPosition(p.getX(), p.getY());
          prev = p;
        }
      }
    }
  }
}
