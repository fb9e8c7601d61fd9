package y.layout.router.polyline;

import app.geometry.Segment;
import app.layout.PortSide;
import y.graph.Edge;

/**
 * One segment of the route of an edge: its index along the route, the side it runs toward, the
 * interval it spans along its direction, the range across in which it may be placed and the
 * bounds it must stay in. The segment routers fix its position across within that range.
 */
public class AbstractPathEdge {

  private final Edge edge;
  private final int index;
  private final PortSide side;
  private final Interval interval;
  private final Interval range;
  private final Interval bounds;
  private Interval fixedRange;
  private PathGroup group;
  private byte kind;

  public AbstractPathEdge(final Edge edge, final int index, final PortSide side, final Interval interval,
                          final Interval range, final Interval bounds) {
    this.edge = edge;
    this.index = index;
    this.side = side;
    this.interval = interval;
    this.range = range;
    this.bounds = bounds;
  }

  /** A segment that is already placed: the route segment between two points. */
  public AbstractPathEdge(final Edge edge, final int index, final Segment segment) {
    this(edge, index, segment.isVertical()
        ? (segment.getEnd().getY() >= segment.getStart().getY() ? PortSide.SOUTH : PortSide.NORTH)
        : (segment.getEnd().getX() >= segment.getStart().getX() ? PortSide.EAST : PortSide.WEST),
        segment.isVertical() ? new Interval(segment.getStart().getY(), segment.getEnd().getY())
            : new Interval(segment.getStart().getX(), segment.getEnd().getX()),
        segment.isVertical() ? new Interval(segment.getStart().getX(), segment.getStart().getX())
            : new Interval(segment.getStart().getY(), segment.getStart().getY()),
        segment.isVertical() ? new Interval(segment.getStart().getX(), segment.getStart().getX())
            : new Interval(segment.getStart().getY(), segment.getStart().getY()));
    this.fixedRange = this.range;
  }

  public Edge getEdge() {
    return edge;
  }

  /** The position of this segment along the route of its edge. */
  public int getIndex() {
    return index;
  }

  /** Same as the index: segments of one index form a layer of the routes. */
  public int getLayer() {
    return index;
  }

  /** The side toward which the segment runs. */
  public PortSide getSide() {
    return side;
  }

  /** True for segments that run toward growing coordinates (east or south). */
  public boolean isForward() {
    return side == PortSide.EAST || side == PortSide.SOUTH;
  }

  /** -1 for a segment that runs toward lower coordinates (north or west), 1 toward higher ones. */
  public byte getDirection() {
    return side == null ? 0 : (byte) (isForward() ? 1 : -1);
  }

  /** True for vertical segments: their order across runs along x, their direction along y. */
  public boolean isReversed() {
    return side == PortSide.NORTH || side == PortSide.SOUTH;
  }

  /** True for horizontal segments. */
  public boolean isHorizontal() {
    return side == PortSide.EAST || side == PortSide.WEST;
  }

  /** The interval that the segment spans along its direction. */
  public Interval getInterval() {
    return interval;
  }

  /** The range across in which the segment may be placed. */
  public Interval getRange() {
    return range;
  }

  /** The bounds across that the segment must stay in. */
  public Interval getBounds() {
    return bounds;
  }

  /** The range to which a segment router has narrowed the position, or null. */
  public Interval getFixedRange() {
    return fixedRange;
  }

  public void setFixedRange(final Interval fixedRange) {
    this.fixedRange = fixedRange;
  }

  /** The position across: the middle of the fixed range, else of the range. */
  public double getPosition() {
    return fixedRange != null ? fixedRange.center() : range.center();
  }

  /** Fixes the position across: the fixed range shrinks to the one point. */
  public void setPosition(final double position) {
    this.fixedRange = new Interval(position, position);
  }

  /** True when the position across is decided: the fixed range is a single point. */
  public boolean isPlaced() {
    return fixedRange != null && fixedRange.length() == 0;
  }

  /** The extent across that the segment takes where it may be placed: the range, else the bounds. */
  public Interval getSpan() {
    return range != null ? range : bounds;
  }

  public byte getKind() {
    return kind;
  }

  public void setKind(final byte kind) {
    this.kind = kind;
  }

  /** The merged group that this segment belongs to, or null. */
  public PathGroup getGroup() {
    return group;
  }

  public void updateWindow(final PathGroup window) {
    this.group = window;
  }
}
