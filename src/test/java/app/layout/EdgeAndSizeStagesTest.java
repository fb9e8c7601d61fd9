/*
 * Tests three layout stages that change the graph around a core layouter and then undo the change.
 * The EdgeReverser flips marked edges and their port constraints, the MinimumSizeEnforcer enlarges
 * small nodes, and the FixNodeLayouter shifts the result so that a marked node keeps its place.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeMap;

class EdgeAndSizeStagesTest {

  @Test
  void reversedEdgesEnlargedNodesAndFixedNodes() {
    // edge reversal: the core sees the marked edge reversed, with the constraints swapped
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    final Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c);
    EdgeSet reversed = g.createEdgeMap();
    // Only ab is marked, so bc should reach the core unchanged.
    reversed.setBool(ab, true);
    g.addDataProvider(EdgeReverser.REVERSE_EDGES_DPKEY, reversed);
    EdgeSet sourceSides = g.createEdgeMap();
    // A north constraint at ab's source should reach the core at the reversed edge's target.
    sourceSides.set(ab, ArrowEnd.create(ArrowEnd.NORTH, true));
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceSides);
    final Node[] seen = new Node[4];
    final ArrowEnd[] seenAtTarget = new ArrowEnd[1];
    // The core reads the endpoints while the reversal is in effect. The checks after doLayout
    // confirm that the stage restored them.
    new EdgeReverser(new LayouterKeys() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        seen[0] = ab.source();
        seen[1] = ab.target();
        seen[2] = bc.source();
        seen[3] = bc.target();
        seenAtTarget[0] = ArrowEnd.getTarget(graph, ab);
      }
    }).doLayout(g);
    assertEquals(b, seen[0]);
    assertEquals(a, seen[1]);
    assertEquals(b, seen[2]);
    assertEquals(c, seen[3]);
    assertEquals(ArrowEnd.NORTH, seenAtTarget[0].getSide());
    // After the stage, ab again runs from a and its constraint is back at the source.
    assertEquals(a, ab.source());
    assertEquals(ArrowEnd.NORTH, ArrowEnd.getSource(g, ab).getSide());

    // minimum size: the core sees nodes at least 50 x 40, the old sizes come back
    g = new GraphMappings();
    a = g.createNode();
    g.setSize(a, 10, 60);
    RowLayouter core = new RowLayouter();
    // The width 10 is raised to the minimum of 50, and the height 60 is already above 40.
    new MinimumSizeEnforcer(core, 50, 40).doLayout(g);
    assertEquals(50, core.maxWidthSeen);
    // The original size is put back after the core.
    assertEquals(10, g.getWidth(a));
    assertEquals(60, g.getHeight(a));

    // fixed nodes: the graph is moved back so that the fixed node's center stays in place
    g = new GraphMappings();
    a = g.createNode();
    b = g.createNode();
    g.setSize(a, 20, 20);
    g.setSize(b, 20, 20);
    // a starts far from b, so the test shows that the shift follows the layout, not the input
    // position.
    g.setCenterCoords(a, 500, 300);
    g.setCenterCoords(b, 0, 0);
    NodeMap fixed = g.createNodeMap();
    fixed.setBool(b, true);
    g.addDataProvider(FixNodeLayouter.FIXED_NODE_KEY, fixed);
    new FixNodeLayouter(new RowLayouter()).doLayout(g);
    assertEquals(new Point2(0, 0), g.getCenter(b));
    // The row layout placed a 100 to the left of b. Moving b back to its old center (0,0) puts a
    // at (-100,0).
    assertEquals(new Point2(-100, 0), g.getCenter(a));
  }
}
