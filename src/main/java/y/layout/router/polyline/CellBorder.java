package y.layout.router.polyline;

/**
 * An axis-parallel segment of the partition: the border between two cells, a side of a cell or
 * the part of a side at which a route enters a cell. It spans an interval along its direction at
 * one coordinate across it.
 */
public class CellBorder extends SegmentRange {

  /** The segment from min to max along, at the coordinate across; vertical or horizontal. */
  public CellBorder(final double min, final double max, final double coordinate, final boolean vertical) {
    this(new Interval(min, max), coordinate, vertical);
  }

  public CellBorder(final Interval interval, final double coordinate, final boolean vertical) {
    super(interval, coordinate, coordinate);
    this.vertical = vertical;
  }

  /**
   * The intersection of two touching cell boxes: vertical when it is narrower than high, else
   * horizontal.
   */
  public CellBorder(final double minX, final double minY, final double maxX, final double maxY) {
    this(maxX - minX < maxY - minY ? new Interval(minY, maxY) : new Interval(minX, maxX),
        maxX - minX < maxY - minY ? minX : minY, maxX - minX < maxY - minY);
  }

  public double getCoordinate() {
    return getLower();
  }

  public double getMin() {
    return getInterval().getLow();
  }

  public double getMax() {
    return getInterval().getHigh();
  }

  public double getLength() {
    return getInterval().length();
  }

  public boolean isVertical() {
    return vertical;
  }

  public boolean isHorizontal() {
    return !vertical;
  }

  /** True when both lie on the same line, in the same direction. */
  public boolean isCompatibleWith(final CellBorder other) {
    return vertical == other.vertical && Math.abs(getCoordinate() - other.getCoordinate()) < 1.0E-6;
  }

  /** True when the other one runs in the same direction within the distance across and along. */
  public boolean isNear(final CellBorder other, final double distance) {
    return vertical == other.vertical && Math.abs(getCoordinate() - other.getCoordinate()) <= distance
        && getInterval().overlapsWithin(other.getInterval(), distance);
  }

  /** True when the other one lies on the same line within this one. */
  public boolean contains(final CellBorder other) {
    return isCompatibleWith(other) && getInterval().containsInterval(other.getInterval());
  }

  /** True when both cover the same interval on the same line. */
  public boolean coincides(final CellBorder other) {
    return isCompatibleWith(other) && getInterval().nearlyEquals(other.getInterval());
  }

  /** The common part of two borders on the same line, or null. */
  public static CellBorder intersection(final CellBorder first, final CellBorder second) {
    if (!first.isCompatibleWith(second) || !first.getInterval().overlaps(second.getInterval())) {
      return null;
    }
    return new CellBorder(Interval.intersection(first.getInterval(), second.getInterval()),
        first.getCoordinate(), first.vertical);
  }

  /** The smallest segment on the line of the first that covers the intervals of both. */
  public static CellBorder merge(final CellBorder first, final CellBorder second) {
    return new CellBorder(Interval.union(first.getInterval(), second.getInterval()), first.getCoordinate(),
        first.vertical);
  }
}
