/*
 * Routes four edges between the blocked fixture's outer nodes with the router's default settings.
 * The diagonal cuts at their corners must be 45 degrees, must miss the middle node, and where two
 * edges' cuts slant the same way and share an x range they must lie at least the spacing distance
 * apart.
 */
package y.layout.router.polyline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.geometry.Segment;
import app.geometry.SegmentIterator;
import app.layout.GraphMappings;
import y.graph.EdgeCursor;
import y.graph.Node;

class SegmentRouter2Test {

  /** Edges between two nodes around a node in their way: their cut corners keep the edges apart. */
  @Test
  void cutCornersOfNeighbouringEdgesKeepTheirDistance() {
    GraphMappings g = PolylineRouterTest.blocked();
    Node s = g.firstNode(), t = g.lastNode();
    g.createEdge(s, t);
    g.createEdge(s, t);
    g.createEdge(t, s);
    PolylineRouter router = new PolylineRouter();
    router.doLayout(g);
    double distance = router.getSpacing().getDistance();
    List cuts = new ArrayList();
    int count = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      for (SegmentIterator si = g.getEdgePath(ec.edge()).segments(); si.ok(); si.next()) {
        Segment a = si.segment();
        // Only diagonal cuts are checked; axis-parallel segments are skipped.
        if (a.isHorizontal() || a.isVertical()) continue;
        count++;
        assertTrue(Math.abs(Math.abs(a.getDeltaX()) - Math.abs(a.getDeltaY())) < 1e-6, a + " is no 45 degree cut");
        assertFalse(a.intersects(g.getRectangle(g.getNodeArray()[1])), a + " crosses the middle node");
        for (int i = 0; i < cuts.size(); i++) {
          Object[] other = (Object[]) cuts.get(i);
          if (other[0] == ec.edge()) continue;
          Segment b = (Segment) other[1];
          // sign is 1 when dx and dy share a sign and -1 otherwise; only cuts with the same slant
          // are compared.
          double sign = Math.signum(a.getDeltaX() * a.getDeltaY());
          if (sign != Math.signum(b.getDeltaX() * b.getDeltaY())) continue;
          // The overlap of the two cuts' x ranges; zero or less means they do not run beside each
          // other.
          double along = Math.min(Math.max(a.getStart().getX(), a.getEnd().getX()), Math.max(b.getStart().getX(), b.getEnd().getX()))
              - Math.max(Math.min(a.getStart().getX(), a.getEnd().getX()), Math.min(b.getStart().getX(), b.getEnd().getX()));
          // A 45 degree line is y = sign * x + c with c = y - sign * x, and across is the
          // difference of the two c values. Worked: cuts through (0, 0) and (0, 20) with sign 1
          // give c 0 and 20, so across is 20.
          double across = Math.abs((a.getStart().getY() - sign * a.getStart().getX()) - (b.getStart().getY() - sign * b.getStart().getX()));
          assertTrue(along <= 1e-6 || across >= distance - 1e-6, a + " runs " + across + " beside " + b);
        }
        cuts.add(new Object[] {ec.edge(), a});
      }
    }
    // At least one cut must exist, since with none the loop would check nothing.
    assertTrue(count > 0, "the corners are cut");
  }
}
