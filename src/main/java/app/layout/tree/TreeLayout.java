package app.layout.tree;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Balloon layout of a directed tree (or forest). The children of each node sit around it at the
 * distance their subtrees need, each child subtree in its own angle segment, so that no two
 * subtrees overlap. Angles are in degrees and taken relative to the direction from a node to its
 * parent: the segments of a node's children are centred on the direction away from the parent.
 * Subclasses change how the children are sorted ({@link #sortNodes}), how much room they get
 * ({@link #computeSpan}) and how their segments are laid out ({@link #placeNodes}).
 */
public class TreeLayout extends AbstractLayouter {

  /** What the layout knows about a node as a child of its parent. */
  public static class NodeData {
    /** The angle the node's subtree reaches to each side of its centre, as seen from the parent. */
    public double leftSpan, rightSpan;
    /** The free angle left before the node's segment. */
    public double displacement;
    /** The distance of the node's centre from its parent's centre. */
    public double distance;
    /** The radius of the circle around the node that holds its whole subtree. */
    double radius;
    /** The angle of the node's centre in its parent's frame. */
    double angle;

    /** The whole angle of the node's segment. */
    public double getSpan() {
      return leftSpan + rightSpan;
    }
  }

  private double spacing = 20;
  private double padding = 0;
  private double innerSpan = 270;
  private double leafSpan = 180;
  private double growthFactor = 0.5;
  private double maximumDistance = 100000;
  private boolean customSorting;

  private NodeMap nodeData;
  private LayoutGraph graph;

  /** The free space between two subtrees and between a node and its children's subtrees. */
  public double getSpacing() {
    return spacing;
  }

  /** Extra room added around each node. */
  public double getPadding() {
    return padding;
  }

  /** The angle an inner node (not a root) offers its children. */
  public double getInnerSpan() {
    return innerSpan;
  }

  /** The angle a leaf would offer. */
  public double getLeafSpan() {
    return leafSpan;
  }

  /** How much the child distances grow on each try when the segments do not fit. */
  public double getGrowthFactor() {
    return growthFactor;
  }

  /** The largest distance of a child from its parent. */
  public double getMaximumDistance() {
    return maximumDistance;
  }

  /**
   * With orientation, the children are sorted by the subclass's own order rather than kept in the
   * graph's order.
   */
  public void setUseOrientation(boolean useOrientation) {
    this.customSorting = useOrientation;
  }

  public boolean isCustomSorting() {
    return customSorting;
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() > 1) {
        return false;
      }
    }
    // every node has at most one parent: a cycle would leave nodes no root reaches
    return postOrder(graph).size() == graph.nodeCount();
  }

  protected void doLayoutCore(LayoutGraph graph) {
    this.graph = graph;
    nodeData = graph.createNodeMap();
    try {
      NodeList order = postOrder(graph);
      for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
        nodeData.set(nc.node(), new NodeData());
      }
      for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        sortNodes(v);
        NodeData data = getNodeData(v);
        data.radius = nodeRadius(v);
        if (v.outDegree() > 0) {
          placeNodes(v);
          double offset = (360 - computeSpan(v)) / 2;
          for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
            NodeData c = getNodeData(ec.edge().target());
            c.angle = offset + c.displacement + c.leftSpan;
            offset += c.displacement + c.getSpan();
            data.radius = Math.max(data.radius, c.distance + c.radius);
          }
        }
      }
      // place top-down, each root where it is
      order.reverse();
      for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        if (v.inDegree() == 0) {
          placeChildren(v, 270);
        }
      }
    } finally {
      graph.disposeNodeMap(nodeData);
      nodeData = null;
      this.graph = null;
    }
  }

  private void placeChildren(Node v, double parentDirection) {
    double x = graph.getCenterX(v);
    double y = graph.getCenterY(v);
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      Node child = ec.edge().target();
      NodeData c = getNodeData(child);
      double direction = parentDirection + c.angle;
      double rad = Math.toRadians(direction);
      graph.setCenterCoords(child, x + c.distance * Math.cos(rad), y + c.distance * Math.sin(rad));
      placeChildren(child, direction + 180);
    }
  }

  /** The nodes in an order where every node comes after its children. */
  private static NodeList postOrder(LayoutGraph graph) {
    NodeList order = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        // explicit stack: node and whether its children are done
        java.util.ArrayList stack = new java.util.ArrayList();
        stack.add(nc.node());
        java.util.HashSet expanded = new java.util.HashSet();
        while (!stack.isEmpty()) {
          Node v = (Node) stack.get(stack.size() - 1);
          if (expanded.add(v)) {
            for (NodeCursor sc = v.successors(); sc.ok(); sc.next()) {
              stack.add(sc.node());
            }
          } else {
            stack.remove(stack.size() - 1);
            order.add(v);
          }
        }
      }
    }
    return order;
  }

  /** The data of a node during a layout. */
  protected NodeData getNodeData(Node v) {
    return (NodeData) nodeData.get(v);
  }

  /** Sorts the out edges of a node; here they keep the graph's order. */
  protected void sortNodes(Node v) {
  }

  /** The angle the children of a node share: the full circle for a root. */
  protected double computeSpan(Node v) {
    return v.inDegree() == 0 ? 360 : getInnerSpan();
  }

  /**
   * Sets the segments of the children of a node for their current distances. A child is at
   * least as far from the node as the node and the child's subtree need.
   */
  protected void computeChildData(Node v) {
    double own = nodeRadius(v);
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      NodeData c = getNodeData(ec.edge().target());
      c.distance = Math.max(c.distance, own + c.radius + spacing);
      double half = Math.toDegrees(Math.asin(Math.min(1, (c.radius + spacing / 2) / c.distance)));
      c.leftSpan = half;
      c.rightSpan = half;
    }
  }

  /**
   * Lays out the segments of the children of a node one after the other within the node's span.
   * While they need more, their distances grow; the free angle is shared out evenly.
   */
  protected void placeNodes(Node v) {
    double span = computeSpan(v);
    while (true) {
      computeChildData(v);
      double total = 0;
      int count = 0;
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        total += getNodeData(ec.edge().target()).getSpan();
        count++;
      }
      if (total <= span) {
        double free = (span - total) / count;
        boolean first = true;
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
          getNodeData(ec.edge().target()).displacement = first ? free / 2 : free;
          first = false;
        }
        return;
      }
      boolean capped = false;
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        NodeData c = getNodeData(ec.edge().target());
        c.distance = Math.min(getMaximumDistance(), c.distance * (1 + getGrowthFactor()));
        capped |= c.distance >= getMaximumDistance();
      }
      if (capped) {
        computeChildData(v);
        return;
      }
    }
  }

  private double nodeRadius(Node v) {
    double w = graph.getWidth(v) + 2 * padding;
    double h = graph.getHeight(v) + 2 * padding;
    return Math.sqrt(w * w + h * h) / 2;
  }
}
