package y.layout;

import app.geometry.Rectangle2;
import app.layout.LayoutGraph;
import app.layout.PortSource;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * How much room a node takes in a layout: its own box ({@link #NONE}), or its box together with
 * the boxes of its labels ({@link #LABELS}). The policy of each node is read from the graph's data
 * provider under {@link #DPKEY}.
 */
public class NodeBoxPolicy {
  public static final Object DPKEY = "y.layout.NodeBoxPolicy.DPKEY";

  public static final NodeBoxPolicy NONE = new NodeBoxPolicy("none");
  public static final NodeBoxPolicy LABELS = new NodeBoxPolicy("labels");

  private final String name;

  private NodeBoxPolicy(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

  /** The box of the node, united with its label boxes when its policy asks for them. */
  public static Rectangle2 boxOf(LayoutGraph graph, Node v) {
    Rectangle2 box = graph.getBounds(v);
    DataMap policies = graph.getDataProvider(DPKEY);
    if (policies == null || policies.get(v) == null || NONE.equals(policies.get(v))) {
      return box;
    }
    double x1 = box.getX(), y1 = box.getY();
    double x2 = x1 + box.getWidth(), y2 = y1 + box.getHeight();
    PortSource[] labels = graph.getNodeLabels(v);
    for (int i = 0; labels != null && i < labels.length; i++) {
      Rectangle2 r = labels[i].getBounds();
      x1 = Math.min(x1, r.getX());
      y1 = Math.min(y1, r.getY());
      x2 = Math.max(x2, r.getX() + r.getWidth());
      y2 = Math.max(y2, r.getY() + r.getHeight());
    }
    return new Rectangle2(x1, y1, x2 - x1, y2 - y1);
  }

  /** Whether any node of the graph has a policy other than {@link #NONE}. */
  public static boolean hasCustomBoxes(LayoutGraph graph) {
    DataMap policies = graph.getDataProvider(DPKEY);
    if (policies == null) {
      return false;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object p = policies.get(nc.node());
      if (p != null && !NONE.equals(p)) {
        return true;
      }
    }
    return false;
  }
}
