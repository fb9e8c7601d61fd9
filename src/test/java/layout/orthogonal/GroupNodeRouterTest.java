/*
 * Checks GroupNodeRouter wrapped around OrthogonalEdgeRouter. A 200x100 group node at the origin
 * holds a and b through parent ids, c lies outside, and one edge runs from c into the group. After
 * routing there must be the same node and edge counts, and the edge into the group must keep its
 * end nodes. Every segment must be axis-parallel and stay clear of the 30x30 boxes of the leaves
 * that are not its ends, and the edge into the group must end within the group's box.
 */
package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import layout.grouping.GroupingKeys;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeMap;

class GroupNodeRouterTest {

  @Test
  void routesEdgesAtAGroupNodeAndGivesThemBackTheirEnds() {
    GraphMappings g = new GraphMappings();
    Node group = g.createNode(), a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.setSize(group, 200, 100);
    g.setLocationCoords(group, 0, 0);
    Node[] leaves = {a, b, c};
    // a at (20, 35) and b at (150, 35) lie within the group's box from (0, 0) to (200, 100), and c
    // at (400, 300) lies outside it.
    double[][] at = {{20, 35}, {150, 35}, {400, 300}};
    for (int i = 0; i < 3; i++) {
      g.setSize(leaves[i], 30, 30);
      g.setLocationCoords(leaves[i], at[i][0], at[i][1]);
    }
    g.createEdge(a, b);
    Edge toGroup = g.createEdge(c, group);
    g.createEdge(a, c);
    NodeMap groups = g.createNodeMap(), ids = g.createNodeMap(), parents = g.createNodeMap();
    groups.setBool(group, true);
    Node[] all = {group, a, b, c};
    // The ids follow the order of all, so "n0" names the group node and the parent entries place a
    // and b in it.
    for (int i = 0; i < 4; i++) ids.set(all[i], "n" + i);
    parents.set(a, "n0");
    parents.set(b, "n0");
    g.addDataProvider(GroupingKeys.groupKey, groups);
    g.addDataProvider(GroupingKeys.nodeIdKey, ids);
    g.addDataProvider(GroupingKeys.parentNodeIdKey, parents);

    new GroupNodeRouter(new OrthogonalEdgeRouter()).doLayout(g);

    assertEquals(4, g.nodeCount());
    assertEquals(3, g.edgeCount());
    // The same Edge object must still run from c to the group after the router is done.
    assertSame(c, toGroup.source());
    assertSame(group, toGroup.target());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Object[] pts = g.getEdgePoints(ec.edge()).toArray();
      for (int i = 1; i < pts.length; i++) {
        Point2 p = (Point2) pts[i - 1], q = (Point2) pts[i];
        assertTrue(Math.abs(p.getX() - q.getX()) < 1e-6 || Math.abs(p.getY() - q.getY()) < 1e-6, "segment of " + ec.edge());
        for (Node v : leaves) {
          if (v == ec.edge().source() || v == ec.edge().target()) continue;
          // A segment is clear of a box when it lies wholly left, right, above or below it; the <=
          // lets it touch the border.
          assertTrue(Math.max(p.getX(), q.getX()) <= g.getX(v) || Math.min(p.getX(), q.getX()) >= g.getX(v) + 30
              || Math.max(p.getY(), q.getY()) <= g.getY(v) || Math.min(p.getY(), q.getY()) >= g.getY(v) + 30, ec.edge() + " through " + v);
        }
      }
    }
    // the edge into the group ends on the group's border
    Point2 end = g.getTargetPoint(toGroup);
    // The check accepts any point within the group's box, widened by 1e-6 on each side.
    assertTrue(end.getX() >= -1e-6 && end.getX() <= 200 + 1e-6 && end.getY() >= -1e-6 && end.getY() <= 100 + 1e-6, "" + end);
  }
}
