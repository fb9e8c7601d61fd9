package y.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.GraphMappings;
import app.layout.PortConstraintKeys;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.ListCell;
import y.graph.Node;

/** The same-layer edges (layout.routing.SameLayerEdgeRouter) and the self-loops (layout.routing.EdgeRouter) of the layered layout. */
class LayerRoutingTest {

  /** The points of the edge's path, ports included. */
  static Point2[] points(GraphMappings g, Edge e) {
    Config path = g.getPath(e);
    Point2[] p = new Point2[path.size()];
    int i = 0;
    for (ListCell c = path.firstCell(); c != null; c = c.succ()) {
      p[i++] = (Point2) c.getInfo();
    }
    return p;
  }

  static void assertOrthogonal(Point2[] p) {
    for (int i = 1; i < p.length; i++) {
      assertTrue(p[i].x == p[i - 1].x || p[i].y == p[i - 1].y, "segment " + i + " is not axis-parallel");
    }
  }

  @Test
  void sameLayerEdgesNestInChannelsBesideTheirLayer() {
    // four nodes in one layer (sketch mode), a short edge inside each longer one, and one node below
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[5];
    for (int i = 0; i < n.length; i++) {
      n[i] = HierarchicLayouterTest.node(g, 40);
      g.setCenterCoords(n[i], 100 * i, i == 4 ? 200 : 0);
    }
    Edge[] same = {g.createEdge(n[0], n[1]), g.createEdge(n[1], n[2]), g.createEdge(n[0], n[3]), g.createEdge(n[2], n[0])};
    g.createEdge(n[1], n[4]);
    HierarchicLayouter hl = new HierarchicLayouter();
    hl.setRoutingMode((byte) 0);
    hl.doLayout(g);
    assertEquals(4, HierarchicLayouterTest.check(g));
    double[] level = new double[same.length];
    for (int i = 0; i < same.length; i++) {
      Point2[] p = points(g, same[i]);
      assertOrthogonal(p);
      // up from the source's top, along one level above the layer, down to the target's top
      assertEquals(4, p.length);
      assertEquals(g.getCenterX(same[i].source()), p[0].x, g.getWidth(same[i].source()) / 2);
      assertEquals(g.getCenterX(same[i].target()), p[3].x, g.getWidth(same[i].target()) / 2);
      assertEquals(p[1].y, p[2].y, 1e-6);
      level[i] = p[1].y;
      assertTrue(level[i] < g.getY(n[0]) - 1e-6);
    }
    // the spanning edges run outside the ones they span, and no two overlapping runs share a level
    assertTrue(level[2] < level[3] && level[3] < level[0] && level[3] < level[1]);

    // an edge over a node whose edges leave the span more than they stay in it is locked below the layer
    GraphMappings b = new GraphMappings();
    Node[] m = new Node[5];
    for (int i = 0; i < m.length; i++) {
      m[i] = HierarchicLayouterTest.node(b, 40);
      b.setCenterCoords(m[i], 100 * i, 0);
    }
    Edge over = b.createEdge(m[1], m[3]);
    b.createEdge(m[2], m[4]);
    Edge back = b.createEdge(m[2], m[0]);
    hl.doLayout(b);
    assertEquals(3, HierarchicLayouterTest.check(b));
    double bottom = b.getY(m[1]) + b.getHeight(m[1]);
    Point2[] p = points(b, back);
    assertOrthogonal(p);
    assertEquals(bottom, p[0].y, 1e-6);
    assertTrue(p[1].y > bottom && p[1].y == p[2].y);
    assertTrue(points(b, over)[1].y < b.getY(m[1]));
  }

  @Test
  void selfLoopsRunAroundTheirNodesNested() {
    GraphMappings g = HierarchicLayouterTest.cyclic();
    Node d = g.getNodeArray()[3];
    Edge first = d.lastOutEdge(), second = g.createEdge(d, d);
    new HierarchicLayouter().doLayout(g);
    assertEquals(1, HierarchicLayouterTest.check(g));
    double x = g.getX(d), y = g.getY(d), w = g.getWidth(d), h = g.getHeight(d);
    Point2[][] loops = {points(g, first), points(g, second)};
    for (int k = 0; k < loops.length; k++) {
      Point2[] p = loops[k];
      assertOrthogonal(p);
      // unconstrained loops leave the west side and enter the north side
      assertEquals(x, p[0].x, 1e-6);
      assertEquals(y, p[p.length - 1].y, 1e-6);
      for (int i = 1; i + 1 < p.length; i++) {
        assertTrue(p[i].x < x - 1e-6 || p[i].y < y - 1e-6, "bend " + i + " outside the node");
      }
    }
    // the second loop runs outside the first
    assertTrue(loops[1][1].x < loops[0][1].x && loops[1][2].y < loops[0][2].y);

    // a loop whose source must leave the east side enters the north side
    GraphMappings c = HierarchicLayouterTest.cyclic();
    Node e = c.getNodeArray()[3];
    Edge loop = e.lastOutEdge();
    EdgeSet sources = c.createEdgeMap();
    sources.set(loop, ArrowEnd.create(ArrowEnd.EAST));
    c.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sources);
    new HierarchicLayouter().doLayout(c);
    Point2[] p = points(c, loop);
    assertOrthogonal(p);
    assertEquals(c.getX(e) + c.getWidth(e), p[0].x, 1e-6);
    assertEquals(c.getY(e), p[p.length - 1].y, 1e-6);
    assertTrue(p[1].x > p[0].x && p[p.length - 2].y < p[p.length - 1].y);
  }
}
