package app.layout.label;

/**
 * Spacing of an edge in the layered layout: the least distance between the layers the edge
 * spans, and the least length of its segment at the source end (horizontal) and at the target
 * end (vertical).
 */
public class LayoutSpacing {

  /** Loop guard flag; 0 in normal runs. */
  public static int testMode;

  private double interLayer;
  private double horizontal;
  private double vertical;

  public double getInterLayer() {
    return interLayer;
  }

  public void setInterLayer(double interLayer) {
    this.interLayer = interLayer;
  }

  public double getHorizontal() {
    return horizontal;
  }

  public void setHorizontal(double horizontal) {
    this.horizontal = horizontal;
  }

  public double getVertical() {
    return vertical;
  }

  public void setVertical(double vertical) {
    this.vertical = vertical;
  }

  /** Returns a new spacing with the same values. */
  public LayoutSpacing copy() {
    LayoutSpacing copy = new LayoutSpacing();
    copy.interLayer = interLayer;
    copy.horizontal = horizontal;
    copy.vertical = vertical;
    return copy;
  }
}
