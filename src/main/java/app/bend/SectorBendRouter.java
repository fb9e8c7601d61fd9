package app.bend;

import java.util.List;

import y.graph.Config;

/**
 * Draws an edge with the bends of {@link AbstractBendRouter#route2} as curves that keep to the
 * sectors: along each step radius and angle change together, so the edge spirals from one circle
 * to the next. A step on one circle swings outwards by the bulge times the bend distance at its
 * middle.
 */
class SectorBendRouter extends AbstractBendRouter {
  private final double bulge;

  SectorBendRouter() {
    this(0.0D);
  }

  SectorBendRouter(double bulge) {
    this.bulge = bulge;
  }

  public List route(List waypoints, BendSite[] sites) {
    return toBends(route2(waypoints, sites));
  }

  protected void addStep(Config points, GeometryUtil.Vector2D from, GeometryUtil.Vector2D to) {
    double turn = turn(from.angle, to.angle);
    int n = from.radius < 1.0E-4 || to.radius < 1.0E-4 ? 1 : (int) Math.ceil(Math.abs(turn) / ArcBendRouter.ARC_STEP);
    boolean sameCircle = Math.abs(from.radius - to.radius) < 1.0E-4;
    for (int i = 1; i < n; i++) {
      double t = (double) i / n;
      double r = from.radius + (to.radius - from.radius) * t;
      if (sameCircle) {
        r += bulge * getBendDistance() * Math.sin(Math.PI * t);
      }
      addPoint(points, r, from.angle + turn * t);
    }
    addPoint(points, to.radius, to.angle);
  }
}
