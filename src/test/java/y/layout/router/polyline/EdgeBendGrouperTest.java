package y.layout.router.polyline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.geometry.SegmentIterator;
import app.layout.GraphMappings;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;

class EdgeBendGrouperTest {

  /**
   * Only one edge is routed. The edge that stays runs right along y = 95 and then down x = 200; its
   * segments go into the channels of the cells they pass, so the routed edge, which would
   * otherwise come in along y = 95 beside it, leaves that line before it reaches the staying edge.
   */
  @Test
  void theRoutedEdgeKeepsItsDistanceFromAnEdgeThatStays() {
    GraphMappings g = new GraphMappings();
    Node a = node(g, 40, 50, 80, 70), b = node(g, 40, 70, 180, 170), c = node(g, 50, 30, 290, 80), d = node(g, 50, 50, 40, 200);
    Edge stays = g.createEdge(a, b), routed = g.createEdge(c, d);
    Config points = new Config();
    points.add(new Point2(100, 95));
    points.add(new Point2(200, 95));
    points.add(new Point2(200, 205));
    g.setPath(stays, points);
    EdgeSet selected = g.createEdgeMap();
    selected.setBool(routed, true);
    g.addDataProvider("selected", selected);

    PolylineRouter router = new PolylineRouter();
    router.setStyle(PolylineRouter.STYLE_ORTHOGONAL);
    router.setKey("selected");
    router.getSpacing().getPenaltySettings().setEdgeDistancePenalty(30);
    router.doLayout(g);

    double distance = router.getSpacing().getDistance();
    for (SegmentIterator si = g.getEdgePath(routed).segments(); si.ok(); si.next()) {
      for (SegmentIterator sj = g.getEdgePath(stays).segments(); sj.ok(); sj.next()) {
        double gap = EdgeDistancePenalizerTest.parallelGap(si.segment(), sj.segment());
        assertTrue(gap < 0 || gap >= distance - 1e-6, si.segment() + " runs " + gap + " from " + sj.segment());
      }
    }
  }

  private static Node node(GraphMappings g, double w, double h, double x, double y) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    g.setLocationCoords(n, x, y);
    return n;
  }
}
