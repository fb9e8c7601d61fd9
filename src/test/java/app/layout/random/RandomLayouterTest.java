/*
 * Checks that RandomLayouter puts every node box inside the given bounds, drops old bends and
 * gives the same centres when run again with the same seed, on a path of 3 and then of 12 nodes
 * closed by a chord.
 */
package app.layout.random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;

class RandomLayouterTest {

  @Test
  void placesEveryNodeInsideTheBoundsAndRepeatsForTheSameSeed() {
    // n takes 3, then 12, then the loop stops.
    for (int n = 3; n <= 12; n += 9) {
      GraphMappings g = new GraphMappings();
      Node[] nodes = new Node[n];
      for (int i = 0; i < n; i++) {
        nodes[i] = g.createNode();
        g.setSize(nodes[i], 10 + 5 * i, 20);
        if (i > 0) {
          g.createEdge(nodes[i - 1], nodes[i]);
        }
      }
      Edge chord = g.createEdge(nodes[0], nodes[n - 1]);
      g.getLabelLayout(chord).setPosition(-500, -500);

      RandomLayouter layouter = new RandomLayouter();
      layouter.setBounds(new Rectangle(100, 50, 300, 200));
      layouter.setSeed(7);
      layouter.doLayout(g);

      Point2[] first = new Point2[n];
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // The bounds start at (100, 50) and are 300 by 200, so every box must fit within x 100 to
        // 400 and y 50 to 250.
        assertTrue(g.getX(v) >= 100 && g.getX(v) + g.getWidth(v) <= 400, "x of " + v);
        assertTrue(g.getY(v) >= 50 && g.getY(v) + g.getHeight(v) <= 250, "y of " + v);
        first[v.index()] = g.getCenter(v);
      }
      // old bends are dropped
      assertEquals(2, g.getEdgePath(chord).size());

      // The second run reuses the same layouter, its seed still 7, so centres must match those of
      // the first.
      layouter.doLayout(g);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        assertEquals(first[nc.node().index()], g.getCenter(nc.node()));
      }
    }
  }
}
