package app.layout;

import app.geometry.NodeSize;
import app.geometry.Point2;

/**
 * A port candidate for one end of an edge: the sides of the node where the edge may end, as a
 * mask of 1 (north), 2 (south), 4 (east) and 8 (west) with 255 meaning any side, optionally a
 * fixed port offset relative to the node center, and the cost of using it. Candidates for the
 * edge ends are registered with the graph under the keys of this class.
 */
public class PortConstraint2 {

  /** Key of the data map that holds the candidate of the source end of each edge. */
  public static final Object SOURCE_KEY = "app.layout.PortConstraint2.SOURCE_KEY";
  /** Key of the data map that holds the candidate of the target end of each edge. */
  public static final Object TARGET_KEY = "app.layout.PortConstraint2.TARGET_KEY";
  /** Same as {@link #SOURCE_KEY}. */
  public static final Object SOURCE_PORT_CONSTRAINT_DPKEY = SOURCE_KEY;
  /** Same as {@link #TARGET_KEY}. */
  public static final Object TARGET_PORT_CONSTRAINT_DPKEY = TARGET_KEY;
  /** Key of the data map that holds a collection of candidates for the source end of each edge. */
  public static final Object SOURCE_CANDIDATES_KEY = "app.layout.PortConstraint2.SOURCE_CANDIDATES_KEY";
  /** Key of the data map that holds a collection of candidates for the target end of each edge. */
  public static final Object TARGET_CANDIDATES_KEY = "app.layout.PortConstraint2.TARGET_CANDIDATES_KEY";
  /** Same as {@link #SOURCE_CANDIDATES_KEY}. */
  public static final Object SOURCE_PORT_CANDIDATES_KEY = SOURCE_CANDIDATES_KEY;
  /** Same as {@link #TARGET_CANDIDATES_KEY}. */
  public static final Object TARGET_PORT_CANDIDATES_KEY = TARGET_CANDIDATES_KEY;
  /** Key of a data map that a router reads to assign port candidates to edges. */
  public static final Object PORT_CONSTRAINT_KEY = "app.layout.PortConstraint2.PORT_CONSTRAINT_KEY";

  /** The side mask that allows every side. */
  public static final int ANY_SIDE = 255;

  private final int sides;
  private final boolean fixed;
  private final double x;
  private final double y;
  private final double cost;
  private final boolean strong;

  private PortConstraint2(int sides, boolean fixed, double x, double y, double cost, boolean strong) {
    this.sides = sides;
    this.fixed = fixed;
    this.x = x;
    this.y = y;
    this.cost = cost;
    this.strong = strong;
  }

  /** A free candidate anywhere on the given sides, at no cost. */
  public static PortConstraint2 of(int sides) {
    return new PortConstraint2(sides, false, 0, 0, 0, false);
  }

  /** A free candidate anywhere on the given sides. */
  public static PortConstraint2 of(int sides, double cost) {
    return new PortConstraint2(sides, false, 0, 0, cost, false);
  }

  /** A fixed candidate at the offset (x, y) from the node center, at no cost. */
  public static PortConstraint2 of(double x, double y, int sides) {
    return new PortConstraint2(sides, true, x, y, 0, false);
  }

  /** A fixed candidate at the offset (x, y) from the node center. */
  public static PortConstraint2 of(double x, double y, int sides, double cost) {
    return new PortConstraint2(sides, true, x, y, cost, false);
  }

  /** Same as {@link #of(int)}. */
  public static PortConstraint2 fromDirection(int sides) {
    return of(sides);
  }

  /** Same as {@link #of(int)}. */
  public static PortConstraint2 forSide(int sides) {
    return of(sides);
  }

  /** Same as {@link #of(double, double, int)}. */
  public static PortConstraint2 create(double x, double y, int sides) {
    return of(x, y, sides);
  }

  /** Same as {@link #of(double, double, int)}. */
  public static PortConstraint2 createConstraint(double x, double y, int sides) {
    return of(x, y, sides);
  }

  /** Same as {@link #of(double, double, int, double)}. */
  public static PortConstraint2 createWithCost(double x, double y, int sides, double cost) {
    return of(x, y, sides, cost);
  }

  /** A fixed candidate at the offset (x, y) that keeps its point when <code>strong</code>. */
  public static PortConstraint2 create(double x, double y, int sides, boolean strong) {
    return new PortConstraint2(sides, true, x, y, 0, strong);
  }

  /** A free candidate on the given sides that is strong when <code>strong</code>. */
  public static PortConstraint2 create(int sides, boolean strong) {
    return new PortConstraint2(sides, false, 0, 0, 0, strong);
  }

  /** The free candidate that allows what the port constraint allows; any side for no side. */
  public static PortConstraint2 create(ArrowEnd constraint) {
    int side = constraint.getSide();
    return new PortConstraint2(side == ArrowEnd.ANY ? ANY_SIDE : side, false, 0, 0, 0,
        constraint.isStrong());
  }

  public int getSides() {
    return sides;
  }

