package y.layout.router.polyline;

/**
 * Where a route crosses a border: the interval along the border and the range of positions
 * across it. For a single border line the range across is the one coordinate of the line.
 */
public class SegmentRange {

  private final Interval interval;
  private final double lower;
  private final double upper;
  /** True for a range along a vertical border; ranges derived from others count as horizontal. */
  boolean vertical;

  public SegmentRange(final Interval interval, final double lower, final double upper) {
    this.interval = interval;
    this.lower = Math.min(lower, upper);
    this.upper = Math.max(lower, upper);
  }

  public SegmentRange(final double min, final double max, final double lower, final double upper) {
    this(new Interval(min, max), lower, upper);
  }

  /** The interval along the border. */
  public Interval getInterval() {
    return interval;
  }

  /** The least position across the border. */
  public double getLower() {
    return lower;
  }

  /** The greatest position across the border. */
  public double getUpper() {
    return upper;
  }

  /** The low end of the interval along the border. */
  public double lowerEnd() {
    return interval.getLow();
  }

  /** The high end of the interval along the border. */
  public double upperEnd() {
    return interval.getHigh();
  }

  /** The centre of the interval along the border. */
  public double position() {
    return interval.center();
  }

  /** True when the interval along the border equals the given one within the tolerance. */
  public boolean matches(final Interval other, final double tolerance) {
    return interval.nearlyEqualsWithin(other, tolerance);
  }

  /** True when both cover the same interval along and the same range across. */
  public boolean isSameAs(final SegmentRange other) {
    return interval.equals(other.interval) && lower == other.lower && upper == other.upper;
  }

  /**
   * True when the range runs horizontally, so that a route leaves it to the north or south rather
   * than to the east or west.
   */
  public boolean isOutDirection() {
    return !vertical;
  }
}
