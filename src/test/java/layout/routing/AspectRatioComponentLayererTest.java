/*
 * Tests AspectRatioComponentLayerer as the layerer of a HierarchicLayouter, nested in
 * RoutePipeline around RouterStage and DefaultLayerer. The graph has seven components of 30x30
 * nodes: a path of four nodes and six single edges. The drawing's right and bottom extents must
 * give a width no greater than its height, and every edge must point downward.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.layout.hierarchic.DefaultLayerer;
import y.layout.hierarchic.HierarchicLayouter;

class AspectRatioComponentLayererTest {

  @Test
  void stacksSmallComponentsIntoLayersSoTheDrawingStaysNearlySquare() {
    GraphMappings g = new GraphMappings();
    Node prev = null;
    for (int i = 0; i < 4; i++) {
      Node v = g.createNode();
      g.setSize(v, 30, 30);
      if (prev != null) {
        // Each node is joined to the one before it, so the four nodes form a chain of three edges.
        g.createEdge(prev, v);
      }
      prev = v;
    }
    for (int k = 0; k < 6; k++) {
      Node u = g.createNode(), v = g.createNode();
      g.setSize(u, 30, 30);
      g.setSize(v, 30, 30);
      g.createEdge(u, v);
    }
    HierarchicLayouter layouter = new HierarchicLayouter();
    layouter.setLayerer(new RoutePipeline(new AspectRatioComponentLayerer(new RouterStage(new DefaultLayerer()))));

    layouter.doLayout(g);

    // Width and height are the largest right and bottom coordinates of any node, measured from 0
    // rather than from the leftmost or topmost node.
    double width = 0, height = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      width = Math.max(width, g.getX(nc.node()) + g.getWidth(nc.node()));
      height = Math.max(height, g.getY(nc.node()) + g.getHeight(nc.node()));
    }
    // side by side the seven components would be about 270 wide and 180 high
    assertTrue(width <= height, width + " x " + height);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // Comparing top edges requires each edge's source to lie in a higher layer than its target.
      assertTrue(g.getY(ec.edge().source()) < g.getY(ec.edge().target()));
    }
  }
}
