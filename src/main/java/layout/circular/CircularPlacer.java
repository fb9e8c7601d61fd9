package layout.circular;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.geometry.Point2;
import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Puts the outer nodes of a drawing on a circle around a center, keeping their angular order, and
 * pushes the nodes of a graph of circles apart until no two of them overlap.
 */
class CircularPlacer {
  private NodeMap markedNodes;
  private boolean placeRandomly;
  private boolean compact;
  private double minimumRadius;
  private double targetRadius;
  private Point2 center;
  private double spacing = 20;
  private double padding;
  private double radius;
  private NodeList placedNodes = new NodeList();

  /** The route of one of the edges that a tree edge stands for, from its source to its target. */
  static class MultiEdgeRoute {
    final Edge edge;
    final Point2 source;
    final Point2 target;

    MultiEdgeRoute(Edge edge, Point2 source, Point2 target) {
      this.edge = edge;
      this.source = source;
      this.target = target;
    }
  }

  void setMarkedNodes(NodeMap markedNodes) {
    this.markedNodes = markedNodes;
  }

  void setPlaceRandomly(boolean placeRandomly) {
    this.placeRandomly = placeRandomly;
  }

  /** Whether the circle is only as large as the placed nodes need (at least the minimum radius). */
  void setCompact(boolean compact) {
    this.compact = compact;
  }

  void setMinimumRadius(double minimumRadius) {
    this.minimumRadius = minimumRadius;
  }

  void setTargetRadius(double targetRadius) {
    this.targetRadius = targetRadius;
  }

  void setCenter(Point2 center) {
    this.center = center;
  }

  void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  void setPadding(double padding) {
    this.padding = padding;
  }

  NodeList getPlacedNodes() {
    return placedNodes;
  }

  double getRadius() {
    return radius;
  }

  /**
   * Places the marked nodes and the nodes on the convex hull of the node centers on a circle, in the order of their angles (shuffled when placing randomly), and marks them.
   */
  void place(LayoutGraph graph) {
    placedNodes = new NodeList();
    radius = 0;
    if (graph.nodeCount() == 0) {
      return;
    }
    double cx, cy;
    if (center != null) {
      cx = center.getX();
      cy = center.getY();
    } else {
      cx = 0;
      cy = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        cx += graph.getCenterX(nc.node()) / graph.nodeCount();
        cy += graph.getCenterY(nc.node()) / graph.nodeCount();
      }
    }
    double max = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      max = Math.max(max, Math.hypot(graph.getCenterX(v) - cx, graph.getCenterY(v) - cy));
    }
    java.util.Set hull = hull(graph);
    final List outer = new ArrayList();
    final java.util.Map angle = new java.util.HashMap();
    double need = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double dx = graph.getCenterX(v) - cx, dy = graph.getCenterY(v) - cy;
      boolean marked = markedNodes != null && markedNodes.getBool(v);
      if (marked || hull.contains(v)) {
        angle.put(v, Double.valueOf(Math.atan2(dy, dx)));
        outer.add(v);
        need += Math.max(graph.getWidth(v), graph.getHeight(v)) + spacing;
      }
    }
    if (placeRandomly) {
      Collections.shuffle(outer, new Random(42));
    } else {
      Collections.sort(outer, (a, b) -> ((Double) angle.get(a)).compareTo((Double) angle.get(b)));
    }
    radius = Math.max(minimumRadius, outer.size() < 2 ? 0 : need / (2 * Math.PI));
    if (!compact) {
      radius = Math.max(radius, Math.max(targetRadius, max));
    }
    // each node takes the share of the circle that its extent and the spacing need
    double a = outer.isEmpty() ? 0 : ((Double) angle.get(outer.get(0))).doubleValue();
    for (int i = 0; i < outer.size(); i++) {
      Node v = (Node) outer.get(i);
      double step = need == 0 ? 0 : 2 * Math.PI * (Math.max(graph.getWidth(v), graph.getHeight(v)) + spacing) / need;
      graph.setCenterCoords(v, cx + radius * Math.cos(a), cy + radius * Math.sin(a));
      if (markedNodes != null) {
        markedNodes.setBool(v, true);
      }
      placedNodes.add(v);
      if (i + 1 < outer.size()) {
        Node w = (Node) outer.get(i + 1);
        double stepW = 2 * Math.PI * (Math.max(graph.getWidth(w), graph.getHeight(w)) + spacing) / need;
        a += (step + stepW) / 2;
      }
    }
  }

  /** The nodes whose centers lie on the convex hull of all centers, those on its sides included. */
  private static java.util.Set hull(LayoutGraph graph) {
    Node[] nodes = graph.getNodeArray();
    java.util.Arrays.sort(nodes, (a, b) -> graph.getCenterX(a) != graph.getCenterX(b)
        ? Double.compare(graph.getCenterX(a), graph.getCenterX(b))
        : Double.compare(graph.getCenterY(a), graph.getCenterY(b)));
    java.util.Set result = new java.util.HashSet();
    for (int pass = 0; pass < 2; pass++) {
      List chain = new ArrayList();
      for (int k = 0; k < nodes.length; k++) {
        Node p = nodes[pass == 0 ? k : nodes.length - 1 - k];
        while (chain.size() >= 2 && cross(graph, (Node) chain.get(chain.size() - 2), (Node) chain.get(chain.size() - 1), p) < -1e-9) {
          chain.remove(chain.size() - 1);
        }
        chain.add(p);
      }
      result.addAll(chain);
    }
    return result;
  }

  private static double cross(LayoutGraph graph, Node o, Node a, Node b) {
    return (graph.getCenterX(a) - graph.getCenterX(o)) * (graph.getCenterY(b) - graph.getCenterY(o))
        - (graph.getCenterY(a) - graph.getCenterY(o)) * (graph.getCenterX(b) - graph.getCenterX(o));
  }

  /**
   * Pushes the nodes apart along the lines between their centers until the circles around them
   * (half the longer side plus the padding) keep the spacing, or a round limit is reached.
   */
  void apply(LayoutGraph graph) {
    Node[] nodes = graph.getNodeArray();
    for (int round = 0; round < 100; round++) {
      boolean moved = false;
      for (int i = 0; i < nodes.length; i++) {
        for (int j = i + 1; j < nodes.length; j++) {
          Node u = nodes[i], v = nodes[j];
          double ru = Math.max(graph.getWidth(u), graph.getHeight(u)) / 2 + padding;
          double rv = Math.max(graph.getWidth(v), graph.getHeight(v)) / 2 + padding;
          double dx = graph.getCenterX(v) - graph.getCenterX(u);
          double dy = graph.getCenterY(v) - graph.getCenterY(u);
          double d = Math.hypot(dx, dy);
          double gap = ru + rv + spacing - d;
          if (gap > 1e-6) {
            if (d < 1e-9) {
              dx = 1;
              dy = 0;
              d = 1;
            }
            double mx = dx / d * gap / 2, my = dy / d * gap / 2;
            graph.setCenterCoords(u, graph.getCenterX(u) - mx, graph.getCenterY(u) - my);
            graph.setCenterCoords(v, graph.getCenterX(v) + mx, graph.getCenterY(v) + my);
            moved = true;
          }
        }
      }
      if (!moved) {
        return;
      }
    }
  }
}
