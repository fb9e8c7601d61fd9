/*
 * Tests RegionPassStage, which routes a large graph with an orthogonal edge router region by
 * region when the graph exceeds its size limit, and EdgeEndClampStage, which pulls edge end points
 * into their nodes. The grid helper builds fixed nodes whose odd columns sit lower, so that
 * joining edges need bends. The checks cover node and edge counts, unmoved nodes, orthogonal
 * routes, the router's selection mode afterwards, ending within a time limit at tiny limits, and
 * clamped end points.
 */
package y.c.o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import layout.orthogonal.OrthogonalEdgeRouter;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

class RegionPassTest {

  /** A k x k grid of fixed nodes, odd columns 30 lower, each joined to its right and lower neighbour. */
  static GraphMappings grid(int k) {
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[k * k];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 20, 20);
      // For k = 12 and i = 13 (column 1, row 1) the node sits at x 60 and y 90 + 30 = 120.
      g.setLocationCoords(n[i], (i % k) * 60, (i / k) * 90 + (i % 2) * 30);
      if (i % k > 0) g.createEdge(n[i - 1], n[i]);
      if (i >= k) g.createEdge(n[i - k], n[i]);
    }
    return g;
  }

  @Test
  void largeGraphIsRoutedRegionByRegionAndRestored() {
    GraphMappings g = grid(12);
    Node n = g.firstNode();
    Point2 first = g.getCenter(n);
    RegionPassStage stage = new RegionPassStage(new OrthogonalEdgeRouter());
    stage.setSizeLimit(100);
    stage.doLayout(g);
    assertEquals(144, g.nodeCount());
    // A 12 by 12 grid has 144 nodes and 2 * 12 * 11 = 264 edges.
    assertEquals(264, g.edgeCount());
    assertEquals(first, g.getCenter(n));
    // The child router is left in the mode that routes all edges.
    assertEquals(OrthogonalEdgeRouter.ROUTE_ALL_EDGES, ((OrthogonalEdgeRouter) stage.getChild()).getSelectionMode());
    int routed = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Object[] pts = g.getEdgePoints(ec.edge()).toArray();
      boolean orthogonal = true;
      for (int i = 1; i < pts.length; i++) {
        Point2 p = (Point2) pts[i - 1], q = (Point2) pts[i];
        orthogonal &= Math.abs(p.getX() - q.getX()) < 1e-6 || Math.abs(p.getY() - q.getY()) < 1e-6;
      }
      // More than two points means the route has at least one bend.
      if (pts.length > 2) {
        routed++;
      }
      assertTrue(orthogonal, "route of " + ec.edge());
    }
    // every edge gets an orthogonal route: those between the regions in the first run, the rest region by region
    assertTrue(routed > 20, "routed " + routed);
  }

  @Test
  void aSmallSizeLimitStillEnds() {
    // a limit below 4 gives partitions of 0 nodes, one below 8 partitions of 1 node
    for (int limit = 3; limit <= 5; limit += 2) {
      GraphMappings g = grid(3);
      RegionPassStage stage = new RegionPassStage(new OrthogonalEdgeRouter());
      stage.setSizeLimit(limit);
      // Fails the test after 30 seconds instead of letting a non-ending run hang it.
      assertTimeoutPreemptively(Duration.ofSeconds(30), () -> stage.doLayout(g));
      assertEquals(9, g.nodeCount());
      // A 3 by 3 grid: 9 nodes and 2 * 3 * 2 = 12 edges.
      assertEquals(12, g.edgeCount());
    }
  }

  @Test
  void endPointsOutsideTheNodesAreClampedIntoThem() {
    GraphMappings g = grid(2);
    Edge e = g.firstEdge();
    g.setSourcePoint(e, new Point2(-50, 5));
    g.setTargetPoint(e, new Point2(200, 200));
    new EdgeEndClampStage().doLayout(g);
    // The first edge joins node 0, covering 0..20 by 0..20, to node 1, covering 60..80 by 30..50;
    // (-50, 5) clamps to (0, 5) and (200, 200) to (80, 50).
    assertEquals(new Point2(0, 5), g.getSourcePoint(e));
    assertEquals(new Point2(80, 50), g.getTargetPoint(e));
  }
}
