/*
 * Builds a graph with a group nested in another group, defined through three node maps registered
 * under the GroupingKeys keys, runs the layered layout and checks containment and edge direction.
 * Group flags mark the two group nodes, ids give every node a name, and parents link a child to
 * its group by that name.
 */
package y.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import layout.grouping.GroupingKeys;
import y.graph.Node;
import y.graph.NodeMap;

class HierarchicGroupLayoutTest {

  /**
   * The box is built from the layout's top-left corner and size of the node.
   */
  private static Rectangle2D box(GraphMappings g, Node v) {
    return new Rectangle2D.Double(g.getX(v), g.getY(v), g.getWidth(v), g.getHeight(v));
  }

  @Test
  void laysOutTheContentOfNestedGroupsInsideThemAndEveryOtherNodeOutside() {
    GraphMappings g = new GraphMappings();
    Node outer = g.createNode(), inner = g.createNode();
    Node[] n = new Node[6];
    // groups holds boolean group flags, ids holds string names, and parents holds the name of a
    // node's group.
    NodeMap groups = g.createNodeMap(), ids = g.createNodeMap(), parents = g.createNodeMap();
    for (int i = 0; i < 6; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
      ids.set(n[i], "n" + i);
    }
    groups.setBool(outer, true);
    groups.setBool(inner, true);
    ids.set(outer, "outer");
    ids.set(inner, "inner");
    // inner and n1 sit in outer, n2 and n4 in inner; n0, n3 and n5 belong to no group.
    parents.set(inner, "outer");
    parents.set(n[1], "outer");
    parents.set(n[2], "inner");
    parents.set(n[4], "inner");
    g.addDataProvider(GroupingKeys.groupKey, groups);
    g.addDataProvider(GroupingKeys.nodeIdKey, ids);
    g.addDataProvider(GroupingKeys.parentNodeIdKey, parents);
    // Edges such as 3->2 and 0->5 cross group borders, so the layout must route between inside and
    // outside.
    int[][] edges = {{0, 1}, {0, 3}, {1, 2}, {3, 4}, {2, 5}, {4, 5}, {0, 5}, {3, 2}};
    for (int[] e : edges) {
      g.createEdge(n[e[0]], n[e[1]]);
    }

    new HierarchicLayouter().doLayout(g);

    assertEquals(8, g.nodeCount());
    Rectangle2D o = box(g, outer), in = box(g, inner);
    assertTrue(o.contains(in));
    assertTrue(in.contains(box(g, n[2])) && in.contains(box(g, n[4])));
    // n1 lies in outer but clear of inner, its sibling group.
    assertTrue(o.contains(box(g, n[1])) && !in.intersects(box(g, n[1])));
    for (int i : new int[] {0, 3, 5}) {
      assertFalse(o.intersects(box(g, n[i])), "n" + i);
    }
    for (int[] e : edges) {
      // Every edge, including those into and out of groups, must run strictly downward by top y.
      assertTrue(g.getY(n[e[0]]) < g.getY(n[e[1]]));
    }
  }
}
