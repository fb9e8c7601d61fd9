package app.bend;

import java.util.List;

import y.graph.Config;

/**
 * Draws an edge with the bends of {@link AbstractBendRouter#route2}; a step between two points on
 * one circle follows that circle as an arc, a step between circles is a straight line.
 */
class ArcBendRouter extends AbstractBendRouter {
  /** The largest angle covered by one segment of an arc, 10 degrees. */
  static final double ARC_STEP = Math.PI / 18;

  public List route(List waypoints, BendSite[] sites) {
    return toBends(route2(waypoints, sites));
  }

  protected void addStep(Config points, GeometryUtil.Vector2D from, GeometryUtil.Vector2D to) {
    if (Math.abs(from.radius - to.radius) < 1.0E-4) {
      double turn = turn(from.angle, to.angle);
      int n = (int) Math.ceil(Math.abs(turn) / ARC_STEP);
      for (int i = 1; i < n; i++) {
        addPoint(points, from.radius, from.angle + turn * i / n);
      }
    }
    addPoint(points, to.radius, to.angle);
  }
}
