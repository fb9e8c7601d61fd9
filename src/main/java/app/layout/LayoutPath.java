package app.layout;

import app.geometry.Point2;

/**
 * Describes a geometric path consisting of point locations.
 * 
 * The LayoutPath interface serves as minimum requirement for a path used within
 * a class implementing LayoutGraph.
 * 
 */
public interface LayoutPath
{

  /**
   * Returns the number of bend points in the path.
   * 
   * @return the number of bend points in the path.
   */
  int getPointCount();

  /**
   * Returns the i-th point in the path.
   * 
   * @param idx the index of the desired point in the path.
   * @return The i-th point in the path.
   */
  Point2 getPoint(int idx);
 
  /**
   * Sets the coordinates of the point at the given index in the path.
   * @param x new x coordinate
   * @param y new y coordinate
   */
  void setPoint(int idx, double x, double y);
 
  /**
   * Appends a bend point at the given location.
   * @param x new location in x
   * @param y new location in y
   */
  void setPosition(double x, double y);
  
  /**
   * Removes all bend points; the port offsets stay.
   */
  void reset();
  
  /**
   * Returns the source port offset, relative to the source node center.
   * 
   * @return the offset, or null for the node center.
   */
  Point2 getFirstPoint();

  /**
   * Returns the target port offset, relative to the target node center.
   * 
   * @return the offset, or null for the node center.
   */
  Point2 getLastPoint();

  /**
   * Sets the source port offset.
   * 
   * @param node The offset from the source node center.
   */
  void addPoint(Point2 node);

  /**
   * Sets the target port offset.
   * 
   * @param node The offset from the target node center.
   */
  void removePoint(Point2 node);

  /** Same as {@link #getPointCount()}. */
  default int pointCount() {
    return getPointCount();
  }

  /** Same as {@link #addPoint(Point2)}: sets the source port offset. */
  default void setSourcePoint(Point2 offset) {
    addPoint(offset);
  }

  /** Same as {@link #getFirstPoint()}: the source port offset. */
  default Point2 getSourcePoint() {
    return getFirstPoint();
  }

  /** Same as {@link #getLastPoint()}: the target port offset. */
  default Point2 getTargetPoint() {
    return getLastPoint();
  }

  /** Same as {@link #addPoint(Point2)}: sets the source port offset. */
  default void setFirstPoint(Point2 offset) {
    addPoint(offset);
  }

  /** Same as {@link #removePoint(Point2)}: sets the target port offset. */
  default void setTargetPoint(Point2 offset) {
    removePoint(offset);
  }

  /** Same as {@link #removePoint(Point2)}. */
  default void setLastPoint(Point2 offset) {
    removePoint(offset);
  }

  /** Same as {@link #reset()}: removes all bend points. */
  default void clearPoints() {
    reset();
  }

  /** Same as {@link #setPosition(double, double)}: appends a bend point. */
  default void addBend(double x, double y) {
    setPosition(x, y);
  }


}
