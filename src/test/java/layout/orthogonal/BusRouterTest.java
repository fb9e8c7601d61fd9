package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;

class BusRouterTest {

  /** Two rows of three nodes; five edges between the rows, all of one bus. */
  static GraphMappings twoRows() {
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[6];
    for (int i = 0; i < 6; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 40, 30);
      g.setLocationCoords(n[i], (i % 3) * 120, (i / 3) * 200);
    }
    EdgeSet bus = g.createEdgeMap();
    int[][] pairs = {{0, 3}, {1, 4}, {2, 5}, {0, 4}, {1, 5}};
    for (int[] p : pairs) bus.set(g.createEdge(n[p[0]], n[p[1]]), new y.c.o.BusDescriptor("bus"));
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_KEY, bus);
    return g;
  }

  /** Whether the two axis-parallel segments lie on one line and overlap along it. */
  static boolean overlap(Point2 a, Point2 b, Point2 c, Point2 d) {
    boolean vertical = a.x == b.x;
    if (vertical ? !(c.x == d.x && c.x == a.x) : !(c.y == d.y && c.y == a.y && a.y == b.y)) return false;
    double lo = vertical ? Math.max(Math.min(a.y, b.y), Math.min(c.y, d.y)) : Math.max(Math.min(a.x, b.x), Math.min(c.x, d.x));
    double hi = vertical ? Math.min(Math.max(a.y, b.y), Math.max(c.y, d.y)) : Math.min(Math.max(a.x, b.x), Math.max(c.x, d.x));
    return hi > lo;
  }

  @Test
  void theEdgesOfOneBusShareABackbone() {
    GraphMappings g = twoRows();
    new BusRouter().doLayout(g);

    assertEquals(6, g.nodeCount());
    assertEquals(5, g.edgeCount());
    Object[][] paths = new Object[5][];
    int k = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      OrthogonalEdgeRouterTest.assertOrthogonalAndClear(g, ec.edge());
      paths[k++] = g.getEdgePoints(ec.edge()).toArray();
    }
    // some segment of the first edge is shared by every other edge
    boolean shared = false;
    for (int i = 1; i < paths[0].length && !shared; i++) {
      Point2 a = (Point2) paths[0][i - 1], b = (Point2) paths[0][i];
      boolean all = true;
      for (int e = 1; e < 5 && all; e++) {
        boolean found = false;
        for (int j = 1; j < paths[e].length && !found; j++) {
          found = overlap(a, b, (Point2) paths[e][j - 1], (Point2) paths[e][j]);
        }
        all = found;
      }
      shared = all;
    }
    assertTrue(shared, "no common backbone");
  }

  /**
   * Five nodes drawn so that the vertical backbone ends right above node 4 and node 2 lies below
   * it: the links of the bus nodes to the backbone keep their routes clear of the other nodes.
   */
  @Test
  void theLinksToTheBackboneAvoidTheNodes() {
    GraphMappings g = new GraphMappings();
    double[][] boxes = {{335, 317.5, 30, 30}, {136, 140, 60, 20}, {303, 411.5, 40, 40}, {182, 124, 20, 50}, {209, 362, 50, 30}};
    Node[] n = new Node[5];
    for (int i = 0; i < 5; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], boxes[i][2], boxes[i][3]);
      g.setLocationCoords(n[i], boxes[i][0], boxes[i][1]);
    }
    EdgeSet bus = g.createEdgeMap();
    int[][] pairs = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 0}, {0, 2}};
    for (int[] p : pairs) bus.set(g.createEdge(n[p[0]], n[p[1]]), new y.c.o.BusDescriptor("bus"));
    g.addDataProvider(BusRouter.EDGE_DESCRIPTOR_KEY, bus);
    new BusRouter().doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      OrthogonalEdgeRouterTest.assertOrthogonalAndClear(g, ec.edge());
    }
  }

  @Test
  void rejectsAnUnknownScopeAndANullScopeKey() {
    BusRouter router = new BusRouter();
    router.setScope((byte) 7);
    assertThrows(IllegalStateException.class, () -> router.doLayout(twoRows()));
    assertThrows(IllegalArgumentException.class, () -> router.setScopeKey(null));
  }
}
