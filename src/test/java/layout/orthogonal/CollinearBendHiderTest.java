/*
 * Checks that CollinearBendHider hides a bend lying on a straight run from its core layouter and
 * restores it afterwards. The core here only records how many points the edge has when it runs.
 * The edge goes from (15, 15) along y = 15 to the corner (115, 15), then down, across and back up
 * to (215, 15), so (65, 15) lies on the first straight run.
 */
package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import y.graph.Config;
import y.graph.Edge;
import y.graph.Node;

class CollinearBendHiderTest {

  @Test
  void hidesCollinearBendsFromTheCoreAndPutsThemBackAlongTheSegment() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setLocationCoords(b, 200, 0);
    Edge e = g.createEdge(a, b);
    Config points = new Config();
    points.add(new Point2(15, 15));
    points.add(new Point2(65, 15));
    points.add(new Point2(115, 15));
    points.add(new Point2(115, 100));
    points.add(new Point2(215, 100));
    points.add(new Point2(215, 15));
    g.setEdgePoints(e, points);

    // An array is used so that the anonymous core can write the count back to the test.
    final int[] seen = new int[1];
    new CollinearBendHider(new LayouterKeys() {
      public boolean canLayout(LayoutGraph graph) { return true; }
      public void doLayout(LayoutGraph graph) { seen[0] = graph.getEdgePoints(e).size(); }
    }).doLayout(g);

    // the bend between the source and the first corner lies on their line and is hidden
    assertEquals(5, seen[0]);
    Object[] after = g.getEdgePoints(e).toArray();
    assertEquals(6, after.length);
    // The bend returns at index 1, and index 3 is unchanged, so the other points keep their order.
    assertEquals(new Point2(65, 15), after[1]);
    assertEquals(new Point2(115, 100), after[3]);
  }
}
