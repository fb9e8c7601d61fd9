/*
 * Checks the polyline router on small fixed graphs. Routes must bend around nodes in their way and
 * keep axis-parallel or 45 degree segments, parallel edges must not overlap, and only selected
 * edges may be routed. It also tests a crossing penalty and an east-only port constraint, and
 * drives the source-target criterion directly on hand-made path steps. The blocked and grid
 * fixtures and the overlaps and crosses helpers are package-visible, so other tests in this
 * package reuse them.
 */
package y.layout.router.polyline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import app.geometry.SegmentIterator;
import app.layout.GraphMappings;
import layout.grouping.ContainmentMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;

class PolylineRouterTest {

  /** A row of three nodes, the middle one blocking the straight line between the outer two. */
  static GraphMappings blocked() {
    // Worked: s spans x 0 to 40 and y 0 to 40, m spans x 100 to 160 and y -30 to 70, t spans x 250
    // to 290; the line y = 20 between s and t runs through m.
    GraphMappings g = new GraphMappings();
    Node s = g.createNode(), m = g.createNode(), t = g.createNode();
    g.setSize(s, 40, 40);
    g.setLocationCoords(s, 0, 0);
    g.setSize(m, 60, 100);
    g.setLocationCoords(m, 100, -30);
    g.setSize(t, 40, 40);
    g.setLocationCoords(t, 250, 0);
    g.createEdge(s, t);
    return g;
  }

  /** A 3 x 3 grid of nodes with edges between opposite corners and across the middle. */
  static GraphMappings grid() {
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[9];
    for (int i = 0; i < 9; i++) {
      n[i] = g.createNode();
      // Widths alternate 30 and 40 by index parity, and nodes sit on columns x 0, 120, 240 and
      // rows y 0, 100, 200; for example i = 5 gives x 240, y 100 and width 40.
      g.setSize(n[i], 30 + 10 * (i % 2), 30);
      g.setLocationCoords(n[i], (i % 3) * 120, (i / 3) * 100);
    }
    // For each of the four pairs, the straight line between the two centres passes through n[4],
    // which spans x 120 to 160 and y 100 to 130.
    g.createEdge(n[0], n[8]);
    g.createEdge(n[2], n[6]);
    g.createEdge(n[3], n[5]);
    g.createEdge(n[1], n[7]);
    return g;
  }

