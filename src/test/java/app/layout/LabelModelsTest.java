/*
 * Checks where label models place labels on a 40-by-30 node at the origin and on a straight edge
 * to a second node 200 to the right. Side labels must stay clear of the node and of each other.
 * Edge placements must round-trip: a parameter made from a wanted label must give that label back.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.Edge;
import y.graph.Node;

class LabelModelsTest {

  @Test
  void labelsGoWhereTheirModelSaysAndKeepOffTheNodes() {
    GraphMappings g = new GraphMappings();
    Node s = g.createNode(), t = g.createNode();
    g.setSize(s, 40, 30);
    g.setSize(t, 40, 30);
    g.setCenterCoords(s, 0, 0);
    g.setCenterCoords(t, 200, 0);
    Edge e = g.createEdge(s, t);
    NodeSize size = new NodeSize(20, 10);
    // sBox spans x from -20 to 20 and y from -15 to 15.
    Rectangle2 sBox = g.getBounds(s), tBox = g.getBounds(t);

    // node labels: one per side, outside the node and apart from each other; the center one inside
    int[] sides = {SideLabelModel.TOP, SideLabelModel.BOTTOM, SideLabelModel.LEFT, SideLabelModel.RIGHT};
    // The allowed positions are combined as a bit mask, and each label request below passes a
    // single side.
    SideLabelModel side = new SideLabelModel(SideLabelModel.TOP | SideLabelModel.BOTTOM | SideLabelModel.LEFT
        | SideLabelModel.RIGHT | SideLabelModel.CENTER);
    Rectangle2[] boxes = new Rectangle2[sides.length];
    for (int i = 0; i < sides.length; i++) {
      // The side constant is boxed and passed as the placement parameter.
      boxes[i] = side.createLabelBox(size, g.getNodeLayout(s), Integer.valueOf(sides[i])).getBounds();
      assertFalse(Rectangle2.intersects(boxes[i], sBox), "label on side " + sides[i] + " covers the node");
      for (int j = 0; j < i; j++) {
        assertFalse(Rectangle2.intersects(boxes[i], boxes[j]), "labels " + sides[i] + " and " + sides[j]);
      }
    }
    // boxes[0] is TOP, so its bottom edge must be at or above the node's top.
    assertTrue(boxes[0].getY() + boxes[0].getHeight() <= sBox.getY(), "top label above the node");
    assertTrue(boxes[3].getX() >= sBox.getX() + sBox.getWidth(), "right label right of the node");
    Rectangle2 center = side.createLabelBox(size, g.getNodeLayout(s), Integer.valueOf(SideLabelModel.CENTER)).getBounds();
    // The center label is 20 by 10, so its corner plus (10,5) must be the node center.
    assertEquals(g.getCenter(s), new Point2(center.getX() + 10, center.getY() + 5));

    // edge labels: on the free path between the nodes, and a placement read back where it was put
    LayoutPath path = g.getLabelLayout(e);
    EdgeLabelModel free = new EdgeLabelModel(EdgeLabelModel.MODE_FREE);
    Rectangle2 onPath = free.createLabelLayout(size, path, g.getNodeLayout(s), g.getNodeLayout(t), null).getBounds();
    assertFalse(Rectangle2.intersects(onPath, sBox) || Rectangle2.intersects(onPath, tBox), "edge label over a node");
    // The edge runs along y=0, so a 10-high label centered on it has y = -5.
    assertEquals(0, onPath.getY() + 5, 1e-9);
    Label wanted = new Label(new Point2(90, -40), size);
    // A placement built from the wanted label at x=90 must reproduce x=90 when laid out.
    Object param = free.createLabelPlacement(wanted, path, g.getNodeLayout(s), g.getNodeLayout(t));
    assertEquals(90, free.createLabelLayout(size, path, g.getNodeLayout(s), g.getNodeLayout(t), param).getBounds().getX(), 1e-9);

    RadialLabelModel radial = new RadialLabelModel();
    // The radial model must round-trip both coordinates, to a looser tolerance.
    param = radial.createLabelPlacement(wanted, path, g.getNodeLayout(s), g.getNodeLayout(t));
    Rectangle2 back = radial.createLabelLayout(size, path, g.getNodeLayout(s), g.getNodeLayout(t), param).getBounds();
    assertEquals(wanted.getBounds().getX(), back.getX(), 1e-6);
    assertEquals(wanted.getBounds().getY(), back.getY(), 1e-6);
  }
}
