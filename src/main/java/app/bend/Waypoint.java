package app.bend;

/**
 * A point of an edge route in the radial drawing: the index of the site (layer circle) it lies on
 * and its position (angle) on that site.
 */
class Waypoint {
  /** Index of the site this waypoint is attached to. */
  int index;
  /** Position on the site, as an angle. */
  double position;

  double getPosition() {
    return position;
  }
}