  /** Same as {@link #getSides()}. */
  public int getSideMask() {
    return sides;
  }

  /** Same as {@link #getSides()}. */
  public int getDirections() {
    return sides;
  }

  /** Same as {@link #getSides()}. */
  public int getDirection() {
    return sides;
  }

  /** Same as {@link #getSides()}. */
  public int getSide() {
    return sides;
  }

  /** Whether the candidate allows the given side (or one of the sides of a mask). */
  public boolean isInDirection(int side) {
    return (sides & side) != 0;
  }

  /** Same as {@link #isInDirection(int)}. */
  public boolean isAtSide(int side) {
    return isInDirection(side);
  }

  /** Same as {@link #isInDirection(int)}. */
  public boolean hasFlag(int side) {
    return isInDirection(side);
  }

  /** Same as {@link #isInDirection(int)}. */
  public boolean isAllowed(int side) {
    return isInDirection(side);
  }

  /** Whether the candidate has a fixed offset from the node center. */
  public boolean isFixed() {
    return fixed;
  }

  /** Same as {@link #isFixed()}. */
  public boolean hasFixedPoint() {
    return fixed;
  }

  /** Same as {@link #isFixed()}. */
  public boolean hasPosition() {
    return fixed;
  }

  /** Same as {@link #isFixed()}. */
  public boolean hasOffset() {
    return fixed;
  }

  /** The x offset from the node center; 0 for a free candidate. */
  public double getX() {
    return x;
  }

  /** The y offset from the node center; 0 for a free candidate. */
  public double getY() {
    return y;
  }

  /** Same as {@link #getX()}. */
  public double getOffsetX() {
    return x;
  }

  /** Same as {@link #getY()}. */
  public double getOffsetY() {
    return y;
  }

  public double getCost() {
    return cost;
  }

  /** Same as {@link #getCost()}. */
  public double getWeight() {
    return cost;
  }

  public boolean isStrong() {
    return strong;
  }

  /**
   * The x offset as a layouter with the given port style sees it. The layouters keep their ports
   * in the graph's own coordinates, so every style reads the stored offset.
   */
  public double getOffsetX(byte portStyle) {
    return x;
  }

  /** The side mask, {@link #ANY_SIDE} for a candidate on any side. */
  public int getType() {
    return sides;
  }

  /**
   * The x offset of the port for a layouter with the given port style and the given number of
   * parallel edges; candidates keep one offset for every edge that uses them.
   */
  public double getX(byte portStyle, int parallels) {
    return getOffsetX(portStyle);
  }

  /** The y offset; see {@link #getX(byte, int)}. */
  public double getY(byte portStyle, int parallels) {
    return getOffsetY(portStyle);
  }

  /** The y offset as a layouter with the given port style sees it; see {@link #getOffsetX(byte)}. */
  public double getOffsetY(byte portStyle) {
    return y;
  }

  /**
   * The port constraint that stands for this candidate in a layouter with the given port style: a
   * candidate on one side gives that side, any other an unconstrained end. A fixed or strong
   * candidate gives a strong constraint.
   */
  public ArrowEnd getArrowEnd(byte portStyle) {
    byte side = ArrowEnd.ANY;
    if (sides == ArrowEnd.NORTH || sides == ArrowEnd.SOUTH || sides == ArrowEnd.EAST || sides == ArrowEnd.WEST) {
      side = (byte) sides;
    }
    return ArrowEnd.create(side, fixed || strong);
  }

  public String toString() {
    return "PortConstraint2[sides=" + sides + (fixed ? ",at=(" + x + "," + y + ")" : "")
        + ",cost=" + cost + "]";
  }

  /**
   * The port for a node of the given size that lies on the line through (x, y) with the unit
   * direction (dx, dy), all relative to the node center. A fixed candidate returns its offset.
   * Otherwise the allowed side that the line meets first, coming along the direction, gives the
   * port; null when the line meets no allowed side.
   */
  public Point2 intersect(NodeSize shape, double x, double y, double dx, double dy) {
    if (fixed) {
      return new Point2(this.x, this.y);
    }
    double w = shape.getWidth() / 2;
    double h = shape.getHeight() / 2;
    Point2 best = null;
    double bestT = Double.POSITIVE_INFINITY;
    // each side: its bit, the fixed coordinate and whether that coordinate is x
    double[][] sideLines = {{1, -h, 0}, {2, h, 0}, {4, w, 1}, {8, -w, 1}};
    for (int i = 0; i < sideLines.length; i++) {
      double[] side = sideLines[i];
      boolean vertical = side[2] == 1;
      double d = vertical ? dx : dy;
      if (!isInDirection((int) side[0]) || d == 0) {
        continue;
      }
      double t = (side[1] - (vertical ? x : y)) / d;
      double px = vertical ? side[1] : x + t * dx;
      double py = vertical ? y + t * dy : side[1];
      if (t < bestT && Math.abs(px) <= w && Math.abs(py) <= h) {
        bestT = t;
        best = new Point2(px, py);
      }
    }
    return best;
  }
}
