/*
 * Represents a rectangular routing cell that carries a payload, an attribute map, a parent group,
 * a label map and a sequence number drawn from a class-wide counter. Geometry accessors derive min
 * and max coordinates from the stored rectangle, and getSideSegment turns one of its sides into a
 * cell border. Side is a closed set of four singleton directions compared by identity, with
 * converters from port sides, arrow ends and constraint side codes.
 */
package y.layout.router.polyline;

import java.util.HashMap;

import app.geometry.Rectangle2;
import app.layout.ArrowEnd;
import app.layout.PortConstraint2;
import app.layout.PortSide;

public class RoutingNode {
  /**
   * Shared by all instances; each constructor call takes the next value, and resetInstanceIds
   * restarts it at 0, so ids are distinct only between resets.
   */
  private static int nextInstanceId = 0;

  private final RouteProvider payload;
  private final Rectangle2 bounds;
  private final HashMap attributes;
  private final int instanceId;
  private ChannelRouter parentGroup;
  private HashMap labels;

  public RoutingNode( final Rectangle2 bounds, final RouteProvider payload ) {
    // The rectangle is stored as given and returned by getBounds, and every min, max and size
    // accessor reads from it.
    this.bounds = bounds;
    // Example: after a reset, the first three nodes created get ids 0, 1 and 2.
    instanceId = RoutingNode.nextInstanceId++;
    this.payload = payload;
    attributes = new HashMap();
  }

  public RoutingNode( double x, double y, double width, double height, final RouteProvider payload ) {
    this(new Rectangle2(x, y, width, height), payload);
  }

  public Object putAttribute( Object key, Object value ) {
    return attributes.put(key, value);
  }

  public Object getAttribute( Object key ) {
    return attributes.get(key);
  }

  public Object removeAttribute( Object key ) {
    return attributes.remove(key);
  }

  public void clearAttributes() {
    attributes.clear();
  }

  ChannelRouter getParentGroup() {
    return parentGroup;
  }

  void setParentGroup( final ChannelRouter parentGroup ) {
    this.parentGroup = parentGroup;
  }

  HashMap getLabels() {
    return labels;
  }

  void setLabels( final HashMap labels ) {
    this.labels = labels;
  }

  public RouteProvider getPayload() {
    return payload;
  }

  public int getInstanceId() {
    return instanceId;
  }

  static void resetInstanceIds() {
    nextInstanceId = 0;
  }

  public Rectangle2 getBounds() {
    return bounds;
  }

  public double getMinX() {
    return bounds.getX();
  }

  public double getMinY() {
    return bounds.getY();
  }

  public double getMaxX() {
    return bounds.getX() + bounds.getWidth();
  }

  public double getMaxY() {
    return bounds.getY() + bounds.getHeight();
  }

  public double getWidth() {
    return bounds.getWidth();
  }

  public double getHeight() {
    return bounds.getHeight();
  }

  /**
   * Horizontal sides give borders spanning x at y = minY or maxY, and vertical sides give borders
   * spanning y at x = minX or maxX. Example: bounds at 10,20 of size 30x40 give EAST as 20..60 at
   * x=40.
   */
  public CellBorder getSideSegment( Side side ) {
    if (side == Side.NORTH) {
      return new CellBorder(getMinX(), getMaxX(), getMinY(), false);
    } else if (side == Side.SOUTH) {
      return new CellBorder(getMinX(), getMaxX(), getMaxY(), false);
    } else if (side == Side.EAST) {
      return new CellBorder(getMinY(), getMaxY(), getMaxX(), true);
    } else if (side == Side.WEST) {
      return new CellBorder(getMinY(), getMaxY(), getMinX(), true);
    } else {
      // Reached only for null, since the four constants are the only Side instances.
      return null;
    }
  }

  /**
   * The private constructor limits Side to its four constants, so == comparisons are enough.
   */
  public static class Side {
    public static final Side NORTH = new Side();
    public static final Side SOUTH = new Side();
    public static final Side WEST = new Side();
    public static final Side EAST = new Side();


    private Side() {
    }

    /**
     * Any PortSide other than the four compass constants maps to null.
     */
    public static Side fromPosition( PortSide position ) {
      if (PortSide.NORTH == position) {
        return NORTH;
      } else if (PortSide.SOUTH == position) {
        return SOUTH;
      } else if (PortSide.EAST == position) {
        return EAST;
      } else if (PortSide.WEST == position) {
        return WEST;
      } else {
        return null;
      }
    }

    /**
     * Same as fromPosition.
     */
    public static Side fromPositionValue( PortSide position ) {
      return fromPosition(position);
    }

    /**
     * The directions are checked in north, south, west, east order, and the first match wins; an
     * end that matches none gives null.
     */
    public static Side fromEdgeSide( ArrowEnd end ) {
      if (end.isNorth()) {
        return NORTH;
      } else if (end.isSouth()) {
        return SOUTH;
      } else if (end.isWest()) {
        return WEST;
      } else {
        return end.isEast() ? EAST : null;
      }
    }

    public static Side fromPortSide( PortConstraint2 constraint ) {
      // Compares the integer side code with ArrowEnd's constants; an unmatched code gives null.
      final int s = constraint.getSide();
      return s == ArrowEnd.NORTH ? NORTH : s == ArrowEnd.SOUTH ? SOUTH : s == ArrowEnd.EAST ? EAST : s == ArrowEnd.WEST ? WEST : null;
    }

    /**
     * Returns the mirror direction; the null fallback is never reached for the four constants.
     */
    public Side opposite() {
      if (this == NORTH) {
        return SOUTH;
      } else if (this == SOUTH) {
        return NORTH;
      } else if (this == EAST) {
        return WEST;
      } else {
        return this == WEST ? EAST : null;
      }
    }
  }
}
