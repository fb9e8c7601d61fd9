package app.layout.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.layout.LayoutGraph;
import y.graph.Config;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * Radial placement of the connected parts of a graph. Each part that {@link #apply(LayoutGraph)}
 * has not placed before is laid out around its first node, whose box is put at the origin: the
 * other nodes sit on rings by their breadth-first distance from it, each subtree of the
 * breadth-first tree in its own sector of the angle. Rings and sectors are wide enough that no two
 * node boxes overlap; edges are made straight. Parts placed by an earlier call keep their places,
 * so a graph that grows part by part can be set up again after each part.
 */
public class RadialSetup {

  private double angle = 360;
  private double spacing = 20;
  private final Set placed = new HashSet();

  /** Sets the angle, in degrees, that the sectors around a part's first node span together. */
  public void setAngle(double angle) {
    this.angle = angle;
  }

  /** Lays out every connected part of the graph that holds a node not placed before. */
  public void apply(LayoutGraph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!placed.contains(nc.node())) {
        layoutPart(graph, nc.node());
      }
    }
  }

  private void layoutPart(LayoutGraph graph, Node root) {
    // breadth-first tree: the nodes in visiting order and the children of each
    List order = new ArrayList();
    Map children = new HashMap();
    order.add(root);
    placed.add(root);
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      List kids = new ArrayList();
      children.put(v, kids);
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        if (!placed.contains(w)) {
          placed.add(w);
          kids.add(w);
          order.add(w);
        }
      }
    }
    // subtree sizes give each child its share of the parent's sector
    Map size = new HashMap();
    for (int i = order.size() - 1; i >= 0; i--) {
      Node v = (Node) order.get(i);
      int s = 1;
      for (Object w : (List) children.get(v)) {
        s += ((Integer) size.get(w)).intValue();
      }
      size.put(v, Integer.valueOf(s));
    }
    Map sector = new HashMap();
    Map direction = new HashMap();
    Map layer = new HashMap();
    List rings = new ArrayList();
    Map needs = new HashMap();
    sector.put(root, Double.valueOf(Math.toRadians(angle)));
    direction.put(root, Double.valueOf(0));
    layer.put(root, Integer.valueOf(0));
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      List kids = (List) children.get(v);
      double wedge = ((Double) sector.get(v)).doubleValue();
      double start = ((Double) direction.get(v)).doubleValue() - wedge / 2;
      int total = ((Integer) size.get(v)).intValue() - 1;
      int k = ((Integer) layer.get(v)).intValue();
      for (int j = 0; j < kids.size(); j++) {
        Node w = (Node) kids.get(j);
        double share = wedge * ((Integer) size.get(w)).intValue() / total;
        sector.put(w, Double.valueOf(share));
        direction.put(w, Double.valueOf(start + share / 2));
        start += share;
        layer.put(w, Integer.valueOf(k + 1));
      }
      // ring[0]: the largest circle around a box on the ring, plus the spacing; ring[1]: the
      // smallest radius at which every sector holds its circle (a chord is at least 2/pi of its
      // arc while the arc is at most pi)
      double need = Math.sqrt(graph.getWidth(v) * graph.getWidth(v) + graph.getHeight(v) * graph.getHeight(v)) + spacing;
      needs.put(v, Double.valueOf(need));
      if (rings.size() <= k) {
        rings.add(new double[2]);
      }
      double[] ring = (double[]) rings.get(k);
      ring[0] = Math.max(ring[0], need);
      ring[1] = Math.max(ring[1], Math.PI / 2 * need / Math.min(wedge, Math.PI));
    }
    double[] radius = new double[rings.size()];
    for (int k = 1; k < radius.length; k++) {
      double[] inner = (double[]) rings.get(k - 1);
      double[] ring = (double[]) rings.get(k);
      radius[k] = Math.max(radius[k - 1] + (inner[0] + ring[0]) / 2, ring[1]);
    }
    // Below the first ring, each subtree is narrowed to the angle it needs, at most its share, and
    // the children of a node are packed around its direction, so a dense subtree stays together.
    Map narrow = new HashMap();
    for (int i = order.size() - 1; i > 0; i--) {
      Node v = (Node) order.get(i);
      double want = Math.PI / 2 * ((Double) needs.get(v)).doubleValue() / radius[((Integer) layer.get(v)).intValue()];
      double sum = 0;
      for (Object w : (List) children.get(v)) {
        sum += ((Double) narrow.get(w)).doubleValue();
      }
      narrow.put(v, Double.valueOf(Math.min(((Double) sector.get(v)).doubleValue(), Math.max(want, sum))));
    }
    for (int i = 1; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      List kids = (List) children.get(v);
      double sum = 0;
      for (int j = 0; j < kids.size(); j++) {
        sum += ((Double) narrow.get(kids.get(j))).doubleValue();
      }
      double start = ((Double) direction.get(v)).doubleValue() - sum / 2;
      for (int j = 0; j < kids.size(); j++) {
        double share = ((Double) narrow.get(kids.get(j))).doubleValue();
        direction.put(kids.get(j), Double.valueOf(start + share / 2));
        start += share;
      }
    }
    graph.setLocation(root, 0, 0);
    double cx = graph.getCenterX(root), cy = graph.getCenterY(root);
    for (int i = 1; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      double r = radius[((Integer) layer.get(v)).intValue()];
      double a = ((Double) direction.get(v)).doubleValue();
      graph.setCenterCoords(v, cx + r * Math.cos(a), cy + r * Math.sin(a));
    }
    for (int i = 0; i < order.size(); i++) {
      for (EdgeCursor ec = ((Node) order.get(i)).outEdges(); ec.ok(); ec.next()) {
        graph.setBends(ec.edge(), new Config());
      }
    }
  }
}
