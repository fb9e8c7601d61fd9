/*
 * Drives the partition router on small hand-placed graphs and checks every drawn edge with a
 * shared helper that demands axis-parallel segments clear of all other nodes. Two tests give the
 * router a partition finder as an anonymous class and a pre-router, run it, then check the edges.
 * The third calls the length-spacing finder on its own and compares the partition numbers it
 * writes into a node map.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

class PartitionRouterTest {

  /** Every segment is horizontal or vertical and meets no node but at the edge's own ends. */
  static void assertOrthogonalAndClear(LayoutGraph g, Edge e) {
    // Consecutive points form the segments; a path of fewer than two points yields no segment and
    // passes unchecked.
    Object[] pts = g.getEdgePoints(e).toArray();
    for (int i = 1; i < pts.length; i++) {
      Point2 a = (Point2) pts[i - 1], b = (Point2) pts[i];
      // A segment counts as horizontal or vertical when its ends agree in x or in y to within
      // 1e-6.
      assertTrue(Math.abs(a.getX() - b.getX()) < 1e-6 || Math.abs(a.getY() - b.getY()) < 1e-6, "segment of " + e);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // The edge's own ends are skipped, since its first and last segments may meet them.
        if (v == e.source() || v == e.target()) continue;
        // The segment's extent must lie wholly left, right, above or below the node box; touching
        // a side is allowed because each comparison uses <= or >=.
        assertTrue(Math.max(a.getX(), b.getX()) <= g.getX(v) || Math.min(a.getX(), b.getX()) >= g.getX(v) + g.getWidth(v)
            || Math.max(a.getY(), b.getY()) <= g.getY(v) || Math.min(a.getY(), b.getY()) >= g.getY(v) + g.getHeight(v),
            e + " passes through " + v);
      }
    }
  }

  @Test
  void routesTheEdgesOfBothKindsOrthogonallyWithTheNodesFixed() {
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[9];
    for (int i = 0; i < 9; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
      // A 3 by 3 grid with 100 between corners: node i sits in column i % 3 and row i / 3, so node
      // 4 has its corner at (100, 100).
      g.setLocationCoords(n[i], (i % 3) * 100, (i / 3) * 100);
    }
    // Drawn straight, several edges would cross a node: 0-2 crosses node 1, 1-7 and 3-5 cross node
    // 4, and 0-6 crosses node 3, so the router has to route around them.
    int[][] pairs = {{0, 8}, {2, 6}, {0, 2}, {1, 7}, {3, 5}, {0, 6}, {4, 8}, {1, 4}};
    for (int[] p : pairs) g.createEdge(n[p[0]], n[p[1]]);

    PartitionRouter router = new PartitionRouter();
    // the left column is one partition, the rest another
    router.setPartitionFinder(new PartitionRouter.PartitionFinder() {
      public void assignPartitions(LayoutGraph graph, NodeMap partitions) {
        // Nodes 0, 3 and 6 have x 0 and get partition 0; the others have x 100 or 200 and get 1,
        // so 0-6 stays inside one partition while 0-8 and 0-2 run between the two.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) partitions.setInt(nc.node(), graph.getX(nc.node()) < 50 ? 0 : 1);
      }
    });
    router.setPreRouter(new PartitionRouter.DefaultEdgeRouter());
    PartitionRouter.EdgeLabelRouter post = new PartitionRouter.EdgeLabelRouter();
    post.setEnabled(true);
    router.setPostRouter(post);
    router.doLayout(g);

    assertEquals(9, g.nodeCount());
    // Node 4 was placed with its corner at (100, 100) and size 30, so a center of (115, 115) shows
    // the router left the nodes where they were.
    assertEquals(new Point2(115, 115), g.getCenter(n[4]));
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertOrthogonalAndClear(g, ec.edge());
    }
  }

  @Test
  void partitionsAreComparedByValue() {
    // a column of three nodes in partition 1000; the edge from top to bottom runs through the middle
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[3];
    for (int i = 0; i < 3; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
      g.setLocationCoords(n[i], 0, i * 100);
    }
    Edge e = g.createEdge(n[0], n[2]);
    PartitionRouter router = new PartitionRouter();
    router.setPartitionFinder(new PartitionRouter.PartitionFinder() {
      public void assignPartitions(LayoutGraph graph, NodeMap partitions) {
        // Every node gets the same value; 1000 lies above the range that Integer.valueOf caches by
        // default, so if the value is boxed, equal partitions need not be the same object.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) partitions.setInt(nc.node(), 1000);
      }
    });
    router.setPreRouter(new PartitionRouter.DefaultEdgeRouter());
    router.doLayout(g);
    assertOrthogonalAndClear(g, e);
  }

  @Test
  void theLengthSpacingFinderSplitsAPrismIntoItsTriangles() {
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[6];
    // No sizes or positions are given here, unlike the other tests.
    for (int i = 0; i < 6; i++) n[i] = g.createNode();
    // the triangles 0-1-2 and 3-4-5, joined by 0-3, 1-4 and 2-5
    int[][] pairs = {{0, 1}, {1, 2}, {2, 0}, {3, 4}, {4, 5}, {5, 3}, {0, 3}, {1, 4}, {2, 5}};
    for (int[] p : pairs) g.createEdge(n[p[0]], n[p[1]]);

    NodeMap partitions = g.createNodeMap();
    new PartitionRouter.LengthSpacingFinder().assignPartitions(g, partitions);
    // Only these relations are checked: 0 with 2, 3 with 5, and 1 apart from 4, so one triangle
    // and one joining edge are probed rather than the full split.
    assertEquals(partitions.getInt(n[0]), partitions.getInt(n[2]));
    assertEquals(partitions.getInt(n[3]), partitions.getInt(n[5]));
    assertNotEquals(partitions.getInt(n[1]), partitions.getInt(n[4]));
  }
}
