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
   * Returns the number of points in the path.
   * 
   * @return the number of points in the path.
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
   * Sets the location of this path.
   * @param x new location in x
   * @param y new location in y
   */
  void setPosition(double x, double y);
  
  /**
   * Resets the path.
   */
  void reset();
  
  /**
   * Returns the first point in the path.
   * 
   * @return the first point in the path.
   */
  Point2 getFirstPoint();

  /**
   * Returns the last point in the path.
   * 
   * @return the last point in the path.
   */
  Point2 getLastPoint();

  /**
   * Appends a point to the path.
   * 
   * @param node The point to be added to the path.
   */
  void addPoint(Point2 node);

  /**
   * Removes a point from the path.
   * 
   * @param node The point to be removed from the path.
   */
  void removePoint(Point2 node);


}
