/*
 * Tests RadialLayouter's flip, rotate and scale modes on two 20x20 nodes centred at (10, 10) and
 * (110, 50), whose boxes span (0, 0) to (120, 60) with centre (60, 30). A second test rotates a
 * group with two members by 90 degrees; the hierarchy is given through the groupKey, nodeIdKey and
 * parentNodeIdKey providers. After the rotation the group's box must still contain both members.
 */
package layout.radial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.GraphMappings;
import layout.grouping.GroupingKeys;
import y.graph.Node;
import y.graph.NodeMap;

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

  private static void assertInside(GraphMappings g, Node group, Node v) {
    Rectangle2 o = g.getBounds(group), r = g.getBounds(v);
    assertTrue(o.getX() <= r.getX() && r.getX() + r.getWidth() <= o.getX() + o.getWidth()
        && o.getY() <= r.getY() && r.getY() + r.getHeight() <= o.getY() + o.getHeight(), r + " outside " + o);
  }

  @Test
  void flipsRotatesAndScalesAboutTheLayoutBounds() {
    // the bounds are (0, 0, 120, 60)
    GraphMappings g = graph();
    RadialLayouter flip = new RadialLayouter();
    flip.setMode(RadialLayouter.MODE_FLIP_VERTICAL);
    flip.doLayout(g);
    // A vertical flip about y = 30 sends y 10 to 50 and y 50 to 10, while x stays the same.
    assertCenter(g, g.firstNode(), 10, 50);
    assertCenter(g, g.lastNode(), 110, 10);

    g = graph();
    RadialLayouter rotate = new RadialLayouter();
    rotate.setMode(RadialLayouter.MODE_ROTATE);
    rotate.setRotationAngle(180);
    rotate.doLayout(g);
    // A half turn about (60, 30) sends (10, 10) to (110, 50) and back.
    assertCenter(g, g.firstNode(), 110, 50);
    assertCenter(g, g.lastNode(), 10, 10);

    g = graph();
    RadialLayouter scale = new RadialLayouter();
    scale.setMode(RadialLayouter.MODE_SCALE_ONLY);
    scale.setUniformScale(2);
    scale.doLayout(g);
    // the centres are scaled about (60, 30); the nodes keep their size
    assertCenter(g, g.firstNode(), -40, -10);
    // b's centre (110, 50) scales to (160, 70); minus half of the unchanged 20x20 size, its
    // top-left corner is (150, 60).
    assertEquals(new Point2(150, 60), g.getLocation(g.lastNode()));
    assertEquals(20, g.getWidth(g.lastNode()));
  }

  @Test
  void aGroupStillHoldsItsMembersAfterARotation() {
    GraphMappings g = new GraphMappings();
    Node group = g.createNode(), a = g.createNode(), b = g.createNode();
    g.setSize(group, 140, 40);
    g.setLocation(group, 0, 0);
    g.setSize(a, 20, 20);
    // The members' boxes span x 10 to 30 and 110 to 130 and y 10 to 30, all within the 140x40
    // group.
    g.setCenterCoords(a, 20, 20);
    g.setSize(b, 20, 20);
    g.setCenterCoords(b, 120, 20);
    g.createEdge(a, b);
    // groups marks the group node, ids name every node, and parents point both members to the id
    // "g".
    NodeMap groups = g.createNodeMap(), ids = g.createNodeMap(), parents = g.createNodeMap();
    groups.setBool(group, true);
    ids.set(group, "g");
    ids.set(a, "a");
    ids.set(b, "b");
    parents.set(a, "g");
    parents.set(b, "g");
    g.addDataProvider(GroupingKeys.groupKey, groups);
    g.addDataProvider(GroupingKeys.nodeIdKey, ids);
    g.addDataProvider(GroupingKeys.parentNodeIdKey, parents);
    RadialLayouter rotate = new RadialLayouter();
    rotate.setMode(RadialLayouter.MODE_ROTATE);
    rotate.setRotationAngle(90);
    // Turning the members' centres, 100 apart horizontally, by 90 degrees sets them 100 apart
    // vertically, which a 40-high box cannot hold unless it is fitted again.
    rotate.doLayout(g);
    // the group is fitted to its members again
    assertInside(g, group, a);
    assertInside(g, group, b);
  }
}
