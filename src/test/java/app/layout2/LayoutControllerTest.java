/*
 * Tests LayoutController, which runs an organic layout in one call, on a background thread or step
 * by step through the listener returned by beginLayout. The tests check that a piled graph gets
 * spread, that a paused background layout ends once the controller is reset, the ready, running
 * and finished states around a stepped layout, that an aspect ratio cage gives the bounds its
 * ratio, that repeated layouts leave the inner layouter's stage list at its size, and that a cage
 * set up for a stepped layout stops holding the nodes once the mode changes.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import app.layout.force.OrganicLayouter2;
import y.graph.Node;

class LayoutControllerTest {

  /** A 4-cycle with a chord, every node piled near the origin. */
  static GraphMappings pile(Node[] n) {
    GraphMappings g = new GraphMappings();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 20, 20);
      // For four nodes of 20 by 20 the centres are (0,0), (1,1), (2,0) and (3,1), so the closest
      // pair starts about 1.4 apart, far under the 10 the tests require.
      g.setCenterCoords(n[i], i, i % 2);
    }
    for (int i = 0; i < n.length; i++) {
      g.createEdge(n[i], n[(i + 1) % n.length]);
    }
    g.createEdge(n[0], n[2]);
    return g;
  }

  /**
   * Smallest centre distance over all pairs, so a layout that leaves any two nodes piled fails.
   */
  static double minDistance(GraphMappings g, Node[] n) {
    double min = Double.MAX_VALUE;
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        min = Math.min(min, Math.hypot(g.getCenterX(n[i]) - g.getCenterX(n[j]),
            g.getCenterY(n[i]) - g.getCenterY(n[j])));
      }
    }
    return min;
  }

  @Test
  void backgroundLayoutSpreadsThePile() throws Exception {
    Node[] n = new Node[4];
    GraphMappings g = pile(n);
    LayoutController c = new LayoutController();
    c.setSeed(7);
    Thread t = c.layoutInBackground(g);
    t.join(20000);
    assertFalse(t.isAlive());
    assertTrue(c.isFinished());
    assertTrue(c.getIterations() > 0);
    assertTrue(minDistance(g, n) > 10, "nodes still piled: " + minDistance(g, n));

    // a paused background layout goes on when the controller is reset
    LayoutController paused = new LayoutController();
    paused.pauseLayout();
    t = paused.layoutInBackground(g);
    // Polls up to 500 times at 10 ms, about 5 seconds, for the paused thread to block before the
    // reset.
    for (int i = 0; i < 500 && t.getState() != Thread.State.WAITING; i++) {
      Thread.sleep(10);
    }
    paused.reset();
    t.join(20000);
    assertFalse(t.isAlive(), "the reset layout still waits");
  }

  @Test
  void steppedLayoutExposesNodeStatesUntilFinished() {
    Node[] n = new Node[4];
    GraphMappings g = pile(n);
    LayoutController c = new LayoutController();
    LayoutController.LayoutListener run = c.beginLayout(g);
    assertTrue(c.isReady());
    assertTrue(c.isRunning());
    c.pauseLayout();
    assertFalse(c.isRunning());
    c.resumeLayout();
    run.onProgress(200);
    assertNotNull(c.getNodeInfo(n[0]));
    c.runMetric();
    assertTrue(minDistance(g, n) > 10, "metric placement left the pile: " + minDistance(g, n));
    run.onFinished();
    assertFalse(c.isReady());
    assertTrue(c.isFinished());
    assertFalse(c.isRunning());
  }

  @Test
  void aspectRatioCageGivesTheLayoutItsRatio() {
    // a binary tree of 31 nodes, laid out wide and then tall; the layout must settle in the time
    double[] ratios = {4, 0.25};
    for (int r = 0; r < ratios.length; r++) {
      GraphMappings g = new GraphMappings();
      Node[] n = new Node[31];
      for (int i = 0; i < n.length; i++) {
        n[i] = g.createNode();
        g.setSize(n[i], 20, 20);
        // Node i's parent is (i - 1) / 2, giving a binary tree of depth 4; the modulo formulas
        // spread the start centres over 0 to 100 by 0 to 96.
        g.setCenterCoords(n[i], (i * 37) % 101, (i * 53) % 97);
        if (i > 0) {
          g.createEdge(n[(i - 1) / 2], n[i]);
        }
      }
      LayoutController c = new LayoutController();
      c.setSeed(3);
      c.setMode(OutputRestriction.aspectRatioCage(ratios[r]));
      LayoutController.LayoutListener run = c.beginLayout(g);
      run.onProgress(2000);
      run.onFinished();
      double w = g.getBounds().getWidth(), h = g.getBounds().getHeight();
      assertTrue(w < 1e4 && h < 1e4, "ratio " + ratios[r] + ": " + w + " x " + h);
      // The log test accepts w / h within a factor of 1.5 of the target either way: for ratio 4,
      // between about 2.67 and 6.
      assertTrue(Math.abs(Math.log(w / h / ratios[r])) < Math.log(1.5), "ratio " + ratios[r] + ": " + w + " x " + h);
    }
  }

  @Test
  void repeatedLayoutsAddNoStages() throws Exception {
    Node[] n = new Node[4];
    GraphMappings g = pile(n);
    LayoutController c = new LayoutController();
    // Reads the controller's private layout field by reflection, so the stage count of its
    // OrganicLayouter2 can be compared before and after the runs.
    Field field = LayoutController.class.getDeclaredField("layout");
    field.setAccessible(true);
    OrganicLayouter2 layouter = (OrganicLayouter2) field.get(c);
    int stages = layouter.getStages().size();
    c.doLayout(g);
    c.beginLayout(g).onFinished();
    c.doLayout(g);
    assertEquals(stages, layouter.getStages().size());
  }

  @Test
  void aCageLeftAfterASteppedLayoutNoLongerHoldsTheNodes() {
    Node[] n = new Node[4];
    GraphMappings g = pile(n);
    LayoutController c = new LayoutController();
    c.setSeed(1);
    c.setMode(OutputRestriction.rectangularCage(0, 0, 60, 60));
    c.beginLayout(g).onFinished();
    c.doLayout(g);
    c.setMode(OutputRestriction.NONE);
    c.doLayout(g);
    // The cage was 60 square, so a side over 80 shows the nodes are no longer held in it.
    assertTrue(g.getBounds().getWidth() > 80 || g.getBounds().getHeight() > 80, "still caged: " + g.getBounds());

    // the mode changed after a stepped layout: the next layout ends the cage that was set up
    c.setMode(OutputRestriction.rectangularCage(0, 0, 60, 60));
    c.beginLayout(g).onFinished();
    c.setMode(OutputRestriction.NONE);
    c.doLayout(g);
    assertTrue(g.getBounds().getWidth() > 80 || g.getBounds().getHeight() > 80, "caged after the change: " + g.getBounds());
  }
}
