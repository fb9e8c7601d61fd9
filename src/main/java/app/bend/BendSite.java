/*
 * Holds one site's index, its position and its offset, which the router reads when placing bends,
 * plus the waypoints attached to the site, kept in insertion order and walkable as a ring.
 */
package app.bend;

import y.graph.Config;
import y.graph.ListCell;

class BendSite {
  private int index;
  private double position;
  private double offset;
  private Config points;

  BendSite(int index) {
    this.index = index;
    this.points = new Config();
  }

  int getIndex() {
    return index;
  }

  double getPosition() {
    return position;
  }

  void setPosition(double position) {
    this.position = position;
  }

  double getOffset() {
    return offset;
  }

  void setOffset(double offset) {
    this.offset = offset;
  }

  ListCell firstPoint() {
    return this.points.firstCell();
  }

  ListCell lastPoint() {
    return this.points.lastCell();
  }

  /**
   * Wraps around, so the last cell's successor is the first cell, just as the first cell's
   * predecessor below is the last.
   */
  ListCell nextCircular(ListCell c) {
    return (c.next() != null) ? c.next() : points.firstCell();
  }

  ListCell previousCircular(ListCell c) {
    return (c.previous() != null) ? c.previous() : points.lastCell();
  }

  void addPoint(Waypoint waypoint) {
    this.points.add(waypoint);
  }
}
