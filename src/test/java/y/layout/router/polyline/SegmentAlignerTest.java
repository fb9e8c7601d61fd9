/*
 * Checks that two edges put in one bundle, routed around the blocked fixture's tall node, come out
 * with only horizontal and vertical segments. The fixture's own edge, outside the bundle, keeps
 * diagonal cuts. A helper counts the diagonal segments of a route.
 */
package y.layout.router.polyline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.geometry.Segment;
import app.geometry.SegmentIterator;
import app.layout.GraphMappings;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;

class SegmentAlignerTest {

  /** Two edges of one bundle around a tall node: their corners are set back on the lines of their segments. */
  @Test
  void bundledRoutesLineUp() {
    GraphMappings g = PolylineRouterTest.blocked();
    Node s = g.firstNode(), t = g.lastNode();
    Edge loose = g.firstEdge();
    List edges = new ArrayList();
    edges.add(g.createEdge(s, t));
    edges.add(g.createEdge(s, t));
    EdgeSet bundles = g.createEdgeMap();
    // Both new edges map to the same Bundle instance under BUNDLE_KEY; the fixture's first edge
    // gets no entry.
    EdgeBundler.Bundle bundle = new EdgeBundler.Bundle(edges);
    bundles.set((Edge) edges.get(0), bundle);
    bundles.set((Edge) edges.get(1), bundle);
    g.addDataProvider(PolylineRouter.BUNDLE_KEY, bundles);
    new PolylineRouter().doLayout(g);

    // With the router's default settings the loose edge must keep at least one diagonal, which is
    // the contrast the bundle asserts rely on.
    assertTrue(diagonals(g, loose) > 0, "the edge outside the bundle keeps its cut corners");
    for (int i = 0; i < edges.size(); i++) {
      Edge e = (Edge) edges.get(i);
      assertEquals(0, diagonals(g, e), "route " + g.getEdgePath(e));
      for (SegmentIterator si = g.getEdgePath(e).segments(); si.ok(); si.next()) {
        // Index 1 in creation order is the middle node m.
        assertFalse(si.segment().intersects(g.getRectangle(g.getNodeArray()[1])), si.segment() + " crosses the middle node");
      }
    }
  }

  private static int diagonals(GraphMappings g, Edge e) {
    int n = 0;
    for (SegmentIterator si = g.getEdgePath(e).segments(); si.ok(); si.next()) {
      Segment seg = si.segment();
      // Any segment that is neither horizontal nor vertical counts, whatever its angle.
      if (!seg.isHorizontal() && !seg.isVertical()) n++;
    }
    return n;
  }
}
