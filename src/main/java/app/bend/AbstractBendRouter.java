package app.bend;

import java.util.Iterator;
import java.util.List;

import app.geometry.Point2;
import y.graph.Config;
import y.graph.ListCell;

/**
 * Shared settings and route-building for bend routers. route2 gives each point as a Vector2D of
 * (site coordinate, position) in drawing order.
 */
abstract class AbstractBendRouter implements BendRouter {
  /**
   * If set, no bends are added next to the site with index 0
   */
  protected boolean bendAtEnds = true;
  /**
   * Flag whether any bendpoints should be added at all
   */
  private boolean enabled;
  /**
   * Default distance of the bendpoints from the site they bend around
   */
  private double bendDistance = 25.0;
  /**
   * Default minimal bend angle, if the angle between three points is smaller
   * then the bend will be omitted
   */
  private double minimalBendAngle = 5.0;

  /**
   * Returns true if any bendpoints should be added at all
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets whether any bendpoints should be added at all
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns the current distance of the bendpoints from the site they bend around
   */
  public double getBendDistance() {
    return bendDistance;
  }

  /**
   * Sets the distance of the bendpoints from the site they bend around
   */
  public void setBendDistance(double bendDistance) {
    this.bendDistance = bendDistance;
  }

  /**
   * Returns the currently set minimal bend angle
   */
  public double getMinimalBendAngle() {
    return minimalBendAngle;
  }

  /**
   * Sets the minimal bend angle. It must be between 0 and 90
   */
  public void setMinimalBendAngle(double minimalBendAngle) {
    // Both bounds are inclusive, so 0 and 90 are accepted.
    if (minimalBendAngle < 0) {
      throw new IllegalArgumentException("Minimal Bend Angle must be positive");
    } else if (minimalBendAngle > 90) {
      throw new IllegalArgumentException("Minimal Bend Angle must not be bigger the 90");
    }
    this.minimalBendAngle = minimalBendAngle;
  }

