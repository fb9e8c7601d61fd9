/*
 * Tests the partial layouter and its label placer on a fixture where a partial node p must fit
 * between a fixed source above and a fixed target below, with a fixed blocker that either sits in
 * that gap or lies far beneath it. The first test runs the whole layout both ways and checks p's
 * height, that it overlaps nothing and that the incoming edge ends at its centre. The second calls
 * getCandidatePositions directly and checks the rows it offers against the gap, the blocker and
 * the spacing, and the single wide row returned when the last flag is false.
 */
package app.layout.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

class LabelPlacerTest {

  /** Fixed s above and t below, a fixed blocker between them; p is the partial part of s -> p -> t. */
  static GraphMappings graph(Node[] n, boolean blocked) {
    GraphMappings g = new GraphMappings();
    // Each row is x, y, width, height for s, t, the blocker and p; with blocked true the blocker
    // spans y 60 to 160, inside the gap from 40 to 300 between s and t, otherwise it starts at
    // 400.
    double[][] boxes = {{0, 0, 40, 40}, {0, 300, 40, 40}, {-20, blocked ? 60 : 400, 80, 100}, {20, 150, 30, 30}};
    for (int i = 0; i < 4; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], boxes[i][2], boxes[i][3]);
      g.setLocationCoords(n[i], boxes[i][0], boxes[i][1]);
    }
    y.graph.EdgeSet directed = g.createEdgeMap();
    directed.setBool(g.createEdge(n[0], n[3]), true);
    directed.setBool(g.createEdge(n[3], n[1]), true);
    NodeMap partial = g.createNodeMap();
    partial.setBool(n[3], true);
    g.addDataProvider(PartialLayouter.partialNodesKey, partial);
    g.addDataProvider(PartialLayouter.directedEdgesKey, directed);
    return g;
  }

  @Test
  void partialLayouterPlacesThePartAsAGroupLabelBetweenItsSourceAndTargetOnFreeGround() {
    for (int run = 0; run < 2; run++) {
      Node[] n = new Node[4];
      GraphMappings g = graph(n, run == 1);
      PartialLayouter layouter = new PartialLayouter();
      layouter.setMinimalNodeDistance(10);
      layouter.doLayout(g);
      // p is 30 high, so its top must be at or below s's bottom at 40 and its bottom at or above
      // t's top at 300.
      assertTrue(g.getY(n[3]) >= 40 && g.getY(n[3]) + 30 <= 300, "p between s and t: " + g.getY(n[3]));
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        if (nc.node() != n[3]) {
          assertFalse(PartialLayouterTest.box(g, nc.node()).intersects(PartialLayouterTest.box(g, n[3])), "p overlaps " + nc.node());
        }
      }
      assertEquals(g.getCenter(n[3]), g.getTargetPoint(n[0].firstOutEdge()), "edge ends at p");
    }
  }

  @Test
  void candidatesAreFreeRowsInTheGapNearestTheGuideFirstAndTheFallbackIsOneWideRow() {
    Node[] n = new Node[4];
    GraphMappings g = graph(n, true);
    NodeList part = new NodeList(n[3]);
    NodeMap fixed = g.createNodeMap();
    for (int i = 0; i < 3; i++) fixed.setBool(n[i], true);
    Map edges = new HashMap();
    edges.put(part, new EdgeList(n[3].edges()));
    NodeMap none = g.createNodeMap();
    LabelPlacer placer = new LabelPlacer();
    placer.setSpacing(10);
    SortedSet found = placer.getCandidatePositions(g, part, part, fixed, edges, new Point2(20, 170), true, none, none);
    assertFalse(found.isEmpty());
    double best = -1;
    for (Object o : found) {
      OrthogonalEdgeRouter.Segment s = (OrthogonalEdgeRouter.Segment) o;
      // Each candidate is a horizontal segment whose y is a row for p's centre: s's bottom 40 plus
      // spacing 10 gives 50, t's top 300 minus 10 gives 290, and with p's half height 15 that row
      // must lie in 65 to 275.
      double y = s.getStart().getY();
      // rows for p's centre lie between s's bottom and t's top, spacing kept
      assertTrue(y - 15 >= 50 - 1e-9 && y + 15 <= 290 + 1e-9, "row " + y);
      // the blocker (x -20..60, y 60..160) is passed by the box and the spacing
      if (y - 25 < 160 && y + 25 > 60) {
        double lo = Math.min(s.getStart().getX(), s.getEnd().getX()), hi = Math.max(s.getStart().getX(), s.getEnd().getX());
        assertTrue(hi <= -45 + 1e-9 || lo >= 85 - 1e-9, "segment crosses the blocker: " + s);
      }
      // Only the first segment in the sorted set sets best, so the check after the loop is on the
      // candidate ordered first.
      if (best < 0) best = Math.abs(y - 170);
    }
    assertTrue(best < 60, "the first row is near the guide point");

    SortedSet fallback = placer.getCandidatePositions(g, part, part, fixed, edges, new Point2(20, 170), false, none, none);
    assertEquals(1, fallback.size());
    OrthogonalEdgeRouter.Segment wide = (OrthogonalEdgeRouter.Segment) fallback.first();
    java.awt.Rectangle bounds = g.getBounds();
    // The fallback row reaches one full graph width past each side of the graph's bounds.
    assertEquals(bounds.getMinX() - bounds.getWidth(), wide.getStart().getX(), 1e-9);
    assertEquals(bounds.getMaxX() + bounds.getWidth(), wide.getEnd().getX(), 1e-9);
  }
}
