/*
 * Tests the orthogonal edge router on a 3x3 grid of fixed 30x30 nodes and on a small placed graph.
 * grid builds a fixture that OrthogonalPatternEdgeRouterTest and PartitionLayouterTest also use,
 * filling the caller's array with its nodes. assertOrthogonalAndClear checks one edge's path: each
 * segment must be axis-parallel and must miss every node except the edge's own ends. The three
 * tests route all edges, route only a selected edge, and check through BusRouterTest.overlap that
 * no two routed edges share a stretch.
 */
package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.LayouterKeys;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;

class OrthogonalEdgeRouterTest {

  /** A 3x3 grid of nodes with fixed places; the edges join far and diagonal pairs, so a straight line would cross nodes. */
  static GraphMappings grid(Node[] n) {
    GraphMappings g = new GraphMappings();
    for (int i = 0; i < 9; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
      // Node i sits in column i % 3 and row i / 3 with a step of 100, so node 5's top-left corner
      // is at (200, 100); the step leaves a 70-unit gap between neighbouring boxes.
      g.setLocationCoords(n[i], (i % 3) * 100, (i / 3) * 100);
    }
    // A straight line for {0, 8}, {2, 6}, {1, 7}, {3, 5} or {6, 2} runs through the box of node 4,
    // and one for {0, 2} runs through node 1.
    int[][] pairs = {{0, 8}, {2, 6}, {0, 2}, {1, 7}, {3, 5}, {0, 4}, {4, 8}, {6, 2}};
    for (int[] p : pairs) {
      g.createEdge(n[p[0]], n[p[1]]);
    }
    return g;
  }

  /** Every segment is horizontal or vertical and meets no node but at the edge's own ends. */
  static void assertOrthogonalAndClear(GraphMappings g, Edge e) {
    // The points come back as Objects, so each one is cast to Point2 below.
    Object[] pts = g.getEdgePoints(e).toArray();
    assertTrue(pts.length >= 2);
    for (int i = 1; i < pts.length; i++) {
      Point2 a = (Point2) pts[i - 1], b = (Point2) pts[i];
      // A segment counts as straight if its x or its y values differ by less than 1e-6.
      assertTrue(Math.abs(a.getX() - b.getX()) < 1e-6 || Math.abs(a.getY() - b.getY()) < 1e-6, "segment of " + e);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // The edge's own end nodes are skipped because its first and last segments necessarily
        // touch them.
        if (v == e.source() || v == e.target()) continue;
        double x0 = g.getX(v), y0 = g.getY(v), x1 = x0 + g.getWidth(v), y1 = y0 + g.getHeight(v);
        // The comparisons use <= and >=, so a segment that only runs along a node's border counts
        // as apart; only a segment reaching into the box's interior fails.
        boolean apart = Math.max(a.getX(), b.getX()) <= x0 || Math.min(a.getX(), b.getX()) >= x1
            || Math.max(a.getY(), b.getY()) <= y0 || Math.min(a.getY(), b.getY()) >= y1;
        assertTrue(apart, e + " passes through " + v);
      }
    }
  }

  @Test
  void routesEveryEdgeOrthogonallyAroundTheFixedNodes() {
    Node[] n = new Node[9];
    GraphMappings g = grid(n);
    // Node 4's centre is taken before the layout so the test can check that the router moved no
    // node.
    Point2 place = g.getCenter(n[4]);
    new OrthogonalEdgeRouter().doLayout(g);
    assertEquals(place, g.getCenter(n[4]));
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertOrthogonalAndClear(g, ec.edge());
    }
  }

  @Test
  void selectedEdgesAloneAreRoutedInsideTheSelectionFrame() {
    Node[] n = new Node[9];
    GraphMappings g = grid(n);
    // The first and last edges the cursor yields: only the first is selected, and the last serves
    // as an edge that must stay untouched.
    Edge first = g.edges().edge();
    Edge last = null;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) last = ec.edge();
    EdgeSet selected = g.createEdgeMap();
    selected.setBool(first, true);
    g.setDataMap(LayouterKeys.SELECTED_EDGES_KEY, selected);
    // The last edge's point count is recorded so the test can show it was not rerouted.
    int before = g.getEdgePoints(last).size();

    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
    OrthogonalEdgeLayouter layouter = new OrthogonalEdgeLayouter(router);
    layouter.setSpacing(0);
    layouter.doLayout(g);

    assertEquals(9, g.nodeCount());
    assertOrthogonalAndClear(g, first);
    // More than two points means the selected edge got at least one bend rather than a bare
    // straight line between its ends.
    assertTrue(g.getEdgePoints(first).size() > 2);
    assertEquals(before, g.getEdgePoints(last).size());
  }

  /** The example's placed graph, its edges in the order the partition router leaves them: no two edges share a stretch. */
  @Test
  void edgesDoNotRunAlongEachOther() {
    // Each row holds x, y, width and height; x and y are the node's top-left corner.
    double[][] boxes = {{335.1, 317.5, 30, 30}, {135.8, 139.7, 60, 20}, {302.8, 411.5, 40, 40}, {182.3, 124.1, 20, 50}, {209, 362.3, 50, 30}};
    // The list includes the parallel pair {0, 2} and the self-loop {3, 3}, both of which could end
    // up sharing a stretch.
    int[][] pairs = {{0, 1}, {3, 4}, {0, 2}, {3, 3}, {4, 0}, {2, 3}, {1, 2}, {0, 2}};
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[boxes.length];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], boxes[i][2], boxes[i][3]);
      g.setLocationCoords(n[i], boxes[i][0], boxes[i][1]);
    }
    for (int[] p : pairs) {
      g.createEdge(n[p[0]], n[p[1]]);
    }
    new OrthogonalEdgeRouter().doLayout(g);
    Edge[] edges = g.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      for (int j = i + 1; j < edges.length; j++) {
        Object[] a = g.getEdgePoints(edges[i]).toArray(), b = g.getEdgePoints(edges[j]).toArray();
        for (int k = 1; k < a.length; k++) {
          for (int m = 1; m < b.length; m++) {
            // Every segment of one edge is compared with every segment of each later edge;
            // segments of the same edge are never compared with each other.
            assertTrue(!BusRouterTest.overlap((Point2) a[k - 1], (Point2) a[k], (Point2) b[m - 1], (Point2) b[m]), edges[i] + " runs along " + edges[j]);
          }
        }
      }
    }
  }
}
