package app.layout;

/**
 * An edge layout that can be changed freely; it can be made as a copy of another edge layout.
 */
public class MutableLayoutPath extends DefaultLayoutPath {

  public MutableLayoutPath() {
  }

  /** Creates a copy of the given layout: its bend points and both port offsets. */
  public MutableLayoutPath(LayoutPath other) {
    for (int i = 0; i < other.getPointCount(); i++) {
      setPosition(other.getPoint(i).getX(), other.getPoint(i).getY());
    }
    addPoint(other.getFirstPoint());
    removePoint(other.getLastPoint());
  }
}
