package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.List;

import app.geometry.SegmentIterator;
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
    for (SegmentIterator it = context.getGraph().getEdgePath(edge).segments(); it.ok(); it.next()) {
      if (it.segment().length() > 0) segments.add(new PathSegmentGroup(edge, segments.size(), it.segment()));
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

  public PathSegmentGroup getSegment(final int index) {
    return (PathSegmentGroup) segments.get(index);
  }
}
