package y.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import layout.orthogonal.OrthogonalChecks;
import y.graph.Config;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;

class SameLayerEdgeTest {

  @Test
  void sameLayerEdgesRunOverTheirLayer() {
    GraphMappings g = new GraphMappings();
    Node a = HierarchicLayouterTest.node(g, 30), b = HierarchicLayouterTest.node(g, 50), c = HierarchicLayouterTest.node(g, 30);
    g.setCenterCoords(a, 0, 0);
    g.setCenterCoords(b, 200, 10);
    g.setCenterCoords(c, 100, 200);
    Edge ab = g.createEdge(a, b), ba = g.createEdge(b, a);
    g.createEdge(a, c);
    HierarchicLayouter hl = new HierarchicLayouter();
    hl.setRoutingMode((byte) 0);
    hl.doLayout(g);
    // no overlaps, every path ends at its nodes, and only the two same-layer edges are not downward
    assertEquals(2, HierarchicLayouterTest.check(g));
    assertEquals(g.getCenterY(a), g.getCenterY(b), 1e-6);
    assertTrue(g.getCenterX(a) < g.getCenterX(b));
    double top = Math.min(g.getY(a), g.getY(b));
    Edge[] same = {ab, ba};
    for (int i = 0; i < same.length; i++) {
      Config path = g.getPath(same[i]);
      Point2 first = (Point2) path.first(), last = (Point2) path.last();
      assertEquals(g.getCenterX(same[i].source()), first.x, g.getWidth(same[i].source()) / 2);
      assertEquals(g.getCenterX(same[i].target()), last.x, g.getWidth(same[i].target()) / 2);
      for (ListCell cell = path.firstCell(); cell != null; cell = cell.succ()) {
        assertTrue(((Point2) cell.getInfo()).y <= top + 1e-6);
      }
    }
    // the ports of the two edges are spread along the sides of a and b, not laid on each other
    assertNotEquals(((Point2) g.getPath(ab).first()).x, ((Point2) g.getPath(ba).last()).x, 1);
    assertNotEquals(((Point2) g.getPath(ab).last()).x, ((Point2) g.getPath(ba).first()).x, 1);
  }

  @Test
  void selfLoopKeepsClearOfTheSpreadSameLayerEnds() {
    // the library example's graph in sketch mode: all nodes in one layer, node 3 with a self-loop
    GraphMappings g = OrthogonalChecks.example();
    HierarchicLayouter hl = new HierarchicLayouter();
    hl.setRoutingMode((byte) 0);
    hl.doLayout(g);
    // the one crossing is of edges 0 and 3 above the layer; the loop crosses no edge
    assertEquals(1, OrthogonalChecks.crossings(g));
  }
}
