/*
 * Tests that SelfLoopLaneStage, wrapped around the hierarchic layouter, routes self-loops in
 * axis-parallel pieces outside their node. Two unconstrained loops on one node must start on its
 * top side and end on its left side, the second on a lane farther out, and a loop with east and
 * west port constraints must pass below its node. The loop helper checks each path's shape and
 * returns its end points for the position asserts.
 */
package y.c.h;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.GraphMappings;
import app.layout.PortConstraintKeys;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.ListCell;
import y.graph.Node;

class SelfLoopLaneStageTest {

  /** Checks that the loop runs in axis-parallel pieces outside its node and returns its ends. */
  static Point2[] loop(GraphMappings g, Edge e) {
    Config path = g.getPath(e);
    double x = g.getX(e.source()), y = g.getY(e.source()), w = g.getWidth(e.source()), h = g.getHeight(e.source());
    Point2 previous = null;
    for (ListCell c = path.firstCell(); c != null; c = c.succ()) {
      Point2 p = (Point2) c.getInfo();
      // The first and last points sit on the node's border, so only the bends in between are
      // required to lie outside the node box.
      if (c != path.firstCell() && c != path.lastCell()) {
        assertTrue(p.x < x || p.x > x + w || p.y < y || p.y > y + h, "bend outside the node");
      }
      // Each point must share its x or its y with the point before it.
      assertTrue(previous == null || previous.x == p.x || previous.y == p.y, "axis-parallel");
      previous = p;
    }
    return new Point2[] {(Point2) path.first(), (Point2) path.last()};
  }

  @Test
  void loopsRunOnTheLanesOfTheirSides() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.setSize(a, 40, 30);
    g.setSize(b, 40, 30);
    g.setSize(c, 60, 40);
    g.createEdge(a, b);
    g.createEdge(b, c);
    Edge inner = g.createEdge(b, b), outer = g.createEdge(b, b);
    Edge around = g.createEdge(c, c);
    // c's loop leaves its east side and enters its west side, so it passes below c
    EdgeSet sources = g.createEdgeMap(), targets = g.createEdgeMap();
    sources.set(around, ArrowEnd.create(ArrowEnd.EAST));
    targets.set(around, ArrowEnd.create(ArrowEnd.WEST));
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sources);
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targets);
    new SelfLoopLaneStage(new y.layout.hierarchic.HierarchicLayouter()).doLayout(g);
    // Three ordinary edges and three loops: the stage leaves exactly the five edges it was given.
    assertEquals(5, g.edgeCount());

    // without constraints: from the north side to the west side, the second loop outside the first
    Point2[] first = loop(g, inner), second = loop(g, outer);
    // The source end lies on b's top side and the target end on its left side.
    assertEquals(g.getY(b), first[0].y, 1e-9);
    assertEquals(g.getX(b), first[1].x, 1e-9);
    assertTrue(second[0].x > first[0].x && second[1].y > first[1].y, "the outer loop's ends lie farther from the corner");
    // Point 1 is the first bend after the source; the outer loop's bend lies higher, on a lane
    // farther from the node.
    assertTrue(((Point2) g.getPath(outer).get(1)).y < ((Point2) g.getPath(inner).get(1)).y, "outer lane");

    Point2[] ends = loop(g, around);
    assertEquals(g.getX(c) + g.getWidth(c), ends[0].x, 1e-9);
    assertEquals(g.getX(c), ends[1].x, 1e-9);
    Config path = g.getPath(around);
    // The loop leaves the east side, and its next bend must lie below c's bottom, so the loop
    // passes underneath to reach the west side.
    assertTrue(((Point2) path.get(2)).y > g.getY(c) + g.getHeight(c), "track below the node");
  }
}
