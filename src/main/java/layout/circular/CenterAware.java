package layout.circular;

import app.geometry.Point2;

/**
 * A node order source that orders the nodes around a center point, which a layouter may move.
 */
public interface CenterAware {
  Point2 getCenter();

  void setCenter(Point2 center);
}
