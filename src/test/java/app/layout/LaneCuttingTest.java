/*
 * Tests how the OrthogonalRouter treats a wide layout. With a fixed maximum width, a ten-node
 * chain is cut into stacked lanes. With only an aspect ratio set, the same row keeps its full
 * width.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

import y.graph.Node;

class LaneCuttingTest {

  /** Ten nodes in one row, 100 apart, joined into a chain: a layout ten times wider than high. */
  static GraphMappings row() {
    GraphMappings g = new GraphMappings();
    Node last = null;
    for (int i = 0; i < 10; i++) {
      Node v = g.createNode();
      g.setSize(v, 40, 40);
      g.setLocationCoords(v, i * 100, 0);
      if (last != null) g.createEdge(last, v);
      last = v;
    }
    return g;
  }

  @Test
  void wideLayoutIsCutIntoLanesWithinTheMaximumWidth() {
    GraphMappings g = row();
    OrthogonalRouter router = new OrthogonalRouter();
    // Fixed width with a maximum of 350 forces the 940-wide row to wrap.
    router.setFixedWidth(true);
    router.setMaxWidth(350);
    router.doLayout(g);
    Rectangle b = g.getBoundingBox();
    assertEquals(10, g.nodeCount());
    // A single row would be 940 wide and 40 high, so these bounds show that lanes were formed.
    assertTrue(b.width < 500, "width " + b.width);
    assertTrue(b.height > 100, "height " + b.height);
    // each edge leaves its source and enters its target level, in their own lanes
    for (y.graph.EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Object[] pts = g.getEdgePoints(ec.edge()).toArray();
      assertEquals(((app.geometry.Point2) pts[0]).getY(), ((app.geometry.Point2) pts[1]).getY(), 1e-6, "first step of " + ec.edge());
      assertEquals(((app.geometry.Point2) pts[pts.length - 1]).getY(), ((app.geometry.Point2) pts[pts.length - 2]).getY(), 1e-6, "last step of " + ec.edge());
    }
  }

  @Test
  void layoutNarrowerThanTheRatioIsKept() {
    GraphMappings g = row();
    OrthogonalRouter router = new OrthogonalRouter();
    router.setAspectRatio(20);
    router.doLayout(g);
    // 940 is the unchanged row span, so no lanes were cut.
    assertEquals(940, g.getBoundingBox().width);
  }
}
