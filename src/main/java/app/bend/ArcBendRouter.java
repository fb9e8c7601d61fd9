package app.bend;

import java.util.List;

import y.graph.Config;

/**
 * Draws an edge with the bends of {@link AbstractBendRouter#route2}; every step that turns runs
 * along the outer of its two circles as an arc, joined to the inner point by a step along a ray
 * from the centre.
 */
class ArcBendRouter extends AbstractBendRouter {
  /** The largest angle covered by one segment of an arc, 10 degrees. */
  static final double ARC_STEP = Math.PI / 18;

  public List route(List waypoints, BendSite[] sites) {
    return toBends(route2(waypoints, sites));
  }

  protected void addStep(Config points, GeometryUtil.Vector2D from, GeometryUtil.Vector2D to) {
    double turn = turn(from.angle, to.angle);
    if (Math.abs(turn) > 1.0E-4 && Math.min(from.radius, to.radius) > 1.0E-4) {
      double r = Math.max(from.radius, to.radius);
      addPoint(points, r, from.angle);
      int n = (int) Math.ceil(Math.abs(turn) / ARC_STEP);
      for (int i = 1; i <= n; i++) {
        addPoint(points, r, from.angle + turn * i / n);
      }
    }
    addPoint(points, to.radius, to.angle);
  }
}
