/*
 * Tests OrthogonalPatternEdgeRouter in two ways. First, an anonymous subclass records the lowest
 * value computeCost returns while the vertical pattern routes a single edge between two nodes.
 * Second, only the edges marked in AFFECTED_EDGES_KEY on the shared 3x3 grid are rerouted, and
 * canLayout refuses a node of size zero.
 */
package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.PortConstraint2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;

class OrthogonalPatternEdgeRouterTest {

  /** A pattern route leaves at the sides facing the other node, without a penalty. */
  @Test
  void theVerticalPatternIsKeptAndNotCharged() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    // b's box spans x 100 to 130 and y 200 to 230, below and to the right of a.
    g.setLocationCoords(b, 100, 200);
    Edge e = g.createEdge(a, b);
    // A one-element array, so the anonymous subclass can update the value it captures.
    final double[] best = {Double.MAX_VALUE};
    OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter() {
      protected double computeCost(Edge edge, Config route, PortConstraint2 s, PortConstraint2 t) {
        double cost = super.computeCost(edge, route, s, t);
        best[0] = Math.min(best[0], cost);
        return cost;
      }
    };
    router.setOrthogonalPattern(OrthogonalPatternEdgeRouter.PATTERN_VERTICAL);
    router.doLayout(g);
    // A cheapest cost below 1000 is taken to mean that no penalty was added.
    assertTrue(best[0] < 1000, "cheapest route costs " + best[0]);
    Object[] p = g.getEdgePoints(e).toArray();
    // (30, 15) is the middle of a's right side if a sits at the origin, and (100, 215) is the
    // middle of b's left side.
    assertEquals(new Point2(30, 15), p[0]);
    assertEquals(new Point2(100, 215), p[p.length - 1]);
  }

  @Test
  void reroutesOnlyTheAffectedEdgesAndRefusesEmptyNodes() {
    Node[] n = new Node[9];
    GraphMappings g = OrthogonalEdgeRouterTest.grid(n);
    EdgeSet affected = g.createEdgeMap();
    Edge kept = null;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // The first edge is marked false and remembered as kept; every later edge is marked true.
      affected.setBool(ec.edge(), kept != null);
      if (kept == null) kept = ec.edge();
    }
    g.setDataMap(OrthogonalPatternEdgeRouter.AFFECTED_EDGES_KEY, affected);

    OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
    assertTrue(router.canLayout(g));
    router.doLayout(g);

    // The unmarked edge still has only its two end points, so it was not rerouted.
    assertEquals(2, g.getEdgePoints(kept).size());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (ec.edge() != kept) OrthogonalEdgeRouterTest.assertOrthogonalAndClear(g, ec.edge());
    }

    // a node of size zero is refused
    g.setSize(n[4], 0, 0);
    assertFalse(new OrthogonalPatternEdgeRouter().canLayout(g));
  }
}
