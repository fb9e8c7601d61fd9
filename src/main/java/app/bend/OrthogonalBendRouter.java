package app.bend;

import java.util.List;

import y.graph.Config;

/**
 * Draws an edge with the bends of {@link AbstractBendRouter#route2} and turns every step that
 * changes both radius and angle into a step along the inner circle and a step straight outwards,
 * so that each segment runs either along a layer circle or along a ray from the centre.
 */
class OrthogonalBendRouter extends AbstractBendRouter {

  public List route(List waypoints, BendSite[] sites) {
    return toBends(route2(waypoints, sites));
  }

  protected void addStep(Config points, GeometryUtil.Vector2D from, GeometryUtil.Vector2D to) {
    if (Math.abs(from.radius - to.radius) > 1.0E-4 && Math.abs(turn(from.angle, to.angle)) > 1.0E-4
        && from.radius > 1.0E-4 && to.radius > 1.0E-4) {
      // the corner lies on the inner of the two circles, at the angle of the outer point
      if (from.radius < to.radius) {
        addPoint(points, from.radius, to.angle);
      } else {
        addPoint(points, to.radius, from.angle);
      }
    }
    addPoint(points, to.radius, to.angle);
  }
}
