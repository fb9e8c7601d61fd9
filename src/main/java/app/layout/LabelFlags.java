package app.layout;

/**
 * The preferred placement of an edge label. Each property is a small code:
 * <ul>
 * <li>along the edge: 1 at the source, 2 at the center, 4 at the target (or a sum of them);</li>
 * <li>side of the edge: 8 on the edge, 16 left of it, 32 right of it (or a sum of them);</li>
 * <li>side reference: 1 relative to the edge flow, 2 absolute with left meaning north,
 * 4 absolute with left meaning south;</li>
 * <li>angle reference: 1 absolute, 2 relative to the edge flow;</li>
 * <li>angle rotation on the right side: 1 co-rotating, 2 counter-rotating;</li>
 * <li>angle offset on the right side: 1 none, 2 a half turn;</li>
 * </ul>
 * plus the angle itself in radians and the distance to the edge.
 */
public class LabelFlags {

  public static final byte AT_SOURCE = 1;
  public static final byte AT_CENTER = 2;
  public static final byte AT_TARGET = 4;
  public static final byte ANYWHERE = 7;
  public static final byte ON_EDGE = 8;
  public static final byte LEFT_OF_EDGE = 16;
  public static final byte RIGHT_OF_EDGE = 32;
  public static final byte ANY_SIDE = 56;

  private byte alongEdge = ANYWHERE;
  private byte sideOfEdge = ANY_SIDE;
  private byte sideReference = 1;
  private byte angleReference = 1;
  private byte angleRotation = 1;
  private byte angleOffset = 1;
  private double angle;
  private double distance = -1;

  public LabelFlags() {
  }

  public LabelFlags(LabelFlags other) {
    this.alongEdge = other.alongEdge;
    this.sideOfEdge = other.sideOfEdge;
    this.sideReference = other.sideReference;
    this.angleReference = other.angleReference;
    this.angleRotation = other.angleRotation;
    this.angleOffset = other.angleOffset;
    this.angle = other.angle;
    this.distance = other.distance;
  }

  /**
   * The flags for a placement byte that sums an along-edge code and a side code; a part that is 0
   * allows every position.
   */
  public static LabelFlags fromPlacement(byte placement) {
    LabelFlags flags = new LabelFlags();
    if ((placement & ANYWHERE) != 0) {
      flags.alongEdge = (byte) (placement & ANYWHERE);
    }
    if ((placement & ANY_SIDE) != 0) {
      flags.sideOfEdge = (byte) (placement & ANY_SIDE);
    }
    return flags;
  }

  public byte getAlongEdge() {
    return alongEdge;
  }

  /** Same as {@link #getAlongEdge()}. */
  public byte getPosition() {
    return alongEdge;
  }

  /**
   * The place along the edge as the layered layout stacks labels: 1 at the source, 2 at the
   * target, 4 at the center, 7 anywhere, and 0 for the other sums.
   */
  public byte getType() {
    switch (alongEdge) {
      case AT_SOURCE: return 1;
      case AT_TARGET: return 2;
      case AT_CENTER: return 4;
      case ANYWHERE: return 7;
      default: return 0;
    }
  }

  public void setAlongEdge(byte alongEdge) {
    this.alongEdge = alongEdge;
  }

  public byte getSideOfEdge() {
    return sideOfEdge;
  }

  /** Same as {@link #getSideOfEdge()}. */
  public byte getBits() {
    return sideOfEdge;
  }

  /** Same as {@link #getSideOfEdge()}. */
  public byte getSideMode() {
    return sideOfEdge;
  }

  public void setSideOfEdge(byte sideOfEdge) {
    this.sideOfEdge = sideOfEdge;
  }

  /** Same as {@link #setSideOfEdge(byte)}. */
  public void setBits(byte sideOfEdge) {
    setSideOfEdge(sideOfEdge);
  }

  public void setSideReference(byte sideReference) {
    this.sideReference = sideReference;
  }

  public void setAngleReference(byte angleReference) {
    this.angleReference = angleReference;
  }

  public void setAngleRotation(byte angleRotation) {
    this.angleRotation = angleRotation;
  }

  public void setAngleOffset(byte angleOffset) {
    this.angleOffset = angleOffset;
  }

  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }

  /** The distance to the edge, or a negative value to let the layouter choose. */
  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  /** Whether the source end is among the allowed positions along the edge. */
  public boolean isSourceSide() {
    return (alongEdge & AT_SOURCE) != 0;
  }

  /** Whether the center is among the allowed positions along the edge. */
  public boolean isCenter() {
    return (alongEdge & AT_CENTER) != 0;
  }

  /** Whether the target end is among the allowed positions along the edge. */
  public boolean isTargetSide() {
    return (alongEdge & AT_TARGET) != 0;
  }

  public boolean isAtSource() {
    return alongEdge == AT_SOURCE;
  }

  public boolean isAtTarget() {
    return alongEdge == AT_TARGET;
  }

  public boolean isOnEdge() {
    return sideOfEdge == ON_EDGE;
  }

  /** Same as {@link #isOnEdge()}. */
  public boolean isFlag8() {
    return (sideOfEdge & ON_EDGE) != 0;
  }

  /** Whether the label may lie left of the edge. */
  public boolean isFlag16() {
    return (sideOfEdge & LEFT_OF_EDGE) != 0;
  }

  /** Whether the label may lie right of the edge. */
  public boolean isFlag32() {
    return (sideOfEdge & RIGHT_OF_EDGE) != 0;
  }

  public boolean isLeftOfEdge() {
    return sideOfEdge == LEFT_OF_EDGE;
  }

  public boolean isRightOfEdge() {
    return sideOfEdge == RIGHT_OF_EDGE;
  }

  /** Same as {@link #isLeftOfEdge()}. */
  public boolean isLeftSide() {
    return isLeftOfEdge();
  }

  /** Same as {@link #isRightOfEdge()}. */
  public boolean isRightSide() {
    return isRightOfEdge();
  }

  /** Same as {@link #isFlag16()}. */
  public boolean allowsSideA() {
    return isFlag16();
  }

  /** Same as {@link #isFlag32()}. */
  public boolean allowsSideB() {
    return isFlag32();
  }

  /** Whether the label has exactly one position along the edge and one side. */
  public boolean isFixed() {
    return Integer.bitCount(alongEdge) == 1 && Integer.bitCount(sideOfEdge) == 1;
  }

  public boolean isSideRelativeToEdgeFlow() {
    return sideReference == 1;
  }

  public boolean isSideAbsoluteNorth() {
    return sideReference == 2;
  }

  public boolean isSideAbsoluteSouth() {
    return sideReference == 4;
  }

  public boolean isAngleRelativeToEdgeFlow() {
    return angleReference == 2;
  }

  public boolean hasAbsoluteAngle() {
    return angleReference == 1;
  }

  public boolean isAngleCoRotating() {
    return angleRotation == 1;
  }

  public boolean isAngleCounterRotating() {
    return angleRotation == 2;
  }

  public boolean isAngleOffsetZero() {
    return angleOffset == 1;
  }

  public boolean isAngleOffsetHalfTurn() {
    return angleOffset == 2;
  }
}