  /**
   * Routes the waypoints around the sites in the given site array.
   * @param waypoints The waypoints of this edge
   * @param sites The sites (ordered by index) around which to route
   * @return a list of points (the waypoints and all bendpoints)
   */
  protected Config route2(List waypoints, BendSite[] sites) {
    // The bendpoints (plus the waypoints) in their order
    Config bends = new Config();
    // The previous waypoint
    Waypoint prev = null;

    // The previous waypoint is always connected to the current waypoint
    for (Iterator i = waypoints.iterator(); i.hasNext(); ) {
      Waypoint waypoint = (Waypoint) i.next();
      // waypoint.index must be a valid index into sites, or this throws
      // ArrayIndexOutOfBoundsException.
      BendSite currentSite = sites[waypoint.index];
      double currentSiteOffset = currentSite.getPosition();
      double currentPos = waypoint.getPosition();

      boolean bendsEnabled = isEnabled();
      // With bends disabled the offset counts as 0, so a same-site bend is measured from the site
      // position itself.
      double fromSiteOffset = bendsEnabled ? currentSite.getOffset() : 0;

      // If previous exists
      if (prev != null) {
        //we need to add bendPoints
        if (isEnabled()) {
          // The first waypoint has no prev, so it never gets a leaving point. When bendAtEnds is
          // set, nothing is added next to site 0.
          if (!bendAtEnds || prev.index > 0) {
            // Positions within 0.0001 count as equal and give a straight line, so no break point
            // is added.
            if (Math.abs(currentPos-prev.getPosition()) > 0.0001) {
              // The site position of the previous waypoint
              double prevSiteOffset = sites[prev.index].getPosition();
              // ... and its offset
              double prevSiteDistance = sites[prev.index].getOffset();
              // the site coordinate where the previous line breaks
              double fromCoordinate = (prev.index > waypoint.index) ?
                      // If the previous waypoint has a larger index, subtract the offset
                      prevSiteOffset - prevSiteDistance :
                      // otherwise, add it
                      prevSiteOffset + prevSiteDistance;
              bends.add(new GeometryUtil.Vector2D(fromCoordinate, prev.getPosition()));
            }
          }
        }
        // If both of the waypoints are connected to the same site, add a bend between them
        if (prev.index == waypoint.index) {
          // The site coordinate of the bend
          double fromCoordinate;

          // The else branch reads sites[waypoint.index - 1], so a same-site pair on the last site
          // needs at least two sites.
          if (waypoint.index + 1 < sites.length) {
            // If there is a next site, place the bend midway between this site and the next one
            double siteDistance = isEnabled() ? sites[waypoint.index + 1].getOffset() : 0;
            // Example: this site at 100 with offset 10, next site at 200 with offset 20 gives (110
            // + 180) / 2 = 145.
            fromCoordinate = (currentSiteOffset + fromSiteOffset + sites[waypoint.index + 1].getPosition() - siteDistance) / 2;
          } else {
            // otherwise use the previous site
            double siteDistance;

            siteDistance = isEnabled() ? sites[waypoint.index - 1].getOffset() : 0;
            // Example: this site at 100 with offset 10, previous site at 0 with offset 20 gives
            // 110 + (90 - 20) / 2 = 145.
            fromCoordinate = currentSiteOffset + fromSiteOffset + (currentSiteOffset - fromSiteOffset - (sites[waypoint.index - 1].getPosition() + siteDistance)) / 2;
          }
          // Get the center position between the previous and the current waypoint
          double prevPos = prev.getPosition();
          double bendAngle = GeometryUtil.Vector2D.normalizeAngle(
                  prevPos + (GeometryUtil.Vector2D.angleDifference(prevPos,
                          currentPos, GeometryUtil.Vector2D.isWithinHalfTurn(prevPos,
                                  currentPos)) / 2));

          // To go around the current site, use this bend
          bends.add(new GeometryUtil.Vector2D(fromCoordinate, bendAngle));
        }
        // Entry point at the current site, added after any same-site bend. The order is: leave
        // prev, go around, enter, waypoint.
        if (isEnabled()) {
          if (Math.abs(currentPos-prev.getPosition()) > 0.0001) {

            if (prev.index == waypoint.index) {
              // Both waypoints are attached to the same site, so go straight to the current waypoint
              bends.add(new GeometryUtil.Vector2D(currentSiteOffset + fromSiteOffset, currentPos));
            } else if (!bendAtEnds || (prev.index > 0 && waypoint.index > 0)) {
              // Place the bend on the side of the current site that faces the previous site
              double currentCoordinate = (prev.index < waypoint.index)
                      // If the previous waypoint has a smaller index, subtract the offset
                      ? currentSiteOffset - fromSiteOffset : currentSiteOffset + fromSiteOffset;

              bends.add(new GeometryUtil.Vector2D(currentCoordinate, currentPos));
            }
          }
        }

      }

      // Add the waypoint itself
      bends.add(new GeometryUtil.Vector2D(currentSiteOffset, currentPos));
      prev = waypoint;
    }

    // At last, remove consecutive points with the same position
    if (bends.size()>2) {

      // Runs only with more than two points. Only the middle cell is ever removed, so the first
      // and last points always stay.
      ListCell cellA = bends.firstCell();
      double prevAngle = ((GeometryUtil.Vector2D) cellA.getElement()).angle;
      double prevPrevAngle = ((GeometryUtil.Vector2D) cellA.getElement()).radius;

      ListCell cellB = cellA.next();
      double currentAngle = ((GeometryUtil.Vector2D) cellB.getElement()).angle;
      // Exact comparison with 0: the first point's radius, not its angle, selects this case; a
      // point at the centre has no direction of its own.
      if (prevPrevAngle==0) {
        //special case: if the first point lies at the centre, compare with the angle of the second point
        prevAngle = currentAngle;
      }

      ListCell cellC = cellB.next();
      while (cellC != null) {
        double nextAngle = ((GeometryUtil.Vector2D) cellC.getElement()).angle;
        // A point is dropped only when all three positions match within 0.0001. After a removal
        // prevAngle is kept, so the next test still refers to the last point kept.
        if ((Math.abs(prevAngle-currentAngle)<0.0001) && (Math.abs(currentAngle-nextAngle)<0.0001)) {
          //remove the middle point
          bends.remove(cellB);
        } else {
          prevAngle = currentAngle;
        }

        //make the next cell the B cell and get a new next cell
        cellB = cellC;
        currentAngle = nextAngle;
        cellC = cellC.next();
      }
    }

    return bends;
  }

