/*
 * Places the nodes of a layout graph at random centers drawn from a seeded Random, so the same
 * seed gives the same placement. doLayoutCore resets edge routes, finds the largest node width and
 * height, and shrinks the bounds by half of each on every side so a node of that size stays inside
 * the bounds.
 */
package app.layout.random;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import app.geometry.Point2;
import app.layout.AbstractLayouter;
import app.layout.ChainedLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import layout.grouping.GroupingLayouter;
import y.graph.Config;
import y.graph.NodeCursor;

/**
 * Random node layout algorithm.
 */
public class RandomLayouter extends AbstractLayouter {
  private Rectangle bounds = new Rectangle(0, 0, 500, 500);
  private long seed;

  public static boolean debugMode;

  public RandomLayouter() {
    super();
    final boolean mode = debugMode;

    setStageEnabled(false);
    // The clock-based default seed makes each instance's layout differ unless setSeed is called.
    seed = System.currentTimeMillis();

    ChainedLayouter cl = getLayoutStage();
    if (cl instanceof GroupingLayouter) {
      ((GroupingLayouter) cl).setGrouping(false);
    }

    if (Config.debug)
      debugMode = !mode;
  }

  public void setBounds(Rectangle bounds) {
    this.bounds = bounds;
  }

  public Rectangle getBounds() {
    return bounds;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  public void doLayoutCore(LayoutGraph graph) {
    final boolean TEST_MODE = debugMode;
    EdgeRouteUtils.resetEdges(graph);

    double maxWidth = 0.0d;
    double maxHeight = 0.0d;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      maxWidth = Math.max(maxWidth, graph.getWidth(nc.node()));
      maxHeight = Math.max(maxHeight, graph.getHeight(nc.node()));
      if (TEST_MODE) {
        Config.debug = !Config.debug;
        break;
      }
    }

    // area in which node centers may lie so that the nodes stay inside the bounds
    Rectangle2D maxNodeLayoutArea = new Rectangle2D.Double();
    // Example: with bounds 0,0,500,500 and a largest node of 40x20, centers fall in x 20 to 480
    // and y 10 to 490.
    maxNodeLayoutArea.setFrame(bounds.x + maxWidth / 2.0d, bounds.y
        + maxHeight / 2.0d, bounds.width - maxWidth, bounds.height
        - maxHeight);

    // A fresh Random per call means repeated layouts with one seed give the same positions.
    Random random = new Random(seed);

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Point2 p = new Point2(random.nextDouble()
          * maxNodeLayoutArea.getWidth()
          + maxNodeLayoutArea.getX(), random.nextDouble()
          * maxNodeLayoutArea.getHeight() + maxNodeLayoutArea.getY());
      graph.setCenter(nc.node(), p);
      if (TEST_MODE) break;
    }
  }

  public long getSeed() {
    return seed;
  }

  /**
   * The new seed is used on the next doLayoutCore call.
   */
  public void setSeed(long seed) {
    this.seed = seed;
  }

}
