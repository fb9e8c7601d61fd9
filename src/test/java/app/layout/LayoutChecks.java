package app.layout;

import app.geometry.Rectangle2;
import y.graph.Node;

/** Checks that the layout tests share. */
public class LayoutChecks {

  /** The number of pairs of nodes whose boxes overlap. */
  public static int overlaps(LayoutGraph g) {
    Node[] n = g.getNodeArray();
    int count = 0;
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        if (Rectangle2.intersects(g.getBounds(n[i]), g.getBounds(n[j]))) {
          count++;
        }
      }
    }
    return count;
  }
}
