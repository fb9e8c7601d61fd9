package layout.circular;

import java.util.Random;

import app.layout.AbstractLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Places all nodes of a graph on one circle around the origin. The order along the circle comes
 * from a {@link TreeBuilder}, which keeps neighbours close, unless the layout is fixed (the given
 * node order) or randomized. The radius is the larger of the one the nodes and their spacing need
 * and the one asked for.
 */
public class BaseLayouter extends AbstractLayouter {
  /** Loop guards read by the circular layouters; they stay false. */
  public static boolean flowFlag, BO, DEBUG_FLAG;

  /** The graph being laid out, while a layout runs. */
  protected LayoutGraph layoutGraph;
  /** Whether the order along the circle is shuffled. */
  protected boolean randomized;
  /** Whether the nodes keep the order they are given in. */
  protected boolean fixedLayout;
  /** The radius of the last circle. */
  protected double targetRadius;
  /** The free space between two neighbours on the circle. */
  protected double minDistance = 30;
  /** The largest node extent along the last circle. */
  protected double nodeSize;
  /** The length of the last circle that the nodes and their spacing need. */
  protected double perimeter;

  private double startAngle;
  private double angleIncrement;
  private boolean useOrientation;
  private boolean routing = true;
  private long seed = 42;

  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  protected void doLayoutCore(LayoutGraph graph) {
    layoutGraph = graph;
    try {
      layoutWithEdges(graph.nodes(), 0);
      if (routing) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          EdgeRouteUtils.resetEdge(graph, ec.edge());
        }
      }
    } finally {
      layoutGraph = null;
    }
  }

  /**
   * Orders the nodes so that neighbours in the graph stay close on the circle, then places them
   * on a circle of at least the given radius.
   */
  void layoutWithEdges(NodeCursor nodes, double minRadius) {
    NodeList list = new NodeList(nodes);
    if (!fixedLayout && !randomized && list.size() > 2) {
      NodeList keep = new NodeList(list.nodes());
      // the order of the whole graph, restricted to the given nodes
      java.util.Set wanted = new java.util.HashSet(keep);
      list = new NodeList();
      for (NodeCursor nc = new TreeBuilder().nodeIterator(layoutGraph); nc.ok(); nc.next()) {
        if (wanted.contains(nc.node())) {
          list.add(nc.node());
        }
      }
    } else if (randomized) {
      java.util.List shuffled = new java.util.ArrayList(list);
      java.util.Collections.shuffle(shuffled, new Random(seed));
      list = new NodeList();
      list.addAll(shuffled);
    }
    placeOnCircle(list.nodes(), minRadius);
  }

  /**
   * Places the nodes in the order of the cursor on a circle around the origin and returns its
   * radius. Each node takes the room of its extent along the circle plus the spacing.
   */
  double layoutCircular(NodeCursor nodes, double minRadius) {
    return placeOnCircle(nodes, minRadius);
  }

  /** The placement of {@link #layoutCircular}, which subclasses that override it still reach. */
  private double placeOnCircle(NodeCursor nodes, double minRadius) {
    NodeList list = new NodeList(nodes);
    int n = list.size();
    perimeter = 0;
    nodeSize = 0;
    double[] extent = new double[n];
    int i = 0;
    for (NodeCursor nc = list.nodes(); nc.ok(); nc.next(), i++) {
      Node v = nc.node();
      double w = layoutGraph.getWidth(v), h = layoutGraph.getHeight(v);
      // without orientation a node counts as the circle around its box
      extent[i] = useOrientation ? Math.max(w, h) : Math.sqrt(w * w + h * h);
      nodeSize = Math.max(nodeSize, extent[i]);
      perimeter += extent[i] + minDistance;
    }
    double radius = n < 2 ? 0 : Math.max(minRadius, perimeter / (2 * Math.PI));
    targetRadius = radius;
    // the first node sits at the start angle turned by the angle increment
    double angle = startAngle + angleIncrement;
    i = 0;
    for (NodeCursor nc = list.nodes(); nc.ok(); nc.next(), i++) {
      double step = perimeter == 0 ? 0
          : Math.PI * (extent[i] + extent[(i + 1) % n] + 2 * minDistance) / perimeter;
      layoutGraph.setCenterCoords(nc.node(), radius * Math.cos(angle), radius * Math.sin(angle));
      angle += step;
    }
    return radius;
  }

  public double getNodeSpacing() {
    return minDistance;
  }

  public void setNodeSpacing(double spacing) {
    this.minDistance = spacing;
  }

  /** The angle, in radians, where the first node starts. */
  public void setStartAngle(double angle) {
    this.startAngle = angle;
  }

  /** Same as {@link #setStartAngle(double)}. */
  public void setRotation(double angle) {
    setStartAngle(angle);
  }

  /** An angle, in radians, by which the first node is turned further than the start angle. */
  public void setAngleIncrement(double increment) {
    this.angleIncrement = increment;
  }

  /** Whether a node takes the room of its longer side instead of its box's diagonal. */
  public void setUseOrientation(boolean useOrientation) {
    this.useOrientation = useOrientation;
  }

  /** Whether the edges are made straight lines after the nodes are placed. */
  public boolean isRouting() {
    return routing;
  }

  public void setRouting(boolean routing) {
    this.routing = routing;
  }

  public void setRandomized(boolean randomized) {
    this.randomized = randomized;
  }

  /** The source of the node order along the circle. */
  public graph.algorithms.NodeIteratorSource getNodeSource() {
    return new TreeBuilder();
  }
}
