/*
 * Places a label at one of seventeen positions around or inside a node box, each a distinct single
 * bit so that any set of them can be allowed with one int. computeLabelPosition turns a position
 * bit, a label size and the node box into a label rectangle, keeping the configured distance from
 * the border. createCandidates runs it for each allowed bit in FLAG_VALUES order and pairs each
 * box with its Integer key. createLabelParams maps a given label box back to the key of the
 * candidate that ClosestNodeFinder picks for the box's center. createLabelBox and acceptsKey read
 * keys by int value, and every computation reads the mutable distance.
 */
package app.layout;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.Config;

/**
 * A label model that places labels on one of the sides of the node. For each
 * side, a position is specified explicitly.
 * 
 */
public class SideLabelModel implements LabelModel {
    /**
     * Bits 0 to 16 in order, so OR-ing them never loses a position; the value 1 is TOP.
     */
    public static final int TOP = 1;
    public static final int TOP_LEFT = 1 << 1;
    public static final int TOP_RIGHT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int LEFT = 1 << 4;
    public static final int BOTTOM = 1 << 5;
    public static final int BOTTOM_LEFT = 1 << 6;
    public static final int BOTTOM_RIGHT = 1 << 7;
    public static final int CENTER = 1 << 8;
    public static final int INSIDE_BOTTOM = 1 << 9;
    public static final int INSIDE_TOP = 1 << 10;
    public static final int INSIDE_LEFT = 1 << 11;
    public static final int INSIDE_RIGHT = 1 << 12;
    public static final int INSIDE_TOP_LEFT = 1 << 13;
    public static final int INSIDE_TOP_RIGHT = 1 << 14;
    public static final int INSIDE_BOTTOM_LEFT = 1 << 15;
    public static final int INSIDE_BOTTOM_RIGHT = 1 << 16;

    /**
     * Only the two plain sides; TOP_LEFT, BOTTOM_RIGHT and the other corners are not included.
     */
    public static final int TOP_BOTTOM_MASK = TOP | BOTTOM;
    /**
     * Every position that lies inside the node box, the center included; the no-argument
     * constructor allows exactly this set.
     */
    public static final int INSIDE_MASK =
            CENTER | INSIDE_BOTTOM | INSIDE_TOP | INSIDE_LEFT | INSIDE_RIGHT | INSIDE_TOP_LEFT |
                    INSIDE_TOP_RIGHT | INSIDE_BOTTOM_LEFT | INSIDE_BOTTOM_RIGHT;
    public static final int ALL_SIDES = TOP | RIGHT | LEFT | BOTTOM;
    public static final int CORNER_MASK = TOP_LEFT | TOP_RIGHT | BOTTOM_LEFT | BOTTOM_RIGHT;
    /**
     * All eight outside positions; with INSIDE_MASK this covers all seventeen bits.
     */
    public static final int OUTSIDE_MASK = ALL_SIDES | CORNER_MASK;

    /**
     * Fixes the order in which createCandidates tries positions. The same Integer objects become
     * the candidate keys, so each key holds exactly one bit.
     */
    final static Integer[] FLAG_VALUES = {new Integer(TOP),
                                          new Integer(TOP_LEFT),
                                          new Integer(TOP_RIGHT),
                                          new Integer(RIGHT),
                                          new Integer(LEFT),
                                          new Integer(BOTTOM),
                                          new Integer(BOTTOM_LEFT),
                                          new Integer(BOTTOM_RIGHT),
                                          new Integer(CENTER),
                                          new Integer(INSIDE_BOTTOM),
                                          new Integer(INSIDE_TOP),
                                          new Integer(INSIDE_LEFT),
                                          new Integer(INSIDE_RIGHT),
                                          new Integer(INSIDE_TOP_LEFT),
                                          new Integer(INSIDE_TOP_RIGHT),
                                          new Integer(INSIDE_BOTTOM_LEFT),
                                          new Integer(INSIDE_BOTTOM_RIGHT)

    };
    /**
     * Cached keys that createDefault returns; they compare equal by value with the matching
     * FLAG_VALUES entries.
     */
    private final static Object CENTER_KEY = new Integer(CENTER);
    private final static Object TOP_RIGHT_KEY = new Integer(TOP_RIGHT);
    private final static Object TOP_KEY = new Integer(TOP);
    private final static Object RIGHT_KEY = new Integer(RIGHT);
    /**
     * Gap between the node border and the label; setDistance changes it for all later
     * computations.
     */
    private double distance;
    private final int flags;

