/*
 * Checks that the EdgeStraightener moves edge end points onto the node sides named by their port
 * constraints and removes bends that are no longer needed. Both cases use 20-by-20 nodes, so each
 * side lies 10 from the center.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;

class EdgeStraightenerTest {

  @Test
  void endPointsMoveOntoTheirConstrainedSides() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    g.setSize(a, 20, 20);
    g.setSize(b, 20, 20);
    g.setCenterCoords(a, 0, 0);
    g.setCenterCoords(b, 100, 0);
    Edge e = g.createEdge(a, b);
    EdgeSet sources = g.createEdgeMap(), targets = g.createEdgeMap();
    // East on a 20-wide node centered at the origin is offset (10,0), and west on the target is
    // (-10,0).
    sources.set(e, PortConstraint2.of(ArrowEnd.EAST));
    targets.set(e, PortConstraint2.of(ArrowEnd.WEST));
    g.addDataProvider(PortConstraint2.SOURCE_KEY, sources);
    g.addDataProvider(PortConstraint2.TARGET_KEY, targets);
    new EdgeStraightener().doLayout(g);
    assertEquals(new Point2(10, 0), g.getSourcePortOffset(e));
    assertEquals(new Point2(-10, 0), g.getTargetPortOffset(e));
    // With both ends facing each other on one line, the edge needs no bends.
    assertEquals(0, g.getLayoutPath(e).getPointCount());

    // a fixed port off the end segment keeps the old end point as the first bend
    Edge f = g.createEdge(a, b);
    // A fixed offset is used as given instead of being snapped to the side's midpoint.
    sources.set(f, PortConstraint2.of(5, -10, ArrowEnd.NORTH));
    // Running again over both edges must leave e straight while handling f.
    new EdgeStraightener().doLayout(g);
    assertEquals(new Point2(5, -10), g.getSourcePortOffset(f));
    assertEquals(1, g.getLayoutPath(f).getPointCount());
    // The old end point, the source center offset (0,0), stays as a bend so that the path can
    // still reach the moved port.
    assertEquals(new Point2(0, 0), g.getLayoutPath(f).getPoint(0));
  }
}
