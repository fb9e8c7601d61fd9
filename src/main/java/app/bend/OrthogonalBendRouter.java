package app.bend;

import java.util.List;

import y.graph.Config;

/**
 * Draws an edge with the bends of {@link AbstractBendRouter#route2} and turns every step that
 * changes both radius and angle into a step along a ray from the centre and a straight step to the
 * other angle on the outer circle.
 */
class OrthogonalBendRouter extends AbstractBendRouter {

  public List route(List waypoints, BendSite[] sites) {
    return toBends(route2(waypoints, sites));
  }

  protected void addStep(Config points, GeometryUtil.Vector2D from, GeometryUtil.Vector2D to) {
    if (Math.abs(from.radius - to.radius) > 1.0E-4 && Math.abs(turn(from.angle, to.angle)) > 1.0E-4
        && from.radius > 1.0E-4 && to.radius > 1.0E-4) {
      // the corner lies on the outer of the two circles, at the angle of the inner point
      if (from.radius < to.radius) {
        addPoint(points, to.radius, from.angle);
      } else {
        addPoint(points, from.radius, to.angle);
      }
    }
    addPoint(points, to.radius, to.angle);
  }
}