  /**
   * Removes co-linear points (which are ugly compared to two points). The points in the list
   * should be alread ordered, i.e., drawing lines from one point in the list to the next one in
   * the list should not cross any nodes. We check if the direction of the lines between
   * consecutive points stays the same. If it changes too much (more then the minimal bend angle),
   * we keep the point.
   * @param bendPoints The bend points of the line
   */
  protected void removeCollinearPoints(Config bendPoints) {
    // Degrees to radians. The default of 5 degrees is about 0.0873 rad.
    double angleTolerance = Math.PI * getMinimalBendAngle() / 180;

    if (bendPoints.size()>2) {

      ListCell cellA = bendPoints.firstCell();
      Point2 prev = (Point2) cellA.getElement();
      ListCell cellB = cellA.next();
      Point2 current = (Point2) cellB.getElement();
      // Both directions use the same orientation (earlier point minus later point), so their
      // angles can be compared directly.
      double nextDelta = GeometryUtil.Vector2D.fromCartesian(prev.getX() - current.getX(),
              prev.getY() - current.getY()).angle;
      ListCell cellC = cellB.next();

      while (cellC != null) {
        Point2 next = (Point2) cellC.getElement();
        double currentDelta = GeometryUtil.Vector2D.fromCartesian(current.getX() - next.getX(),
                current.getY() - next.getY()).angle;
        double deltaDelta = Math.abs(nextDelta-currentDelta);
        if (deltaDelta < angleTolerance) {
          //remove the middle point
          bendPoints.remove(cellB);
        } else {
          prev = current;
        }

        //make the next cell the B cell and get a new next cell
        cellB = cellC;
        current = next;
        // After a removal prev is still the last kept point, so the next direction runs from that
        // point to next, not from the removed one.
        nextDelta = GeometryUtil.Vector2D.fromCartesian(prev.getX() - next.getX(),
                prev.getY() - next.getY()).angle;
        cellC = cellC.next();
      }
    }

  }
  /**
   * Turns the polar points of a route into drawing points, each step drawn by
   * {@link #addStep(Config, GeometryUtil.Vector2D, GeometryUtil.Vector2D)}, drops the collinear
   * ones and returns the bends: all points but the first and the last, which are the centres of
   * the end nodes.
   */
  protected List toBends(Config polar) {
    Config points = new Config();
    GeometryUtil.Vector2D prev = null;
    for (Iterator i = polar.iterator(); i.hasNext(); ) {
      GeometryUtil.Vector2D p = (GeometryUtil.Vector2D) i.next();
      if (prev == null) {
        addPoint(points, p.radius, p.angle);
      } else {
        addStep(points, prev, p);
      }
      prev = p;
    }
    removeCollinearPoints(points);
    if (points.size() > 0) {
      points.popFirst();
    }
    if (points.size() > 0) {
      points.popLast();
    }
    return points;
  }

  /** Draws the step from one polar point to the next: a straight line by default. */
  protected void addStep(Config points, GeometryUtil.Vector2D from, GeometryUtil.Vector2D to) {
    addPoint(points, to.radius, to.angle);
  }

  /** Adds the point at the given radius and angle, unless it repeats the last one. */
  protected static void addPoint(Config points, double radius, double angle) {
    Point2 p = GeometryUtil.Vector2D.toPoint(radius, angle);
    if (points.isEmpty() || Point2.distance(p.getX(), p.getY(), ((Point2) points.getLast()).getX(),
        ((Point2) points.getLast()).getY()) > 1.0E-6) {
      points.add(p);
    }
  }

  /** The signed turn from one angle to another the shorter way round. */
  protected static double turn(double from, double to) {
    double d = GeometryUtil.Vector2D.angleDifference(from, to, true);
    return d > Math.PI ? d - 2 * Math.PI : d;
  }
}
