package layout.radial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import y.graph.Node;

class RadialLayouterTest {

  private static GraphMappings graph() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    g.setSize(a, 20, 20);
    g.setSize(b, 20, 20);
    g.setCenterCoords(a, 10, 10);
    g.setCenterCoords(b, 110, 50);
    g.createEdge(a, b);
    return g;
  }

  private static void assertCenter(GraphMappings g, Node v, double x, double y) {
    assertEquals(x, g.getCenterX(v), 1e-9);
    assertEquals(y, g.getCenterY(v), 1e-9);
  }

  @Test
  void flipsRotatesAndScalesAboutTheLayoutBounds() {
    // the bounds are (0, 0, 120, 60)
    GraphMappings g = graph();
    RadialLayouter flip = new RadialLayouter();
    flip.setMode(RadialLayouter.MODE_FLIP_VERTICAL);
    flip.doLayout(g);
    assertCenter(g, g.firstNode(), 10, 50);
    assertCenter(g, g.lastNode(), 110, 10);

    g = graph();
    RadialLayouter rotate = new RadialLayouter();
    rotate.setMode(RadialLayouter.MODE_ROTATE);
    rotate.setRotationAngle(180);
    rotate.doLayout(g);
    assertCenter(g, g.firstNode(), 110, 50);
    assertCenter(g, g.lastNode(), 10, 10);

    g = graph();
    RadialLayouter scale = new RadialLayouter();
    scale.setMode(RadialLayouter.MODE_SCALE_ONLY);
    scale.setUniformScale(2);
    scale.doLayout(g);
    assertEquals(new Point2(-60, -30), g.getLocation(g.firstNode()));
    assertEquals(new Point2(140, 50), g.getLocation(g.lastNode()));
    assertEquals(20, g.getWidth(g.lastNode()));
  }
}
