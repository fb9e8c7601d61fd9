/*
 * Runs LabelLayouter with automatic label placement on a five-node graph whose six edges each
 * carry one free-mode label of 20 by 10, then checks the result edge by edge. Each label's box
 * centre must lie within 40 of a point or a segment midpoint of its edge's path, exactly one edge
 * may run upward or level, and no overlaps may remain.
 */
package app.layout.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Label;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.EdgeLabelModel;
import app.layout.GraphMappings;
import app.layout.LayoutChecks;
import app.layout.PortData;
import app.layout.PortLayoutSpec;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

class LabelLayouterTest {

  @Test
  void laysOutInLayersAndPlacesEdgeLabels() {
    GraphMappings g = new GraphMappings();
    Node[] v = new Node[5];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 40, 30);
    }
    // Edges 0->1->2->0 form a cycle, so at least one of them cannot point downward; the count
    // below expects it to be the only one.
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {0, 4}};
    for (int i = 0; i < edges.length; i++) {
      Edge e = g.createEdge(v[edges[i][0]], v[edges[i][1]]);
      PortData label = new PortData();
      label.setOwner(new EdgeLabelModel(EdgeLabelModel.MODE_FREE));
      label.setGraph(new Label(0, 10, 20, 10));
      g.setEdgeBends(e, new PortLayoutSpec[] {label});
    }
    LabelLayouter layouter = new LabelLayouter();
    layouter.setLabelAutoPlacement(true);
    layouter.doLayout(g);

    int upward = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (g.getCenterY(e.source()) >= g.getCenterY(e.target())) {
        upward++;
      }
      // the label lies beside its edge's path, within reach of one of its points
      Config path = g.getPath(e);
      Rectangle2 box = g.getEdgeLabels(e)[0].getBox().getBounds();
      double best = Double.MAX_VALUE;
      for (java.util.Iterator it = path.iterator(); it.hasNext();) {
        Point2 p = (Point2) it.next();
        // The label box is 20 by 10, so its centre is the box corner plus (10, 5); this loop
        // measures from that centre to each path point.
        best = Math.min(best, Math.hypot(p.getX() - (box.getX() + 10), p.getY() - (box.getY() + 5)));
      }
      // Segment midpoints are tried too, so a label beside a long straight segment with no bend
      // near it still counts as close.
      for (int k = 0; k + 1 < path.size(); k++) {
        Point2 a = (Point2) path.get(k), b = (Point2) path.get(k + 1);
        best = Math.min(best, Math.hypot((a.getX() + b.getX()) / 2 - (box.getX() + 10), (a.getY() + b.getY()) / 2 - (box.getY() + 5)));
      }
      assertTrue(best < 40, "label of edge " + e.index() + " is " + best + " from its path");
    }
    assertEquals(1, upward);
    assertEquals(0, LayoutChecks.overlaps(g));
  }
}
