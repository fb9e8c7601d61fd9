package y.layout.router.polyline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Segment;
import app.geometry.SegmentIterator;
import app.layout.GraphMappings;
import y.graph.Edge;
import y.graph.Node;

class EdgeDistancePenalizerTest {

  /**
   * Two edges come into the same node from the right. The later one, from above, would take the
   * vertical line x = 130 that the earlier one, from below, holds, and run along it; the edge
   * distance penalty makes it go down on a line of its own.
   */
  @Test
  void theLaterEdgeKeepsTheMinimumDistanceFromTheEarlierOne() {
    GraphMappings g = new GraphMappings();
    Node a = node(g, 40, 30, 80, 80), b = node(g, 50, 50, 200, 20), c = node(g, 70, 30, 120, 260);
    Edge earlier = g.createEdge(c, a), later = g.createEdge(b, a);
    PolylineRouter router = new PolylineRouter();
    router.setStyle(PolylineRouter.STYLE_ORTHOGONAL);
    router.getSpacing().getPenaltySettings().setEdgeDistancePenalty(30);
    router.doLayout(g);
    double distance = router.getSpacing().getDistance();
    for (SegmentIterator si = g.getEdgePath(later).segments(); si.ok(); si.next()) {
      for (SegmentIterator sj = g.getEdgePath(earlier).segments(); sj.ok(); sj.next()) {
        double gap = parallelGap(si.segment(), sj.segment());
        assertTrue(gap < 0 || gap >= distance - 1e-6, si.segment() + " runs " + gap + " from " + sj.segment());
      }
    }
  }

  private static Node node(GraphMappings g, double w, double h, double x, double y) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    g.setLocationCoords(n, x, y);
    return n;
  }

  /** The distance across two axis-parallel segments that run side by side, or -1. */
  static double parallelGap(Segment a, Segment b) {
    boolean av = a.getStart().getX() == a.getEnd().getX(), bv = b.getStart().getX() == b.getEnd().getX();
    boolean ah = a.getStart().getY() == a.getEnd().getY(), bh = b.getStart().getY() == b.getEnd().getY();
    if (av && bv) return side(a.getStart().getY(), a.getEnd().getY(), b.getStart().getY(), b.getEnd().getY(), a.getStart().getX() - b.getStart().getX());
    if (ah && bh) return side(a.getStart().getX(), a.getEnd().getX(), b.getStart().getX(), b.getEnd().getX(), a.getStart().getY() - b.getStart().getY());
    return -1;
  }

  private static double side(double a1, double a2, double b1, double b2, double across) {
    double along = Math.min(Math.max(a1, a2), Math.max(b1, b2)) - Math.max(Math.min(a1, a2), Math.min(b1, b2));
    return along > 1e-6 ? Math.abs(across) : -1;
  }
}
