package app.layout.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import layout.grouping.ContainmentMap;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeMap;

/** The row layout keeps the fixed nodes in the rows of their top-to-bottom order and puts each partial node in a row below its sources. */
class RowLayoutTest {

  /** Nodes at the given x (fixed) or partial; returns the layout after running it on the edges. */
  static RowLayout rows(GraphMappings g, double[] xs, boolean[] partial, int[][] edges) {
    NodeMap partialNodes = g.createNodeMap();
    for (int i = 0; i < xs.length; i++) {
      Node v = g.createNode();
      g.setSize(v, 30, 20);
      g.setLocation(v, xs[i], i * 40);
      partialNodes.setBool(v, partial[i]);
    }
    Node[] n = g.getNodeArray();
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(n[edges[i][0]], n[edges[i][1]]);
    }
    g.addDataProvider(PartialLayouter.partialNodesKey, partialNodes);
    RowLayout layout = new RowLayout(10);
    layout.layout(g, new ContainmentMap(g));
    return layout;
  }

  @Test
  void partialNodesGoBelowTheirSources() {
    // fixed 0, 1, 2 side by side; partial 3 below 0, 4 below 3 and 5 below 2
    GraphMappings g = new GraphMappings();
    RowLayout layout = rows(g, new double[] {0, 100, 200, 0, 0, 0}, new boolean[] {false, false, false, true, true, true},
        new int[][] {{0, 1}, {1, 2}, {0, 3}, {3, 4}, {2, 5}});
    Node[] n = g.getNodeArray();
    for (int i = 0; i < 3; i++) {
      assertEquals(i, layout.getRowIndex(n[i]));
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertTrue(layout.getRowIndex(ec.edge().source()) < layout.getRowIndex(ec.edge().target()));
    }
    assertEquals(5, g.edgeCount());
    assertTrue(layout.getRowBounds(n[4], g, null).getHeight() > 0);

    // a cycle among the partial nodes and a self-loop: every node still gets a row
    GraphMappings c = new GraphMappings();
    layout = rows(c, new double[] {0, 300, 0, 0, 0}, new boolean[] {false, false, true, true, true},
        new int[][] {{0, 2}, {2, 3}, {3, 2}, {3, 4}, {0, 1}, {4, 4}});
    n = c.getNodeArray();
    assertEquals(1, layout.getRowIndex(n[1]));
    assertTrue(layout.getRowIndex(n[2]) > 0 && layout.getRowIndex(n[4]) > layout.getRowIndex(n[3]));
    assertEquals(6, c.edgeCount());
  }

  @Test
  void partialLayouterPutsThePartIntoItsRowBetweenTheFixedRowsAboveAndBelow() {
    // fixed s on top, r1 and r2 in rows of their own far right, t far below; s -> p -> t directed
    double[][] boxes = {{0, 0, 40, 40}, {1000, 100, 40, 40}, {1000, 200, 40, 40}, {0, 600, 40, 40}, {500, 500, 30, 30}};
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[5];
    for (int i = 0; i < 5; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], boxes[i][2], boxes[i][3]);
      g.setLocationCoords(n[i], boxes[i][0], boxes[i][1]);
    }
    NodeMap partial = g.createNodeMap();
    partial.setBool(n[4], true);
    y.graph.EdgeSet directed = g.createEdgeMap();
    directed.setBool(g.createEdge(n[0], n[4]), true);
    directed.setBool(g.createEdge(n[4], n[3]), true);
    g.addDataProvider(PartialLayouter.partialNodesKey, partial);
    g.addDataProvider(PartialLayouter.directedEdgesKey, directed);
    new PartialLayouter().doLayout(g);
    // p's row is the first below s, which r1 shares: p lies between s and r2, the gap kept
    assertTrue(g.getY(n[4]) >= 50 - 1e-9 && g.getY(n[4]) + 30 <= 190 + 1e-9, "p at " + g.getY(n[4]));
    assertEquals(1000, g.getX(n[1]), 1e-9);
  }
}
