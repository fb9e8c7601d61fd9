/*
 * Tests PartialLayouter, which moves only the nodes flagged in the partialNodesKey map and leaves
 * the others in place. The first test stacks two partial nodes on one spot beside a fixed 2 by 2
 * grid, runs a seeded random core under the partial layouter and checks that fixed nodes keep
 * their corners, no two boxes intersect, b goes below the node whose directed edge leads to it and
 * a stays near the grid. The second covers a graph with no partial nodes and a layouter built
 * without a core.
 */
package app.layout.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import app.layout.random.RandomLayouter;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

class PartialLayouterTest {

  @Test
  void newNodesArePlacedFreeAndNearTheFixedDrawing() {
    GraphMappings g = new GraphMappings();
    Node[] fixed = new Node[4];
    for (int i = 0; i < 4; i++) {
      fixed[i] = g.createNode();
      g.setSize(fixed[i], 40, 40);
      // The fixed nodes are 40 square at (0,0), (100,0), (0,100) and (100,100), so the grid spans
      // 0 to 140 with its centre at (70, 70), the point used below.
      g.setLocationCoords(fixed[i], (i % 2) * 100, (i / 2) * 100);
    }
    NodeMap partial = g.createNodeMap();
    Node a = g.createNode(), b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setLocationCoords(a, 50, 50);
    g.setLocationCoords(b, 50, 50);
    partial.setBool(a, true);
    partial.setBool(b, true);
    g.createEdge(fixed[0], a);
    g.createEdge(a, b);
    Edge down = g.createEdge(fixed[3], b);
    y.graph.EdgeSet dir = g.createEdgeMap();
    dir.setBool(down, true);
    g.addDataProvider(PartialLayouter.partialNodesKey, partial);
    g.addDataProvider(PartialLayouter.directedEdgesKey, dir);

    RandomLayouter core = new RandomLayouter();
    core.setSeed(3);
    PartialLayouter layouter = new PartialLayouter(core);
    layouter.setMinimalNodeDistance(10);
    layouter.doLayout(g);

    // a is the fifth node created, so index 4 shows the layout did not reorder nodes.
    assertEquals(4, a.index(), "node order kept");

    for (int i = 0; i < 4; i++) {
      assertEquals((i % 2) * 100, g.getX(fixed[i]), 1e-9);
      assertEquals((i / 2) * 100, g.getY(fixed[i]), 1e-9);
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      for (NodeCursor oc = g.nodes(); oc.ok(); oc.next()) {
        if (nc.node() != oc.node()) {
          assertFalse(box(g, nc.node()).intersects(box(g, oc.node())), nc.node() + " overlaps " + oc.node());
        }
      }
    }
    // The directed edge from the lower right fixed node points down to b; a stays near the drawing.
    assertTrue(g.getY(b) > g.getY(fixed[3]) + 40, "b at " + g.getY(b));
    assertTrue(Math.hypot(g.getCenterX(a) - 70, g.getCenterY(a) - 70) < 300, "a far away");
  }

  @Test
  void withoutPartialNodesTheDrawingStaysAndWithoutCoreTheNodesStillMove() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    g.setSize(a, 40, 40);
    g.setSize(b, 40, 40);
    g.setLocationCoords(a, 0, 0);
    g.setLocationCoords(b, 10, 10);
    g.createEdge(a, b);
    new PartialLayouter().doLayout(g);
    // With no partial node map nothing moves, so b keeps its x of 10 even though it overlaps a.
    assertEquals(10, g.getX(b), 1e-9);

    NodeMap partial = g.createNodeMap();
    partial.setBool(b, true);
    g.addDataProvider(PartialLayouter.partialNodesKey, partial);
    Edge loop = g.createEdge(b, b);
    new PartialLayouter().doLayout(g);
    assertEquals(0, g.getX(a), 1e-9);
    assertFalse(box(g, a).intersects(box(g, b)), "the new node is moved off the fixed one");
    // the edges among the moved nodes move with them
    assertEquals(g.getCenter(b), g.getSourcePoint(loop));
  }

  /**
   * Builds a node's box from its top-left corner and size; LabelPlacerTest uses it too.
   */
  static Rectangle2D box(GraphMappings g, Node v) {
    return new Rectangle2D.Double(g.getX(v), g.getY(v), g.getWidth(v), g.getHeight(v));
  }
}
