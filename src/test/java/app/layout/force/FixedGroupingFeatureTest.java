/*
 * Checks the stage that keeps fixed group nodes in place during the organic layout. Each test
 * builds a nesting from node maps of group flags, ids and parent ids, registers them together with
 * the fixed flags under their keys, runs the organic layouter with the stage added, and then
 * measures the resulting boxes.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Rectangle2;
import app.layout.GraphMappings;
import layout.grouping.GroupingKeys;
import y.graph.Node;
import y.graph.NodeMap;

class FixedGroupingFeatureTest {

  @Test
  void fixedGroupKeepsItsBoundsAndItsChildren() {
    // a fixed group g with three children, and two top-level nodes linked to them
    GraphMappings graph = new GraphMappings();
    Node g = graph.createNode();
    Node[] c = new Node[5];
    NodeMap groups = graph.createNodeMap(), ids = graph.createNodeMap(), parents = graph.createNodeMap();
    ids.set(g, "g");
    for (int i = 0; i < c.length; i++) {
      c[i] = graph.createNode();
      graph.setSize(c[i], 20, 20);
      // Children start 300 apart in x, so none of c0 to c2 begins inside g's box from (100, 100)
      // to (300, 250) and each must be moved in.
      graph.setLocation(c[i], 300 * i, 40 * i);
      ids.set(c[i], "c" + i);
      if (i < 3) {
        // Only c0 to c2 get parent g; c3 and c4 have no parent entry and stay top-level.
        parents.set(c[i], "g");
      }
    }
    graph.createEdge(c[0], c[1]);
    graph.createEdge(c[1], c[2]);
    // The edges c3 to c0 and c4 to c2 give the group's children neighbours outside it.
    graph.createEdge(c[3], c[0]);
    graph.createEdge(c[4], c[2]);
    graph.setLocation(g, 100, 100);
    graph.setSize(g, 200, 150);
    groups.setBool(g, true);
    NodeMap fixed = graph.createNodeMap();
    fixed.setBool(g, true);
    graph.addDataProvider(GroupingKeys.groupKey, groups);
    graph.addDataProvider(GroupingKeys.nodeIdKey, ids);
    graph.addDataProvider(GroupingKeys.parentNodeIdKey, parents);
    graph.addDataProvider(FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY, fixed);

    OrganicLayouter2 layouter = new OrganicLayouter2();
    layouter.addStage(new FixedGroupingFeature());
    layouter.doLayout(graph);

    Rectangle2 box = graph.getBounds(g);
    // The fixed group keeps its corner and size, within 1e-6.
    assertEquals(100, box.getX(), 1e-6);
    assertEquals(100, box.getY(), 1e-6);
    assertEquals(200, box.getWidth(), 1e-6);
    assertEquals(150, box.getHeight(), 1e-6);
    for (int i = 0; i < 3; i++) {
      Rectangle2 r = graph.getBounds(c[i]);
      // Children must lie inside g with a margin of 5: the box spans 100 to 300 in x and 100 to
      // 250 in y, giving 105 to 295 and 105 to 245.
      assertTrue(r.getX() >= 105 - 1e-6 && r.getX() + r.getWidth() <= 295 + 1e-6
          && r.getY() >= 105 - 1e-6 && r.getY() + r.getHeight() <= 245 + 1e-6, "child " + i + " " + r);
    }
  }

  @Test
  void nodeOutsideAFixedGroupInAnInactiveGroupStaysOutOfIt() {
    // a top-level group i that is not fixed holds the fixed group g (two children) and the node n,
    // which starts on g's center
    GraphMappings graph = new GraphMappings();
    NodeMap groups = graph.createNodeMap(), ids = graph.createNodeMap(), parents = graph.createNodeMap();
    NodeMap fixed = graph.createNodeMap();
    Node i = graph.createNode(), g = graph.createNode(), n = graph.createNode();
    Node[] c = {graph.createNode(), graph.createNode()};
    ids.set(i, "i");
    ids.set(g, "g");
    groups.setBool(i, true);
    groups.setBool(g, true);
    fixed.setBool(g, true);
    parents.set(g, "i");
    parents.set(n, "i");
    graph.setLocation(g, 100, 100);
    graph.setSize(g, 200, 150);
    graph.setSize(n, 20, 20);
    // At (190, 165) with size 20, n's center is (200, 175), the center of g's box at (100, 100)
    // sized 200 by 150.
    graph.setLocation(n, 190, 165);
    for (int k = 0; k < c.length; k++) {
      parents.set(c[k], "g");
      graph.setSize(c[k], 20, 20);
      // The children sit at x 120 and 260, both inside g, and each is joined to n.
      graph.setLocation(c[k], 120 + 140 * k, 120);
      graph.createEdge(n, c[k]);
    }
    graph.addDataProvider(GroupingKeys.groupKey, groups);
    graph.addDataProvider(GroupingKeys.nodeIdKey, ids);
    graph.addDataProvider(GroupingKeys.parentNodeIdKey, parents);
    graph.addDataProvider(FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY, fixed);

    OrganicLayouter2 layouter = new OrganicLayouter2();
    layouter.addStage(new FixedGroupingFeature());
    layouter.doLayout(graph);

    Rectangle2 box = graph.getBounds(g), r = graph.getBounds(n);
    // n must end wholly left, right, above or below g, touching allowed; it may not stay on g even
    // though its parent group i is not fixed.
    assertTrue(r.getX() + r.getWidth() <= box.getX() || r.getX() >= box.getX() + box.getWidth()
        || r.getY() + r.getHeight() <= box.getY() || r.getY() >= box.getY() + box.getHeight(), "n " + r);
  }
}
