package app.tree.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.LayoutChecks;
import app.layout.LayoutGraph;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

class HierarchicLayouterTest {

  /** A graph of n nodes 40x30 with the given edges. */
  static GraphMappings graph(int n, int[][] edges) {
    GraphMappings g = new GraphMappings();
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 40, 30);
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(v[edges[i][0]], v[edges[i][1]]);
    }
    return g;
  }

  /** A DAG of ten nodes with an edge over three layers. */
  static GraphMappings dag() {
    return graph(10, new int[][] {{0, 2}, {0, 3}, {1, 3}, {2, 4}, {3, 4}, {3, 5}, {4, 6}, {5, 6}, {6, 7}, {6, 8}, {1, 9}, {0, 8}});
  }

  /** A cycle 0-1-2-0 and a long edge 0-4 beside the chain 2-3-4. */
  static GraphMappings cyclic() {
    return graph(5, new int[][] {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {0, 4}});
  }

  /** Checks overlaps and edge ends, and returns the number of edges that point upward. */
  static int check(LayoutGraph g) {
    assertEquals(0, LayoutChecks.overlaps(g), "overlaps");
    int upward = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Config path = g.getPath(e);
      assertTrue(inside(g, e.source(), (Point2) path.first()), "edge starts at its source");
      assertTrue(inside(g, e.target(), (Point2) path.last()), "edge ends at its target");
      if (g.getCenterY(e.source()) >= g.getCenterY(e.target())) {
        upward++;
      }
    }
    return upward;
  }

  static boolean inside(LayoutGraph g, Node v, Point2 p) {
    return p.getX() >= g.getX(v) - 1e-6 && p.getX() <= g.getX(v) + g.getWidth(v) + 1e-6
        && p.getY() >= g.getY(v) - 1e-6 && p.getY() <= g.getY(v) + g.getHeight(v) + 1e-6;
  }

  @Test
  void layersDagAndCycle() {
    GraphMappings g = dag();
    new HierarchicLayouter().doLayout(g);
    assertEquals(0, check(g));
    assertEquals(12, g.edgeCount());
    GraphMappings c = cyclic();
    new HierarchicLayouter().doLayout(c);
    assertEquals(1, check(c));
  }

  @Test
  void optionsChangeTheDrawing() {
    // 0-1-2-3 and 4-3: balanced layers put 4 right above 3, longest path layering at the top
    int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {4, 3}};
    GraphMappings g = graph(5, edges);
    new HierarchicLayouter().doLayout(g);
    assertEquals(g.getCenterY(g.getNodeArray()[2]), g.getCenterY(g.getNodeArray()[4]), 1e-6);
    HierarchicLayouter longest = new HierarchicLayouter();
    longest.setBalanceLayers(false);
    longest.doLayout(g);
    assertEquals(g.getCenterY(g.getNodeArray()[0]), g.getCenterY(g.getNodeArray()[4]), 1e-6);

    // flipped, the edges point upward; orthogonal routing leaves no slanted segment
    HierarchicLayouter flipped = new HierarchicLayouter();
    flipped.setEnableFlip(true);
    flipped.setOrthogonalRouting(true);
    GraphMappings d = dag();
    flipped.doLayout(d);
    assertEquals(d.edgeCount(), check(d));
    for (EdgeCursor ec = d.edges(); ec.ok(); ec.next()) {
      Config path = d.getPath(ec.edge());
      for (int k = 0; k + 1 < path.size(); k++) {
        Point2 a = (Point2) path.get(k), b = (Point2) path.get(k + 1);
        assertTrue(Math.abs(a.getX() - b.getX()) < 1e-6 || Math.abs(a.getY() - b.getY()) < 1e-6);
      }
    }
  }
}