    /**
     * Creates a new instance of SideLabelModel that allows the center and all
     * inside positions, with a distance of 4.
     * 
     */
    public SideLabelModel() {
        this(INSIDE_MASK, 4.0d);
    }

    /**
     * Creates a new instance of SideLabelModel with a standard distance of 4
     * pixels. The <code>flags</code> parameter controls the allowed
     * positions of a label.
     * 
     * @param flags
     *           A combination of the flags that allow or disallow a
     *           position for the labels.
     * @see #INSIDE_MASK
     */
    public SideLabelModel(int flags) {
        this(flags, 4.0d);
    }

    /**
     * Creates a new instance of SideLabelModel with a standard distance
     * <code>distance</code> between labels and the owner node. The
     * <code>flags</code> parameter controls the allowed positions of a
     * label.
     * 
     * @param flags
     *           A combination of the flags that allow or disallow a
     *           position for the labels.
     * @param distance
     *           the default distance between the node border and the label
     * @see #INSIDE_MASK
     */
    public SideLabelModel(int flags, double distance) {
        this.distance = distance;
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * @return Returns the distance.
     */
    public double getDistance() {
        return distance;
    }

    /**
     * @param distance The distance to set.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Picks the first allowed position in the order CENTER, TOP_RIGHT, TOP, RIGHT. With flags =
     * LEFT | BOTTOM none matches and the final branch is taken.
     */
    public Object createDefault() {
        if ((flags & CENTER) != 0) {
            return CENTER_KEY;
        } else if ((flags & TOP_RIGHT) != 0) {
            return TOP_RIGHT_KEY;
        } else if ((flags & TOP) != 0) {
            return TOP_KEY;
        } else if ((flags & RIGHT) != 0) {
            return RIGHT_KEY;
        } else {
            // This branch returns the center key without checking the flags.
            return CENTER_KEY;
        }
    }

    /**
     * A key is accepted when any of its bits is among the flags, so an Integer that holds several
     * bits passes if just one of them is allowed. Keys that are not Integers give false.
     */
    public boolean acceptsKey(final Object key) {
        if (key instanceof Integer) {
            return (flags & ((Integer) key).intValue()) != 0;
        }
        return false;
    }

    /**
     * Calculates the label bounds for the position described by the key.
     */
    public Label createLabelBox(final NodeSize nodeSize,
                                   final MutableBounds geom,
                                   final Object key) {
        // The key must be an Integer, or the cast throws. An int that is not one of the seventeen
        // bits reaches the default branch and gives NaN coordinates.
        return computeLabelPosition(nodeSize, geom, ((Integer) key).intValue());
    }

    /**
     * Returns an empty list when the flags hold none of the seventeen bits.
     */
    public Config createCandidates(final PortSource port, final MutableBounds ownerBox) {
        boolean inside = false;
        final Config box = new Config();
        final Rectangle2 labelSize = port.getBounds();
        for (int i = 0; i < FLAG_VALUES.length; i++) {
            final int flag = FLAG_VALUES[i].intValue();
            if ((flags & flag) != 0) {
                // inside is set again for every allowed flag, so a value from an earlier position
                // never carries over.
                switch (flag) {
                    case INSIDE_BOTTOM_LEFT:
                    case INSIDE_BOTTOM_RIGHT:
                    case CENTER:
                    case INSIDE_BOTTOM:
                    case INSIDE_TOP_LEFT:
                    case INSIDE_TOP_RIGHT:
                    case INSIDE_TOP:
                    case INSIDE_LEFT:
                    case INSIDE_RIGHT:
                        inside = true;
                        break;
                    default:
                        inside = false;
                }
                final Label labelBox = computeLabelPosition(labelSize, ownerBox, flag);
                // Each candidate holds the key object from FLAG_VALUES, which createLabelParams
                // later hands back to the caller.
                box.add(new EdgeLabelLayout(labelBox, FLAG_VALUES[i], port, inside));
            }
        }
        return box;
    }

    /**
     * x and y are first worked out as the label's top-left corner in y-down coordinates. Outside
     * corners keep the distance only horizontally and sit flush with the node's top or bottom
     * edge.
     */
    protected Label computeLabelPosition(final NodeSize labelSize,
                                         final MutableBounds self,
                                         final int type) {
        double x = Double.NaN;
        double y = Double.NaN;
        switch (type) {
            // Example: node at (0,0) 100x50, label 30x10, distance 4. x = (100 - 30) / 2 = 35 and
            // y = 0 - 10 - 4 = -14, so the label ends 4 above the node.
            case TOP:
                x = self.getX() + (self.getWidth() - labelSize.getWidth()) / 2;
                y = self.getY() - labelSize.getHeight() - getDistance();
                break;

            case TOP_LEFT:
                x = self.getX() - labelSize.getWidth() - getDistance();
                y = self.getY() - labelSize.getHeight();
                break;

            case LEFT:
                x = self.getX() - labelSize.getWidth() - getDistance();
                y = self.getY() + (self.getHeight() - labelSize.getHeight()) / 2;
                break;

            case RIGHT:
                x = self.getX() + self.getWidth() + getDistance();
                y = self.getY() + (self.getHeight() - labelSize.getHeight()) / 2;
                break;

            case TOP_RIGHT:
                x = self.getX() + self.getWidth() + getDistance();
                y = self.getY() - labelSize.getHeight();
                break;

            case BOTTOM_LEFT:
                x = self.getX() - labelSize.getWidth() - getDistance();
                y = self.getY() + self.getHeight();
                break;

            case BOTTOM:
                x = self.getX() + (self.getWidth() - labelSize.getWidth()) / 2;
                y = self.getY() + self.getHeight() + getDistance();
                break;

            case BOTTOM_RIGHT:
                x = self.getX() + self.getWidth() + getDistance();
                y = self.getY() + self.getHeight();
                break;

            // Centered on both axes; the distance is ignored here.
            case CENTER:
                x = self.getX() + (self.getWidth() - labelSize.getWidth()) / 2;
                y = self.getY() + (self.getHeight() - labelSize.getHeight()) / 2;
                break;

            // With the same numbers: x = 35 and y = 0 + (50 - 10) - 4 = 36, so the label's lower
            // edge is 4 above the node's bottom at 50.
            case INSIDE_BOTTOM:
                x = self.getX() + (self.getWidth() - labelSize.getWidth()) / 2;
                y = self.getY() + (self.getHeight() - labelSize.getHeight()) - getDistance();
                break;

            case INSIDE_BOTTOM_LEFT:
                x = self.getX() + getDistance();
                y = self.getY() + (self.getHeight() - labelSize.getHeight()) - getDistance();
                break;

            case INSIDE_BOTTOM_RIGHT:
                x = self.getX() + (self.getWidth() - labelSize.getWidth()) - getDistance();
                y = self.getY() + (self.getHeight() - labelSize.getHeight()) - getDistance();
                break;

            case INSIDE_TOP:
                x = self.getX() + (self.getWidth() - labelSize.getWidth()) / 2;
                y = self.getY() + getDistance();
                break;

            case INSIDE_TOP_LEFT:
                x = self.getX() + getDistance();
                y = self.getY() + getDistance();
                break;

            case INSIDE_TOP_RIGHT:
                x = self.getX() + (self.getWidth() - labelSize.getWidth()) - getDistance();
                y = self.getY() + getDistance();
                break;

            case INSIDE_RIGHT:
                x = self.getX() + (self.getWidth() - labelSize.getWidth()) - getDistance();
                y = self.getY() + (self.getHeight() - labelSize.getHeight()) / 2;
                break;

            case INSIDE_LEFT:
                x = self.getX() + getDistance();
                y = self.getY() + (self.getHeight() - labelSize.getHeight()) / 2;
                break;

            // An unknown type leaves x and y as NaN, and so does a combined type, since no case
            // matches several bits.
            default:
        }
        // The second argument is y plus the label height, the label's lower edge. In the TOP
        // example that is -14 + 10 = -4.
        return new Label(x, y + labelSize.getHeight(), labelSize.getWidth(), labelSize.getHeight());
    }

    public Object createLabelParams(final Label bounds, final MutableBounds geom) {
        // Checked first because NaN bounds give no usable center for the nearest-candidate search
        // below.
        if (EdgeRouteUtils.hasNaN(bounds)) {
            throw new IllegalArgumentException("Invalid label bounds: " + bounds);
        }
        final Metrics metrics = new Metrics();
        // The given box goes into a Metrics, which createCandidates reads as the label whose size
        // every candidate uses.
        metrics.setBox(bounds);
        final Config box = createCandidates(metrics, geom);
        // The list is empty only when no known position bit is allowed; the default key is then
        // returned.
        if (box.isEmpty()) {
            return createDefault();
        } else {
            // The chosen candidate's key is the Integer bit from FLAG_VALUES, so createLabelBox
            // can turn it back into a box at the snapped position.
            EdgeLabelLayout info = ClosestNodeFinder.findClosestNode(box, bounds.getCenter());
            return info.getLabelObject();
        }
    }
}
