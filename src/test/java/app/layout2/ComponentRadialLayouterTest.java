/*
 * Tests ComponentRadialLayouter on graphs of several connected components. The first test checks,
 * for two graphs, that node order is kept, no two boxes intersect, every edge other than
 * self-loops ends at its nodes' centres and each cluster's mean centre distance stays below the
 * mean distance between the clusters. The second checks that three separate cliques end in a row
 * with gaps of about the spacing.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Rectangle2;
import app.layout.GraphMappings;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

class ComponentRadialLayouterTest {

  /**
   * Mean centre distance over pairs with i in [a0, a1) and j in [b0, b1), skipping i == j; when
   * one range is used twice each pair is counted in both orders, which leaves the mean unchanged.
   */
  static double mean(GraphMappings g, Node[] n, int a0, int a1, int b0, int b1) {
    double sum = 0;
    int count = 0;
    for (int i = a0; i < a1; i++) {
      for (int j = b0; j < b1; j++) {
        if (i != j) {
          sum += g.getCenter(n[i]).distanceTo(g.getCenter(n[j]));
          count++;
        }
      }
    }
    return sum / count;
  }

  @Test
  void componentsAndClustersStayTogetherWithoutOverlaps() {
    for (int run = 0; run < 2; run++) {
      // run 0: two 5-cliques joined by one edge and a tail; run 1: a 4-clique whose first node has
      // only in-edges, a path, and a node alone with a self-loop
      GraphMappings g = new GraphMappings();
      Node[] n = new Node[12];
      for (int i = 0; i < n.length; i++) {
        n[i] = g.createNode();
        // Widths cycle through 30, 35 and 40, so the boxes are not all alike.
        g.setSize(n[i], 30 + 5 * (i % 3), 20);
      }
      int c0 = run == 0 ? 5 : 4, c1 = run == 0 ? 10 : 10;
      // The clique on nodes 0 to c0 - 1 is built in both runs; in run 1 nodes 4 to 9 then form the
      // path and node 10 has no edges at all.
      for (int i = 0; i < c0; i++) for (int j = i + 1; j < c0; j++) g.createEdge(n[j], n[i]);
      if (run == 0) {
        for (int i = 5; i < 10; i++) for (int j = i + 1; j < 10; j++) g.createEdge(n[i], n[j]);
        g.createEdge(n[4], n[5]);
        g.createEdge(n[9], n[10]);
        g.createEdge(n[10], n[11]);
      } else {
        for (int i = 4; i < 9; i++) g.createEdge(n[i], n[i + 1]);
        g.createEdge(n[11], n[11]);
      }
      new ComponentRadialLayouter().doLayout(g);

      for (int i = 0; i < n.length; i++) {
        assertEquals(i, n[i].index(), "node order kept");
        for (int j = i + 1; j < n.length; j++) {
          assertFalse(Rectangle2.intersects(g.getBounds(n[i]), g.getBounds(n[j])), "run " + run + ": " + i + " overlaps " + j);
        }
      }
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!e.isSelfLoop()) {
          assertEquals(g.getCenter(e.source()), g.getSourcePoint(e));
          assertEquals(g.getCenter(e.target()), g.getTargetPoint(e));
        }
      }
      // each cluster is closer together than to the other one
      double inner0 = mean(g, n, 0, c0, 0, c0), inner1 = mean(g, n, 5, c1, 5, c1), between = mean(g, n, 0, c0, 5, c1);
      assertTrue(inner0 < between && inner1 < between, "run " + run + ": " + inner0 + " " + inner1 + " " + between);
    }
  }

  @Test
  void componentsLieInARowWithTheSpacingBetweenThem() {
    // three 4-cliques: each component is laid out alone, so every gap is the spacing of 40
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[12];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 20);
    }
    for (int c = 0; c < 12; c += 4) for (int i = c; i < c + 4; i++) for (int j = i + 1; j < c + 4; j++) g.createEdge(n[i], n[j]);
    new ComponentRadialLayouter().doLayout(g);
    double[] min = new double[3], max = new double[3];
    for (int c = 0; c < 3; c++) {
      min[c] = Double.MAX_VALUE;
      max[c] = -Double.MAX_VALUE;
      for (int i = 4 * c; i < 4 * c + 4; i++) {
        // min and max track each component's leftmost left edge and rightmost right edge, so
        // min[1] - max[0] is the gap between the first two components.
        min[c] = Math.min(min[c], g.getX(n[i]));
        max[c] = Math.max(max[c], g.getX(n[i]) + g.getWidth(n[i]));
      }
    }
    assertEquals(40, min[1] - max[0], 2);
    assertEquals(40, min[2] - max[1], 2);
  }
}
