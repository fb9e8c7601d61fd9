package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Point2;
import app.geometry.SegmentIterator;
import y.graph.Config;
import y.graph.Edge;

/**
 * The route of one edge as a sequence of segments: built either from the route states of a found
 * {@link RoutePath}, one segment per cell passage, or from the current drawing of the edge.
 */
public class EdgeSegment {

  private final Edge edge;
  /** The found path this route was built from, or null for a route read from the drawing. */
  RoutePath path;
  private final List segments = new ArrayList();
  private final List routeStates = new ArrayList();
  /**
   * The pieces of the route, horizontal and vertical, as an aligner rebuilt it or as read from the
   * drawing with its cut corners set back; null for a route built from a found path.
   */
  app.geometry.Segment[] pieces;
  /** For a route read from the drawing: the size of each of its cut corners, in bend order. */
  List cutWidths;
  /** For each bend of the pieces: the box inside the corner that a cut must keep clear of, or null. */
  RoutingNode[] inBoxes;
  /** For each bend of the pieces: a box beyond the corner that limits a cut, or null. */
  RoutingNode[] outBoxes;

  public EdgeSegment(final RoutePath path, final LayoutContext context) {
    this.edge = path.getEdge();
    this.path = path;
    for (int i = 0; i < path.stepCount(); i++) {
      final EdgeRouteState state = path.getStep(i).getRouteState();
      if (state == null) continue;
      routeStates.add(state);
      for (java.util.Iterator it = state.getSegments().iterator(); it.hasNext(); ) {
        final PathItem item = (PathItem) it.next();
        final List items = new ArrayList(1);
        items.add(item);
        segments.add(new PathSegmentGroup(item.getEdge(), segments.size(), item.getSide(), item.getInterval(),
            item.getRange(), item.getBounds(), items));
      }
    }
  }

  public EdgeSegment(final Edge edge, final LayoutContext context) {
    this.edge = edge;
    final List points = new ArrayList();
    cutWidths = new ArrayList();
    for (SegmentIterator it = context.getGraph().getEdgePath(edge).segments(); it.ok(); it.next()) {
      final app.geometry.Segment s = it.segment();
      if (s.length() > 0) segments.add(new PathSegmentGroup(edge, segments.size(), s));
      if (points.isEmpty()) points.add(s.getStart());
      final double dx = s.getEnd().getX() - s.getStart().getX(), dy = s.getEnd().getY() - s.getStart().getY();
      final Point2 before = (Point2) points.get(points.size() - 1);
      if (Math.abs(dx) > 1e-6 && Math.abs(dy) > 1e-6 && points.size() > 1) {
        // a cut corner: back to the corner where the lines of the pieces before and after meet
        final Point2 prior = (Point2) points.get(points.size() - 2);
        points.set(points.size() - 1, prior.getX() == before.getX()
            ? new Point2(before.getX(), s.getEnd().getY()) : new Point2(s.getEnd().getX(), before.getY()));
        cutWidths.add(new Double(Math.abs(dx)));
      }
      points.add(s.getEnd());
    }
    final List result = new ArrayList();
    for (int i = 0; i + 1 < points.size(); i++) {
      result.add(new app.geometry.Segment((Point2) points.get(i), (Point2) points.get(i + 1)));
    }
    pieces = (app.geometry.Segment[]) result.toArray(new app.geometry.Segment[result.size()]);
  }

  /**
   * The route made of the given pieces, as an aligner rebuilds it; distances holds for each piece
   * how far it lies from the route it replaces.
   */
  public EdgeSegment(final Edge edge, final app.geometry.Segment[] pieces, final List distances, final LayoutContext context) {
    this.edge = edge;
    this.pieces = pieces;
    for (int i = 0; i < pieces.length; i++) {
      if (pieces[i].length() > 0) segments.add(new PathSegmentGroup(edge, segments.size(), pieces[i]));
    }
  }

  public Edge getEdge() {
    return edge;
  }

  /** The route states of the cell passages, in path order. */
  public List getRouteStates() {
    return routeStates;
  }

  public int getSegmentCount() {
    return segments.size();
  }

  /** The segment at the index, or null where the route has none. */
  public PathSegmentGroup getSegment(final int index) {
    return index >= 0 && index < segments.size() ? (PathSegmentGroup) segments.get(index) : null;
  }

  /** The group of route parts that the segment at the index belongs to, or null. */
  PathGroup getChain(final int index) {
    final PathSegmentGroup segment = getSegment(index);
    return segment == null ? null : segment.getWindow();
  }

  /** Puts the two segments in at their indices, in place of those there or after the last one. */
  public void replace(final PathSegmentGroup head, final PathSegmentGroup tail) {
    put(head);
    put(tail);
  }

  private void put(final PathSegmentGroup segment) {
    if (segment.getIndex() < segments.size()) {
      segments.set(segment.getIndex(), segment);
    } else {
      segments.add(segment);
    }
  }

  /**
   * The points of the route: each segment at its position across, from the start of the first to
   * the end of the last along their directions, with a bend where two segments meet.
   */
  public Config getTrack() {
    final Config points = new Config();
    for (int i = 0; i < segments.size(); i++) {
      final PathSegmentGroup segment = getSegment(i);
      final Interval along = segment.getInterval();
      final double across = segment.getPosition();
      if (i == 0) {
        points.add(point(segment, segment.isForward() ? along.getLow() : along.getHigh(), across));
      }
      final PathSegmentGroup next = getSegment(i + 1);
      if (next == null) {
        points.add(point(segment, segment.isForward() ? along.getHigh() : along.getLow(), across));
      } else if (next.isHorizontal() != segment.isHorizontal()) {
        points.add(point(segment, next.getPosition(), across));
      }
    }
    return points;
  }

  private static Point2 point(final PathSegmentGroup segment, final double along, final double across) {
    return segment.isHorizontal() ? new Point2(along, across) : new Point2(across, along);
  }

  /** The segment before the given one on this route, or null at the start. */
  public PathSegmentGroup getPrevious(final PathSegmentGroup segment) {
    final int index = segments.indexOf(segment);
    return index > 0 ? getSegment(index - 1) : null;
  }

  /** The segment after the given one on this route, or null at the end. */
  public PathSegmentGroup getNext(final PathSegmentGroup segment) {
    final int index = segments.indexOf(segment);
    return index >= 0 && index + 1 < segments.size() ? getSegment(index + 1) : null;
  }
}