  @Test
  void routesAvoidTheNodesAndKeepTheirAngles() {
    GraphMappings[] graphs = {blocked(), grid()};
    byte[] styles = {PolylineRouter.STYLE_ORTHOGONAL, PolylineRouter.STYLE_POLYLINE};
    for (int k = 0; k < graphs.length; k++) {
      for (int j = 0; j < styles.length; j++) {
        // A new graph is built for every style, so the polyline run never starts from the
        // orthogonal run's routes.
        GraphMappings g = k == 0 ? blocked() : grid();
        PolylineRouter router = new PolylineRouter();
        router.setStyle(styles[j]);
        router.doLayout(g);
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          PointPath path = g.getEdgePath(e);
          // More than two points means at least one bend.
          assertTrue(path.size() > 2, "the edge bends around the nodes in its way");
          for (SegmentIterator si = path.segments(); si.ok(); si.next()) {
            Segment s = si.segment();
            double dx = Math.abs(s.getEnd().getX() - s.getStart().getX());
            double dy = Math.abs(s.getEnd().getY() - s.getStart().getY());
            // An axis-parallel segment has dx or dy near zero; the polyline style also allows a
            // diagonal with dx equal to dy, that is 45 degrees, for example dx 20 and dy 20.
            boolean axis = dx < 1e-9 || dy < 1e-9;
            assertTrue(axis || styles[j] == PolylineRouter.STYLE_POLYLINE && Math.abs(dx - dy) < 1e-6,
                "segment " + s + " breaks the angle constraint");
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
              // The edge's own end nodes are skipped, since its first and last segments reach
              // them.
              if (nc.node() == e.source() || nc.node() == e.target()) continue;
              Rectangle2 r = g.getRectangle(nc.node());
              assertFalse(s.intersects(r), "segment " + s + " crosses node " + nc.node());
            }
          }
        }
      }
    }
  }

  @Test
  void parallelEdgesGetSeparateSegments() {
    byte[] styles = {PolylineRouter.STYLE_ORTHOGONAL, PolylineRouter.STYLE_POLYLINE};
    for (int j = 0; j < styles.length; j++) {
      GraphMappings g = blocked();
      Node[] n = new Node[3];
      int k = 0;
      // The cursor yields s, m and t in creation order, so n[1] is the middle node that blocks the
      // way.
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) n[k++] = nc.node();
      // Adds two more edges from s to t and one from t to s, giving four edges between the outer
      // nodes in both directions.
      g.createEdge(n[0], n[2]);
      g.createEdge(n[0], n[2]);
      g.createEdge(n[2], n[0]);
      PolylineRouter router = new PolylineRouter();
      router.setStyle(styles[j]);
      router.doLayout(g);
      // Holds each earlier segment paired with its edge, so each new segment is compared against
      // every segment already seen on other edges.
      java.util.List all = new java.util.ArrayList();
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        for (SegmentIterator si = g.getEdgePath(ec.edge()).segments(); si.ok(); si.next()) {
          Segment seg = si.segment();
          assertFalse(seg.intersects(g.getRectangle(n[1])), seg + " crosses the middle node");
          double dx = Math.abs(seg.getEnd().getX() - seg.getStart().getX()), dy = Math.abs(seg.getEnd().getY() - seg.getStart().getY());
          assertTrue(dx < 1e-9 || dy < 1e-9 || styles[j] == PolylineRouter.STYLE_POLYLINE && Math.abs(dx - dy) < 1e-6);
          for (java.util.Iterator it = all.iterator(); it.hasNext(); ) {
            Object[] other = (Object[]) it.next();
            if (other[0] != ec.edge()) assertFalse(overlaps(seg, (Segment) other[1]), seg + " overlaps " + other[1]);
          }
          all.add(new Object[] {ec.edge(), seg});
        }
      }
    }
  }

  /** True when both segments lie on one line and share more than a point. */
  static boolean overlaps(Segment a, Segment b) {
    // cross1 and cross2 are cross products of pq with pr and pu; both near zero means r and u lie
    // on the line through p and q.
    Point2 p = a.getStart(), q = a.getEnd(), r = b.getStart(), u = b.getEnd();
    double cross1 = (q.getX() - p.getX()) * (r.getY() - p.getY()) - (q.getY() - p.getY()) * (r.getX() - p.getX());
    double cross2 = (q.getX() - p.getX()) * (u.getY() - p.getY()) - (q.getY() - p.getY()) * (u.getX() - p.getX());
    if (Math.abs(cross1) > 1e-6 || Math.abs(cross2) > 1e-6) return false;
    double dx = q.getX() - p.getX(), dy = q.getY() - p.getY(), len = dx * dx + dy * dy;
    // t1 and t2 place r and u along pq as fractions, 0 at p and 1 at q; the overlap is the part of
    // [0, 1] inside [min t, max t]. Worked: p (0,0), q (10,0), r (5,0), u (20,0) give t 0.5 and 2,
    // so 1 - 0.5 = 0.5 and the result is true. If p equals q, len is 0, the t values are NaN and
    // the result is false.
    double t1 = ((r.getX() - p.getX()) * dx + (r.getY() - p.getY()) * dy) / len;
    double t2 = ((u.getX() - p.getX()) * dx + (u.getY() - p.getY()) * dy) / len;
    return Math.min(1, Math.max(t1, t2)) - Math.max(0, Math.min(t1, t2)) > 1e-6;
  }

  @Test
  void onlyTheSelectedEdgesAreRouted() {
    GraphMappings g = grid();
    // Only the first edge is marked; the map is registered under "selected", and setKey gives the
    // router that key to read its selection from.
    y.graph.EdgeSet selected = g.createEdgeMap();
    Edge first = g.firstEdge();
    selected.setBool(first, true);
    Object key = "selected";
    g.addDataProvider(key, selected);
    PolylineRouter router = new PolylineRouter();
    router.setKey(key);
    router.doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // The selected edge must gain bends; every other edge must keep no more than two points.
      assertEquals(ec.edge() == first, g.getEdgePath(ec.edge()).size() > 2);
    }
  }

  /** The edge crossing penalty takes the later edge around the earlier one, which it crossed. */
  @Test
  void theEdgeCrossingPenaltyRoutesAroundAnotherEdge() {
    // Runs twice, with penalty 0 and then 50.
    for (int penalty = 0; penalty <= 50; penalty += 50) {
      GraphMappings g = new GraphMappings();
      // Top-left corners of 30 by 30 nodes; edge a runs from (180, 120) to (240, 120) and b from
      // (240, 60) to (120, 240).
      int[][] at = {{180, 0}, {180, 120}, {120, 240}, {240, 120}, {240, 60}};
      Node[] n = new Node[at.length];
      for (int i = 0; i < at.length; i++) {
        n[i] = g.createNode();
        g.setSize(n[i], 30, 30);
        g.setLocationCoords(n[i], at[i][0], at[i][1]);
      }
      Edge a = g.createEdge(n[1], n[3]), b = g.createEdge(n[4], n[2]);
      PolylineRouter router = new PolylineRouter();
      router.getSpacing().getPenaltySettings().setEdgeCrossingPenalty(penalty);
      router.doLayout(g);
      int crossings = 0;
      for (SegmentIterator si = g.getEdgePath(a).segments(); si.ok(); si.next()) {
        for (SegmentIterator sj = g.getEdgePath(b).segments(); sj.ok(); sj.next()) {
          // Counts only proper crossings; segments that touch at an end or lie on one line give a
          // zero product and are not counted.
          if (crosses(si.segment(), sj.segment())) crossings++;
        }
      }
      assertEquals(penalty == 0 ? 1 : 0, crossings, "crossings with penalty " + penalty);
    }
  }

  /** An edge whose target allows only its east side enters the target from the east. */
  @Test
  void anEastOnlyPortConstraintIsMetFromTheEast() {
    byte[] styles = {PolylineRouter.STYLE_ORTHOGONAL, PolylineRouter.STYLE_POLYLINE};
    for (int j = 0; j < styles.length; j++) {
      GraphMappings g = new GraphMappings();
      // Rows are x, y, width, height; n[0] spans x 14 to 68, so its east side lies at x 68.
      int[][] box = {{14, 2, 54, 39}, {145, 22, 44, 50}, {250, 12, 38, 30}, {10, 126, 40, 35}, {142, 110, 57, 30}};
      Node[] n = new Node[box.length];
      for (int i = 0; i < box.length; i++) {
        n[i] = g.createNode();
        g.setSize(n[i], box[i][2], box[i][3]);
        g.setLocationCoords(n[i], box[i][0], box[i][1]);
      }
      Edge e = g.createEdge(n[1], n[0]);
      y.graph.EdgeSet constraints = g.createEdgeMap();
      // A target-side constraint list for e with a single EAST entry, read by the router under
      // TARGET_KEY.
      constraints.set(e, java.util.Collections.singletonList(app.layout.PortConstraint2.of(app.layout.ArrowEnd.EAST)));
      g.addDataProvider(app.layout.PortConstraint2.TARGET_KEY, constraints);
      PolylineRouter router = new PolylineRouter();
      router.setStyle(styles[j]);
      router.doLayout(g);
      PointPath path = g.getEdgePath(e);
      Point2[] points = path.toArray();
      Point2 last = points[points.length - 1], before = points[points.length - 2];
      // Equal y of the last two points makes the last segment horizontal, and a start at or right
      // of x 68 means it arrives from the east.
      assertEquals(last.getY(), before.getY(), 1e-9, "style " + styles[j]);
      assertTrue(before.getX() >= 14 + 54, "style " + styles[j] + ": " + path);
    }
  }

  /**
   * The source-target criterion blocks no step of an edge whose end boxes lie apart; where they
   * overlap it blocks a step through a cell that holds neither end, but not one that holds the target.
   */
  @Test
  void theSourceTargetCriterionBlocksOnlyStepsAwayFromBothEnds() {
    for (int x = 0; x <= 200; x += 200) {
      GraphMappings g = new GraphMappings();
      Node s = g.createNode(), t = g.createNode();
      g.setSize(s, 40, 40);
      g.setSize(t, 40, 40);
      g.setLocationCoords(t, 20 + x, 20);
      // Stub partition: any rectangle query yields one routing node for that rectangle, no node
      // has neighbours, and the bounds are 300 by 100.
      final RouteProvider cells = new RouteProvider() {
        public List getNodesOf(RoutingNode n) { return new ArrayList(); }
        public List getNodesIn(Rectangle2 r) { return Collections.singletonList(new RoutingNode(r, this)); }
        public Rectangle2 getBounds() { return new Rectangle2(0, 0, 300, 100); }
      };
      // The router subclass overrides getPartition, so the context sees the stub cells.
      LayoutContext context = new LayoutContext(g, new ContainmentMap(g), new PolylineRouter() {
        RouteProvider getPartition() { return cells; }
      });
      NodeInfo info = new NodeInfo(new PathSearch(), context);
      info.setEdge(g.createEdge(s, t));
      // Set up in this order: context, then the layout info for the edge from s to t, then
      // onLayoutBound with that same info.
      SourceTargetPenalty criterion = new SourceTargetPenalty();
      criterion.setContext(context);
      criterion.setLayout(info);
      criterion.onLayoutBound(info);
      // atTarget is a 10 by 10 cell at (30, 30), away one at (100, 0).
      PathStep atTarget = new PathStep(new RoutingNode(30, 30, 10, 10, cells)), away = new PathStep(new RoutingNode(100, 0, 10, 10, cells));
      for (PathStep step : new PathStep[] {atTarget, away}) {
        step.getNode().putAttribute(DataKeys.SOURCE_EDGES, new ArrayList());
        // Neither cell lists source edges; atTarget lists t among its target edges and away lists
        // none.
        step.getNode().putAttribute(DataKeys.TARGET_EDGES, step == away ? new ArrayList() : Collections.singletonList(t));
        criterion.routeAlong(step, info, (byte) 1);
      }
      assertFalse(atTarget.isFixed(), "step at the target, x " + x);
      assertTrue(criterion.isApplicable(atTarget), "step at the target, x " + x);
      // atTarget is expected never to be fixed and to stay applicable; away is expected to be
      // fixed, and no longer applicable, only in the run where x is 0.
      assertEquals(x == 0, away.isFixed(), "step away from both ends, x " + x);
      assertEquals(x != 0, criterion.isApplicable(away), "step away from both ends, x " + x);
    }
  }

  static boolean crosses(Segment s, Segment t) {
    // Both products must be negative, so each segment's ends lie strictly on opposite sides of the
    // other.
    return side(s, t.getStart()) * side(s, t.getEnd()) < 0 && side(t, s.getStart()) * side(t, s.getEnd()) < 0;
  }

  private static double side(Segment s, Point2 p) {
    // The z component of the cross product of s's direction with p minus s's start: positive on
    // one side, negative on the other, zero on the line.
    return (s.getEnd().getX() - s.getStart().getX()) * (p.getY() - s.getStart().getY())
        - (s.getEnd().getY() - s.getStart().getY()) * (p.getX() - s.getStart().getX());
  }
}
