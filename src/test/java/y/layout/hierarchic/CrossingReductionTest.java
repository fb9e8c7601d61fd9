package y.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import y.graph.Config;
import y.graph.Edge;
import y.graph.Node;

/** The crossing minimizer and the coordinate assigner of layout.routing in the layered layout. */
class CrossingReductionTest {

  /** Crossings between the edges that join the first and the second layer. */
  static int crossings(GraphMappings g, Edge[] edges) {
    int count = 0;
    for (int i = 0; i < edges.length; i++) {
      for (int j = i + 1; j < edges.length; j++) {
        double s = g.getCenterX(edges[i].source()) - g.getCenterX(edges[j].source());
        double t = g.getCenterX(edges[i].target()) - g.getCenterX(edges[j].target());
        if (s * t < 0) {
          count++;
        }
      }
    }
    return count;
  }

  @Test
  void crossingsGoDown() {
    for (int rounds = 0; rounds <= 8; rounds += 8) {
      // top i joins bottom 3 - i: in the order the nodes were made every pair of edges crosses
      GraphMappings g = new GraphMappings();
      Node[] top = new Node[4], bottom = new Node[4];
      for (int i = 0; i < 8; i++) {
        Node v = HierarchicLayouterTest.node(g, 30);
        if (i < 4) {
          top[i] = v;
        } else {
          bottom[i - 4] = v;
        }
      }
      Edge[] edges = new Edge[4];
      for (int i = 0; i < 4; i++) {
        edges[i] = g.createEdge(top[i], bottom[3 - i]);
      }
      HierarchicLayouter hl = new HierarchicLayouter();
      hl.setCrossingRounds(rounds);
      hl.doLayout(g);
      assertEquals(0, HierarchicLayouterTest.check(g));
      assertEquals(rounds == 0 ? 6 : 0, crossings(g, edges));

      // p, q, s in one layer, q above w and an edge p-s in the layer: q goes beside, not between
      GraphMappings h = new GraphMappings();
      final Node p = HierarchicLayouterTest.node(h, 30), q = HierarchicLayouterTest.node(h, 30), s = HierarchicLayouterTest.node(h, 30);
      final Node w = HierarchicLayouterTest.node(h, 30);
      h.createEdge(q, w);
      h.createEdge(p, s);
      hl.setLayerer((graph, layer, reversed) -> {
        for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          layer.setInt(nc.node(), nc.node() == w ? 1 : 0);
        }
        return 2;
      });
      hl.doLayout(h);
      assertEquals(1, HierarchicLayouterTest.check(h));
      double qx = h.getCenterX(q);
      assertEquals(rounds > 0, (qx - h.getCenterX(p)) * (qx - h.getCenterX(s)) > 0, "rounds " + rounds);
    }
    GraphMappings c = HierarchicLayouterTest.cyclic();
    new HierarchicLayouter().doLayout(c);
    assertEquals(1, HierarchicLayouterTest.check(c));
  }

  @Test
  void portsAreSpreadInTheOrderOfTheOtherEnds() {
    GraphMappings[] graphs = {HierarchicLayouterTest.dag(), HierarchicLayouterTest.cyclic()};
    for (int k = 0; k < graphs.length; k++) {
      GraphMappings g = graphs[k];
      new HierarchicLayouter().doLayout(g);
      HierarchicLayouterTest.check(g);
      for (y.graph.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // the ends at the bottom side, then at the top side, by the x of the edge's next point
        for (int side = 0; side < 2; side++) {
          java.util.ArrayList ends = new java.util.ArrayList();
          for (y.graph.EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            Config path = g.getPath(ec.edge());
            if (ec.edge().target() == v) {
              path.reverse();
            }
            Point2 end = (Point2) path.first(), next = (Point2) path.get(1);
            if (!ec.edge().isSelfLoop() && (next.getY() > end.getY()) == (side == 0)) {
              ends.add(new double[] {end.getX(), ((Point2) path.get(path.size() > 2 ? 2 : 1)).getX()});
            }
          }
          for (int i = 0; i < ends.size(); i++) {
            for (int j = i + 1; j < ends.size(); j++) {
              double[] a = (double[]) ends.get(i), b = (double[]) ends.get(j);
              assertTrue(Math.abs(a[0] - b[0]) > 1e-6, "distinct ends at node " + v.index());
              assertTrue((a[0] - b[0]) * (a[1] - b[1]) >= 0, "ends in order at node " + v.index());
            }
          }
        }
      }
    }
  }

  @Test
  void sketchModePlacesLongEdgesWhereTheirPathsRun() {
    for (int side = -1; side <= 1; side += 2) {
      GraphMappings g = new GraphMappings();
      Node a = HierarchicLayouterTest.node(g, 30), b = HierarchicLayouterTest.node(g, 30), c = HierarchicLayouterTest.node(g, 30);
      g.setCenterCoords(a, 0, 0);
      g.setCenterCoords(b, 0, 100);
      g.setCenterCoords(c, 0, 200);
      g.createEdge(a, b);
      g.createEdge(b, c);
      Edge longEdge = g.createEdge(a, c);
      Config path = new Config();
      path.add(new Point2(0, 15));
      path.add(new Point2(200 * side, 50));
      path.add(new Point2(200 * side, 150));
      path.add(new Point2(0, 185));
      g.setEdgePoints(longEdge, path);
      HierarchicLayouter hl = new HierarchicLayouter();
      hl.setRoutingMode((byte) 0);
      hl.doLayout(g);
      assertEquals(0, HierarchicLayouterTest.check(g));
      // the long edge passes b's layer on the side its path ran
      Config route = g.getPath(longEdge);
      double x = ((Point2) route.get(route.size() / 2)).getX();
      assertTrue((x - g.getCenterX(b)) * side > 0, "side " + side);
    }
  }

  @Test
  void aFirstLayerOfSlotsOnlySitsJustAboveTheLayerBelow() {
    // two layers of slots above the first node of the drawing, which spans y 100 to 130
    layout.routing.ProperLayering layering = new layout.routing.ProperLayering(4);
    Node s0 = layering.addNode(0, true, 0, 0, 1, 1), s1 = layering.addNode(1, true, 0, 0, 1, 1);
    Node a = layering.addNode(2, false, 0, 100, 30, 30), b = layering.addNode(3, false, 0, 200, 30, 30);
    layering.addEdge(s0, s1);
    layering.addEdge(s1, a);
    Config points = new Config();
    points.add(new Point2(15, 130));
    points.add(new Point2(15, 200));
    layering.addRoute(a, b, points, new Node[] {s0, s1});
    layering.assignCoordinates();
    // each empty layer spans 1 above the next one
    assertEquals(98.5, layering.getGraph().getCenterY(s0), 1e-9);
    assertEquals(99.5, layering.getGraph().getCenterY(s1), 1e-9);
  }
}
