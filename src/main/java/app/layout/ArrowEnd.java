package app.layout;

import y.graph.DataMap;
import y.graph.Edge;

/**
 * A port constraint for one end of an edge: the side of the node where the edge must end
 * ({@link #ANY}, {@link #NORTH}, {@link #SOUTH}, {@link #EAST} or {@link #WEST}) and whether the
 * current end point is kept (strong) or only its side (weak). Constraints are registered with the
 * graph under {@link PortConstraintKeys#SOURCE_PORT_CONSTRAINT_KEY} and
 * {@link PortConstraintKeys#TARGET_PORT_CONSTRAINT_KEY}.
 */
public class ArrowEnd {

  public static final byte ANY = 0;
  public static final byte NORTH = 1;
  public static final byte SOUTH = 2;
  public static final byte EAST = 4;
  public static final byte WEST = 8;

  private final byte side;
  private final boolean strong;

  private ArrowEnd(byte side, boolean strong) {
    this.side = side;
    this.strong = strong;
  }

  /** A weak constraint for the given side. */
  public static ArrowEnd create(byte side) {
    return new ArrowEnd(side, false);
  }

  public static ArrowEnd create(byte side, boolean strong) {
    return new ArrowEnd(side, strong);
  }

  /** Same as {@link #create(byte)}. */
  public static ArrowEnd of(byte side) {
    return create(side);
  }

  /** Same as {@link #create(byte, boolean)}. */
  public static ArrowEnd of(byte side, boolean strong) {
    return create(side, strong);
  }

  /** Same as {@link #create(byte)}. */
  public static ArrowEnd fromFlag(byte side) {
    return create(side);
  }

  /** Same as {@link #create(byte)}. */
  public static ArrowEnd createDefault(byte side) {
    return create(side);
  }

  /** The constraint registered for the source end of the edge, or <code>null</code>. */
  public static ArrowEnd getSource(LayoutGraph graph, Edge e) {
    return lookup(graph.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY), e);
  }

  /** The constraint registered for the target end of the edge, or <code>null</code>. */
  public static ArrowEnd getTarget(LayoutGraph graph, Edge e) {
    return lookup(graph.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY), e);
  }

  private static ArrowEnd lookup(DataMap map, Edge e) {
    if (map == null) {
      return null;
    }
    Object value = map.get(e);
    return value instanceof ArrowEnd ? (ArrowEnd) value : null;
  }

  /** Whether a constraint is registered for either end of the edge. */
  public static boolean exists(LayoutGraph graph, Edge e) {
    return getSource(graph, e) != null || getTarget(graph, e) != null;
  }

  /** Same as {@link #getSource(LayoutGraph, Edge)}. */
  public static ArrowEnd getSourceArrow(LayoutGraph graph, Edge e) {
    return getSource(graph, e);
  }

  /** Same as {@link #getSource(LayoutGraph, Edge)}. */
  public static ArrowEnd getArrowAtSource(LayoutGraph graph, Edge e) {
    return getSource(graph, e);
  }

  /** Same as {@link #getSource(LayoutGraph, Edge)}. */
  public static ArrowEnd getSourceEnd(LayoutGraph graph, Edge e) {
    return getSource(graph, e);
  }

  /** Same as {@link #getSource(LayoutGraph, Edge)}. */
  public static ArrowEnd startOf(LayoutGraph graph, Edge e) {
    return getSource(graph, e);
  }

  /** Same as {@link #getSource(LayoutGraph, Edge)}. */
  public static ArrowEnd forSource(LayoutGraph graph, Edge e) {
    return getSource(graph, e);
  }

  /** Same as {@link #getSource(LayoutGraph, Edge)}: the end at the parent in a tree. */
  public static ArrowEnd get(LayoutGraph graph, Edge e) {
    return getSource(graph, e);
  }

  /** Same as {@link #getSource(LayoutGraph, Edge)}. */
  public static ArrowEnd getArrowEnd(LayoutGraph graph, Edge e) {
    return getSource(graph, e);
  }

  /** Same as {@link #getSource(LayoutGraph, Edge)}. */
  public static ArrowEnd forEdge(LayoutGraph graph, Edge e) {
    return getSource(graph, e);
  }

  /** Same as {@link #getSource(LayoutGraph, Edge)}. */
  public static ArrowEnd fromEdge(LayoutGraph graph, Edge e) {
    return getSource(graph, e);
  }

  /** Same as {@link #getTarget(LayoutGraph, Edge)}. */
  public static ArrowEnd getTargetArrow(LayoutGraph graph, Edge e) {
    return getTarget(graph, e);
  }

  /** Same as {@link #getTarget(LayoutGraph, Edge)}. */
  public static ArrowEnd getArrowAtTarget(LayoutGraph graph, Edge e) {
    return getTarget(graph, e);
  }

  /** Same as {@link #getTarget(LayoutGraph, Edge)}. */
  public static ArrowEnd getTargetEnd(LayoutGraph graph, Edge e) {
    return getTarget(graph, e);
  }

  /** Same as {@link #getTarget(LayoutGraph, Edge)}. */
  public static ArrowEnd endOf(LayoutGraph graph, Edge e) {
    return getTarget(graph, e);
  }

  /** Same as {@link #getTarget(LayoutGraph, Edge)}. */
  public static ArrowEnd forTarget(LayoutGraph graph, Edge e) {
    return getTarget(graph, e);
  }

  public byte getSide() {
    return side;
  }

  /** Same as {@link #getSide()}. */
  public byte getDirection() {
    return side;
  }

  /** Same as {@link #getSide()}. */
  public byte getType() {
    return side;
  }

  /** Same as {@link #getSide()}. */
  public byte getKind() {
    return side;
  }

  /** Same as {@link #getSide()}. */
  public byte getFlags() {
    return side;
  }

  /** Same as {@link #getSide()}. */
  public byte getSideFlags() {
    return side;
  }

  /** Same as {@link #getSide()}. */
  public byte getSideMask() {
    return side;
  }

  /** Whether the current end point is kept, not only its side. */
  public boolean isStrong() {
    return strong;
  }

  /** Same as {@link #isStrong()}. */
  public boolean isFixed() {
    return strong;
  }

  /** Same as {@link #isStrong()}. */
  public boolean isReversed() {
    return strong;
  }

  public boolean isWeak() {
    return !strong;
  }

  /** Whether the edge may end at any side. */
  public boolean isAtAnySide() {
    return side == ANY;
  }

  /** Same as {@link #isAtAnySide()}. */
  public boolean isNone() {
    return isAtAnySide();
  }

  /** Whether the constraint restricts the end to a side. */
  public boolean isActive() {
    return !isAtAnySide();
  }

  public boolean isNorth() {
    return side == NORTH;
  }

  /** Same as {@link #isNorth()}. */
  public boolean isTopArrow() {
    return isNorth();
  }

  public boolean isSouth() {
    return side == SOUTH;
  }

  /** Same as {@link #isSouth()}. */
  public boolean isBottomArrow() {
    return isSouth();
  }

  public boolean isEast() {
    return side == EAST;
  }

  /** Same as {@link #isEast()}. */
  public boolean isRightArrow() {
    return isEast();
  }

  public boolean isWest() {
    return side == WEST;
  }

  /** Same as {@link #isWest()}. */
  public boolean isLeftArrow() {
    return isWest();
  }

  public String toString() {
    return "ArrowEnd[side=" + side + (strong ? ",strong]" : ",weak]");
  }
}
