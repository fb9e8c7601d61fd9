package layout.circular;

import app.geometry.Rectangle2;

/**
 * Collection of rectangle query operations.
 */
class BoundingBoxes {
  /**
   * Returns the union bounding box of two bounding rectangles.
   * 
   * @param box1 bounding box
   * @param box2 other bounding box
   * @return bounding box
   */
  static Rectangle2 union(final Rectangle2 box1,
      final Rectangle2 box2) {
    // Check for null perturbance.
    if ((box1 != null) && (box2 != null)) {
      // Unify the rectangles.
      double x1 = Math.min(box1.getX(), box2.getX());
      // For example, (0,0,2,2) and (3,1,1,1) give x 0 to 4 and y 0 to 2, which is (0,0,4,2).
      double x2 = Math.max(box1.getX() + box1.getWidth(),
          box2.getX() + box2.getWidth());
      double y1 = Math.min(box1.getY(), box2.getY());
      double y2 = Math.max(box1.getY() + box1.getHeight(),
          box2.getY() + box2.getHeight());

      // Perform assignment of the rectangle.
      return new Rectangle2(x1, y1, x2 - x1, y2 - y1);
    }
    // One of them is null.
    else {
      // If either box is null the other is returned. If both are null, the result is null.
      return (box1 == null) ? box2 : box1;
    }
  }

  /**
   * Returns result of the distance computation between the two rectangles.
   * 
   * @param rect1 first rectangle
   * @param rect2 second rectangle
   * @return distance between them
   */
  static double distance(final Rectangle2 rect1,
      final Rectangle2 rect2) {
    // Overlapping or touching rectangles have distance 0.
    if (Rectangle2.intersects(rect1, rect2)) {
      return 0.0;
    }

    // check vertical gap
    double yGap = axisGap(rect1, rect2, false);

    // check horizontal gap
    double xGap = axisGap(rect1, rect2, true);

    // do cartesian distance computation
    return Math.sqrt(yGap * yGap + xGap * xGap);
  }

  /**
   * Returns the axis gap between two bounding boxes. Does the job for horizontal
   * or vertical axis, depending on the flag.
   * 
   * @param box1 first bounding box
   * @param box2 second bounding box
   * @param horizontal if true then the x axis is checked, else the y axis
   * @return gap
   * @see #intervalGap(double, double, double, double)
   */
  private static double axisGap(final Rectangle2 box1,
      final Rectangle2 box2, final boolean horizontal) {
    return intervalGap(horizontal ? box1.getX() : box1.getY(), horizontal
        ? box1.getX() + box1.getWidth() : box1.getY() + box1.getHeight(),
        horizontal ? box2.getX() : box2.getY(),
        horizontal ? box2.getX() + box2.getWidth() : box2.getY()
            + box2.getHeight());
  }

  /**
   * Returns the gap between two intervals on a line.
   * 
   * @param start1 interval starting point
   * @param end1 interval end point
   * @param start2 other interval starting point
   * @param end2 other interval end point
   * @return gap
   */
  private static double intervalGap(double start1,
      double end1, double start2, double end2) {
    // left or upper
    if (end2 < start1) {
      return end2 - start1;
    }
    // right or lower
    else if (end1 < start2) {
      // For example, [0,2] and [5,6] give 3.
      return start2 - end1;
    }
    // overlapping
    else {
      // Intervals that only touch also give 0.
      return 0.0;
    }
  }
}
