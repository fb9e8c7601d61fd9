/*
 * Direction values for the four sides of a node, numbered clockwise from 0 (up) to 3 (left). The
 * constructor is private and only four instances are built, so the aliases are the same objects
 * and sides can be compared with ==. The rotation methods step through the numbering modulo four.
 */
package app.layout;

public final class PortSide {

  public static final PortSide UP = new PortSide(0);
  public static final PortSide RIGHT = new PortSide(1);
  public static final PortSide DOWN = new PortSide(2);
  public static final PortSide LEFT = new PortSide(3);
  /** Same as {@link #UP}. */
  public static final PortSide NORTH = UP;
  /** Same as {@link #RIGHT}. */
  public static final PortSide EAST = RIGHT;
  /** Same as {@link #DOWN}. */
  public static final PortSide SOUTH = DOWN;
  /** Same as {@link #LEFT}. */
  public static final PortSide WEST = LEFT;
  /** Same as {@link #UP}. */
  public static final PortSide TOP = UP;
  /** Same as {@link #DOWN}. */
  public static final PortSide BOTTOM = DOWN;

  private final int value;

  private PortSide(int value) {
    this.value = value;
  }

  /**
   * Steps one place clockwise, value + 1 mod 4; for example LEFT (3) wraps to UP (0).
   */
  public PortSide turnRight() {
    switch (value) {
      case 0:
        return RIGHT;
      case 1:
        return DOWN;
      case 2:
        return LEFT;
      case 3:
        return UP;
      default:
        throw new IllegalArgumentException("Invalid direction: " + value);
    }
  }

  /**
   * Steps counter-clockwise, value + 3 mod 4; for example UP (0) gives LEFT (3).
   */
  public PortSide turnLeft() {
    switch (value) {
      case 0:
        return LEFT;
      case 1:
        return UP;
      case 2:
        return RIGHT;
      case 3:
        return DOWN;
      default:
        throw new IllegalArgumentException("Invalid direction: " + value);
    }
  }

  /**
   * Moves two steps, value + 2 mod 4, so applying it twice returns the same instance.
   */
  public PortSide opposite() {
    switch (value) {
      case 0:
        return DOWN;
      case 1:
        return LEFT;
      case 2:
        return UP;
      case 3:
        return RIGHT;
      default:
        throw new IllegalArgumentException("Invalid direction: " + value);
    }
  }

  /**
   * RIGHT and LEFT are the horizontal sides, and every instance is exactly one of horizontal or
   * vertical.
   */
  public boolean isHorizontal() {
    return value == 1 || value == 3;
  }

  public boolean isVertical() {
    return value == 0 || value == 2;
  }

  /** Same as {@link #isHorizontal()}. */
  public boolean isEastOrWest() {
    return isHorizontal();
  }

  /** Same as {@link #turnRight()}. */
  public PortSide rotateClockwise() {
    return turnRight();
  }

  /** Same as {@link #turnLeft()}. */
  public PortSide rotateCounterClockwise() {
    return turnLeft();
  }

  public int getValue() {
    return value;
  }

  public String toString() {
    switch (value) {
      case 0:
        return "^";
      case 1:
        return ">";
      case 2:
        return "v";
      case 3:
        return "<";
      default:
        throw new IllegalArgumentException("Invalid direction: " + value);
    }
  }
}
