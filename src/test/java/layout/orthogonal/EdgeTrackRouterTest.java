/*
 * Checks EdgeTrackRouter on orthogonally routed edges. overlaps() counts pairs of segments of
 * different edges that lie on one line and overlap, and spreading() builds the router that both
 * tests run. The first test lets OrthogonalEdgeRouter produce coinciding routes and expects the
 * router to separate them without moving any node. The second test checks that MODE_TWO fails on a
 * graph without further data. It then checks that an edge with port constraints on both ends keeps
 * its ends while an unconstrained parallel edge is moved.
 */
package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.GraphMappings;
import app.layout.PortConstraintKeys;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;

class EdgeTrackRouterTest {

  /** Counts the pairs of segments of different edges that lie on one line and overlap. */
  static int overlaps(GraphMappings g) {
    Object[][] paths = new Object[g.edgeCount()][];
    int k = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) paths[k++] = g.getEdgePoints(ec.edge()).toArray();
    int count = 0;
    // Every pair of edges e < f is compared over all pairs of consecutive points, so two edges
    // with several overlapping segments add one to the count per overlapping pair.
    for (int e = 0; e < paths.length; e++)
      for (int f = e + 1; f < paths.length; f++)
        for (int i = 1; i < paths[e].length; i++)
          for (int j = 1; j < paths[f].length; j++)
            if (BusRouterTest.overlap((Point2) paths[e][i - 1], (Point2) paths[e][i], (Point2) paths[f][j - 1], (Point2) paths[f][j])) count++;
    return count;
  }

  static EdgeTrackRouter spreading() {
    EdgeTrackRouter router = new EdgeTrackRouter();
    router.setOption("addS", Boolean.TRUE);
    router.minDistance = 5;
    return router;
  }

  @Test
  void spreadsParallelEdgeEndsOverTheTracksAroundFixedNodes() {
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[6];
    for (int i = 0; i < 6; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 60, 40);
      g.setLocationCoords(n[i], (i % 3) * 150, (i / 3) * 150);
    }
    // The pairs 0-1, 0-3 and 4-5 appear twice each, so their routes coincide; the assertion after
    // routing makes sure there are overlaps left to remove.
    int[][] pairs = {{0, 1}, {0, 1}, {0, 4}, {0, 3}, {0, 3}, {1, 5}, {2, 3}, {4, 5}, {4, 5}};
    for (int[] p : pairs) g.createEdge(n[p[0]], n[p[1]]);
    new OrthogonalEdgeRouter().doLayout(g);
    assertTrue(overlaps(g) > 0);

    spreading().doLayout(g);

    // Each node must stay where it was placed, for example n[4] at (150, 150).
    for (int i = 0; i < 6; i++) assertEquals(new Point2((i % 3) * 150, (i / 3) * 150), g.getLocation(n[i]));
    assertEquals(6, g.nodeCount());
    assertEquals(pairs.length, g.edgeCount());
    assertNull(OrthogonalChecks.fault(g));
    assertEquals(0, overlaps(g));
  }

  @Test
  void keepsStrongPortsAndNeedsTheSelectionInSelectedMode() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    g.setSize(a, 60, 30);
    g.setSize(b, 60, 30);
    g.setLocationCoords(b, 0, 200);
    Edge fixed = g.createEdge(a, b), free = g.createEdge(a, b);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Config points = new Config();
      points.add(new Point2(30, 30));
      points.add(new Point2(30, 200));
      g.setEdgePoints(ec.edge(), points);
    }
    EdgeTrackRouter selected = spreading();
    selected.setMode(EdgeTrackRouter.MODE_TWO);
    // The exception is expected before any change, as the next line shows: the free edge still
    // starts at x = 30.
    assertThrows(IllegalStateException.class, () -> selected.doLayout(g));
    assertEquals(30.0, g.getSourcePoint(free).x);

    EdgeSet ports = g.createEdgeMap();
    // One map serves as both the source and the target constraint provider, and only the fixed
    // edge has an entry in it.
    ports.set(fixed, ArrowEnd.create(ArrowEnd.ANY, true));
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, ports);
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, ports);
    spreading().doLayout(g);
    assertEquals(30.0, g.getSourcePoint(fixed).x);
    assertEquals(30.0, g.getTargetPoint(fixed).x);
    // Both edges started on the vertical line x = 30, so only the free edge may be moved off it to
    // remove the overlap.
    assertTrue(g.getSourcePoint(free).x != 30.0);
    assertNull(OrthogonalChecks.fault(g));
    assertEquals(0, overlaps(g));
  }
}
