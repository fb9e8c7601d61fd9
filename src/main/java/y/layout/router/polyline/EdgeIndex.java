package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.LayoutGraph;
import app.layout.PortConstraint2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Node;

/**
 * The port candidates of an edge at its source and at its target, as registered under
 * {@link PortConstraint2#SOURCE_KEY} and {@link PortConstraint2#TARGET_KEY}, with their places.
 */
class EdgeIndex {

  private final Edge edge;
  private final List sourceConstraints;
  private final List targetConstraints;

  EdgeIndex(final Edge edge) {
    this.edge = edge;
    final LayoutGraph graph = (LayoutGraph) edge.getGraph();
    sourceConstraints = read(graph.getDataMap(PortConstraint2.SOURCE_KEY), edge);
    targetConstraints = read(graph.getDataMap(PortConstraint2.TARGET_KEY), edge);
  }

  private static List read(final DataMap map, final Edge edge) {
    final Object value = map == null ? null : map.get(edge);
    return value instanceof List ? Collections.unmodifiableList(new ArrayList((List) value)) : Collections.EMPTY_LIST;
  }

  /** The port candidates at the source end (true) or the target end (false). */
  List getPortConstraints(final boolean source) {
    return source ? sourceConstraints : targetConstraints;
  }

  /** The absolute place of a candidate with a fixed point at the given end. */
  Point2 getPoint(final PortConstraint2 constraint, final boolean source) {
    final Node node = source ? edge.source() : edge.target();
    final LayoutGraph graph = (LayoutGraph) edge.getGraph();
    return new Point2(graph.getCenterX(node) + constraint.getOffsetX(), graph.getCenterY(node) + constraint.getOffsetY());
  }

  /** The box a candidate may use: its fixed point, or else the box of the end node. */
  Rectangle2 getBounds(final PortConstraint2 constraint, final boolean source) {
    if (constraint.hasFixedPoint()) {
      final Point2 p = getPoint(constraint, source);
      return new Rectangle2(p.getX(), p.getY(), 0, 0);
    }
    return ((LayoutGraph) edge.getGraph()).getRectangle(source ? edge.source() : edge.target());
  }

  /**
   * The key of a step of this edge from one cell across a border into the next, for the port
   * candidates at the source end (true) or the target end (false): the box of the cell entered.
   */
  Object createKey(final RoutingNode from, final RoutingNode to, final CellBorder border, final boolean source) {
    return new Object[] {to.getBounds(), Boolean.valueOf(source)};
  }

  /** The port candidates at the key's end whose place touches the key's cell. */
  List getMatches(final Object key) {
    final Rectangle2 cell = (Rectangle2) ((Object[]) key)[0];
    final boolean source = ((Boolean) ((Object[]) key)[1]).booleanValue();
    final List result = new ArrayList();
    for (int i = 0; i < getPortConstraints(source).size(); i++) {
      final PortConstraint2 constraint = (PortConstraint2) getPortConstraints(source).get(i);
      final Rectangle2 r = getBounds(constraint, source);
      if (r.getX() <= cell.getX() + cell.getWidth() && cell.getX() <= r.getX() + r.getWidth()
          && r.getY() <= cell.getY() + cell.getHeight() && cell.getY() <= r.getY() + r.getHeight()) {
        result.add(constraint);
      }
    }
    return result;
  }
}
