package app.bend;

import java.util.Comparator;

import y.graph.Config;

/**
 * A point of an edge route in the radial drawing: the index of the site (layer circle) it lies on
 * and its position (angle) on that site. Waypoints also form the sector tree of the radial
 * layouter: each one owns the sector given by position and span, which it shares among its
 * children on the next layer.
 */
class Waypoint {
  /** Index of the site this waypoint is attached to. */
  int index;
  /** Position on the site, as an angle: the start of the waypoint's sector. */
  double position;
  /** The angle of the waypoint's sector. */
  double span;
  /** The smallest and the largest span the waypoint may get. */
  double minSpan;
  double maxSpan;
  /** The arc length the children need, summed over the children. */
  double totalWeight;
  /** The extent of the waypoint along its circle. */
  double size;
  /** Rank of the waypoint within its site. */
  int order;
  /** The waypoint on the inner layer that owns this one's sector. */
  Waypoint parent;
  /** The waypoints that share this one's sector. */
  Config children = new Config();
  /** The next waypoint outwards along an edge chain. */
  Waypoint link;

  /** The angle the waypoint is drawn at: the middle of its sector. */
  double getPosition() {
    return centerAngle();
  }

  double centerAngle() {
    return position + span / 2.0D;
  }

  /** A waypoint with children owns a sector to share. */
  boolean isFixed() {
    return !children.isEmpty();
  }

  void addChild(Waypoint child) {
    children.add(child);
  }

  /** Records the given waypoint as the next one outwards along an edge chain. */
  void updateChild(Waypoint next) {
    link = next;
  }

  /** Sorts the children by their rank. */
  void refresh() {
    children.sort(new Comparator() {
      public int compare(Object a, Object b) {
        return ((Waypoint) a).order - ((Waypoint) b).order;
      }
    });
  }

  /** Clears the spans and weights before a pass of the sector computation. */
  void resetSpan() {
    span = 0.0D;
    minSpan = 0.0D;
    maxSpan = 0.0D;
    totalWeight = 0.0D;
  }
}
