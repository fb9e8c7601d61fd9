package layout.tree;

import java.util.Comparator;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;

/**
 * Orders edges by the center of their target nodes, along x or, when vertical, along y. A sign of
 * -1 reverses the order.
 */
class OrientedComparator implements Comparator {
  private final boolean vertical;
  private int sign = 1;

  OrientedComparator(boolean vertical) {
    this.vertical = vertical;
  }

  void setSign(int sign) {
    this.sign = sign;
  }

  public int compare(Object o1, Object o2) {
    Node n1 = ((Edge) o1).target();
    Node n2 = ((Edge) o2).target();
    LayoutGraph g = (LayoutGraph) n1.getGraph();
    double c1 = vertical ? g.getCenterY(n1) : g.getCenterX(n1);
    double c2 = vertical ? g.getCenterY(n2) : g.getCenterX(n2);
    return sign * Double.compare(c1, c2);
  }
}
