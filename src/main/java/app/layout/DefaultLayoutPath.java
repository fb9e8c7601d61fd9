package app.layout;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Point2;

/**
 * The layout of an edge: its bend points in absolute coordinates and its two port offsets,
 * relative to the centers of the end nodes. A port offset that was never set is
 * <code>null</code>, which stands for the node center.
 */
public class DefaultLayoutPath implements LayoutPath {

  private final List points = new ArrayList();
  private Point2 sourcePort = Point2.ZERO;
  private Point2 targetPort = Point2.ZERO;

  public int getPointCount() {
    return points.size();
  }

  public Point2 getPoint(int idx) {
    return (Point2) points.get(idx);
  }

  public void setPoint(int idx, double x, double y) {
    points.set(idx, new Point2(x, y));
  }

  /** Appends a bend point. */
  public void setPosition(double x, double y) {
    points.add(new Point2(x, y));
  }

  /** Removes all bend points; the port offsets stay. */
  public void reset() {
    points.clear();
  }

  public Point2 getFirstPoint() {
    return sourcePort;
  }

  public Point2 getLastPoint() {
    return targetPort;
  }

  /** Sets the source port offset. */
  public void addPoint(Point2 offset) {
    sourcePort = offset;
  }

  /** Sets the target port offset. */
  public void removePoint(Point2 offset) {
    targetPort = offset;
  }
}
