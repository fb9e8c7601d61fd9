/*
 * Checks that the polyline router keeps an edge clear of a node label only when node labels are
 * considered. A fixture hangs a tall label from a node above a straight edge, and a helper tests
 * each segment of the routed edge against that label's box.
 */
package y.layout.router.polyline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Label;
import app.geometry.Rectangle2;
import app.geometry.SegmentIterator;
import app.layout.GraphMappings;
import app.layout.Metrics;
import app.layout.SideLabelModel;
import y.graph.Edge;
import y.graph.Node;

class LabelCrossingTest {

  /** Two nodes in a row and, above the gap between them, a node whose tall label hangs across the row. */
  static GraphMappings labelInTheWay() {
    GraphMappings g = new GraphMappings();
    Node s = g.createNode(), t = g.createNode(), m = g.createNode();
    g.setSize(s, 40, 40);
    g.setLocationCoords(s, 0, 0);
    g.setSize(t, 40, 40);
    g.setLocationCoords(t, 300, 0);
    g.setSize(m, 40, 20);
    g.setLocationCoords(m, 150, -150);
    Metrics label = new Metrics();
    label.setLabelModel(new SideLabelModel(SideLabelModel.BOTTOM));
    // The label is 60 wide and 200 tall, placed at m's bottom side; m spans y -150 to -130 and the
    // row of s and t spans y 0 to 40.
    label.setBox(new Label(0, 200, 60, 200));
    label.setModelParameter(Integer.valueOf(SideLabelModel.BOTTOM));
    g.setNodePort(m, label);
    g.createEdge(s, t);
    return g;
  }

  static boolean crossesLabel(GraphMappings g) {
    // Relies on labelInTheWay's creation order: m is the last node and the single edge is the
    // first.
    Node m = g.lastNode();
    Metrics label = (Metrics) g.getNodeLabels(m)[0];
    // The box is rebuilt from the label model, m's current layout and the model parameter, so it
    // tracks wherever the model puts the label.
    Rectangle2 box = label.getLabelModel().createLabelBox(label.getBox().getSize(), g.getNodeLayout(m), label.getModelParameter()).getBounds();
    Edge e = g.firstEdge();
    for (SegmentIterator it = g.getEdgePath(e).segments(); it.ok(); it.next()) {
      if (it.segment().intersects(box)) return true;
    }
    return false;
  }

  @Test
  void routesGoAroundNodeLabelsWhenAsked() {
    GraphMappings plain = labelInTheWay();
    new PolylineRouter().doLayout(plain);
    // Without the option the route does cross the label, which shows the fixture really puts the
    // label in the way.
    assertTrue(crossesLabel(plain));

    GraphMappings g = labelInTheWay();
    PolylineRouter router = new PolylineRouter();
    router.setConsiderNodeLabels(true);
    router.doLayout(g);
    assertFalse(crossesLabel(g));
  }
}
