package app.bend;

import y.graph.Edge;

/**
 * The waypoint where an edge that spans several layers crosses a layer circle between its end
 * nodes.
 */
class EdgeWaypoint extends Waypoint {
  private final Edge edge;
  /** The angle the waypoint would take on a straight run between its chain neighbours. */
  private double start;

  EdgeWaypoint(Edge edge) {
    this.edge = edge;
  }

  Edge getEdge() {
    return edge;
  }

  double start() {
    return start;
  }

  /**
   * Computes the preferred angle: the inner neighbour's angle turned towards the next waypoint
   * with a sector on the outer side, in proportion to the radii crossed.
   */
  void placeOn(BendSite[] layers) {
    Waypoint inner = parent;
    Waypoint outer = link;
    while (outer instanceof EdgeWaypoint && outer.span <= 0.0D && outer.link != null) {
      outer = outer.link;
    }
    if (inner == null || outer == null) {
      start = inner != null ? inner.centerAngle() : outer != null ? outer.centerAngle() : position;
      return;
    }
    double r0 = layers[inner.index].getPosition();
    double r1 = layers[outer.index].getPosition();
    double r = layers[index].getPosition();
    double t = r1 > r0 ? (r - r0) / (r1 - r0) : 0.5D;
    double from = inner.centerAngle();
    double turn = GeometryUtil.Vector2D.angleDifference(from, outer.centerAngle(), true);
    if (turn > Math.PI) {
      turn -= 2.0D * Math.PI;
    }
    start = GeometryUtil.Vector2D.normalizeAngle(GeometryUtil.Vector2D.normalizeAngle(from) + t * turn);
  }
}
