/*
 * Gathers the labels of a node, lays them out as one bundle and moves the whole bundle into a free
 * horizontal gap. The constructor computes each label's offset inside the bundle through
 * computeExtents and decides whether bundling is allowed. findFreeSlot then searches a sorted
 * array of occupied x coordinates between startCoord and endCoord and sets resultCoord.
 * applyOffset sets the vertical offset and moves the labels. The calls must come in that order:
 * moveEdges reads resultCoord, which stays 0 until findFreeSlot succeeds.
 */
package layout.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import app.geometry.Point2;
import y.graph.Edge;
import y.graph.Node;
import app.layout.LabelBox;
import app.layout.LabelFlags;
import app.layout.LayoutGraph;
import app.layout.PortRotation;
import app.layout.PortSide;

/**
 * Places the labels collected for a node next to each other in a free slot.
 */
class EdgeBundle
{
    /**
     * Gap in layout units between neighbouring labels in a row, and also the clearance kept on
     * each side of the bundle inside a free slot, so a slot must be at least the bundle width plus
     * 20.
     */
    private static final double spacing = 10;
    private final LayoutGraph graph;
    private final Node node;
    /**
     * The LabelBox objects returned by LayoutUtil.getLabels for the node; computeExtents gives
     * each of them an entry in positions, which moveEdges relies on.
     */
    private final ArrayList edges;
    private boolean bundled;
    private final Extents extents;
    /**
     * The x coordinate where the slot search begins: start.x when reversed, end.x otherwise;
     * endCoord holds the other one.
     */
    private final double startCoord;
    private final double endCoord;
    /**
     * The x of the bundle's left edge, written by findFreeSlot only when it finds a gap.
     */
    private double resultCoord;
    /**
     * Vertical shift set by applyOffset so that the bundle's center line lands on the requested y.
     */
    private double offset;
    /**
     * The offset of each label from the position of the bundle.
     */
    private final HashMap positions;

    /**
     * The width of the bundle and the space it needs on either side of its center line.
     */
    private static class Extents
    {
        /**
         * Holds the summed width of the bundle rather than a vertical reach: computeExtents passes
         * the wider label row plus the centered labels here.
         */
        private final double upper;
        /**
         * Reach needed on the end side of the center line by end-side and on-edge labels.
         */
        private final double lower;
        /**
         * Reach needed on the start side, which is also the y of the center line measured from the
         * top of the bundle.
         */
        private final double center;
        private final double total;

        private Extents(double upper, double lower, double center)
        {
            this.upper = upper;
            this.lower = lower;
            this.center = center;
            // Height of the bundle, for example center 25 and lower 15 give 40; upper, the width,
            // takes no part.
            this.total = center + lower;
        }

        public double getCenter()
        {
            return center;
        }

        public double getLower()
        {
            return lower;
        }

        public double getTotal()
        {
            return total;
        }

        public double getUpper()
        {
            return upper;
        }
    }

    /**
     * Initialize the bundle, gathering all of the labels of the node and computing
     * their positions within the bundle.
     */
    EdgeBundle(Node node, ElementResolver resolver, Point2 start, Point2 end, boolean reversed)
    {
        this.graph = (LayoutGraph) node.getGraph();
        this.node = node;
        this.positions = new HashMap();
        this.edges = LayoutUtil.getLabels(node);

        // True only when the node represents an edge whose context is directed.
        boolean sourceEnd = isChained(node, resolver);
        this.extents = computeExtents(sourceEnd, (start.x < end.x));

        // accepts is bit 2 when sourceEnd equals reversed and bit 1 otherwise; combinedFlags must
        // share that bit, so labels marked for both sides (3) pass either way and mixed labels (4)
        // never do.
        byte accepts = (byte) ((sourceEnd == reversed) ? 2 : 1);

        // Example: a bundle 30 wide gives slop 50, so the endpoints must be more than 50 apart;
        // findFreeSlot later accepts a gap of exactly 50.
        double slop = extents.getUpper() + spacing + spacing;
        this.bundled = (Math.abs(start.x - end.x) > slop) &&
                hasFlag(accepts) && !hasSpecialEdge() &&
                extents.getTotal() > 0 && extents.getUpper() > 0;

        this.startCoord = (reversed) ? start.x : end.x;
        this.endCoord = (reversed) ? end.x : start.x;
    }

    void clearBundled()
    {
        bundled = false;
    }

    public boolean isBundled()
    {
        return bundled;
    }

    public Node getNode()
    {
        return node;
    }

    /**
     * Expects occupied sorted ascending, as Arrays.binarySearch requires; returns false and leaves
     * resultCoord unchanged when startCoord equals endCoord or no gap is wide enough.
     */
    public boolean findFreeSlot(double[] occupied)
    {
        boolean changed = Flags.stopped;
        double slop = extents.getUpper() + spacing + spacing;
        double top = startCoord;
        int i = Arrays.binarySearch(occupied, top);
        boolean exact = i >= 0;
        if (i < 0) {
            // Turns a negative result into the insertion point, the index of the first value above
            // the start.
            i = -(i + 1);
        }
        if (top < endCoord) {
            // looking down
            if (changed && i < occupied.length) {
                if (!(occupied[i] < endCoord)) {
                    resultCoord = top + spacing;
                    return true;
                }
                return false;
            }
            // Moves top to each occupied value before endCoord until a gap of slop opens. Example:
            // start 0, end 100, width 30, occupied {20, 90}: 20 - 0 is under 50, so top becomes
            // 20; then 90 - 20 = 70 gives resultCoord 30.
            for (; i < occupied.length && occupied[i] < endCoord; ++i) {
                if (occupied[i] - top >= slop) {
                    resultCoord = top + spacing;
                    return true;
                }
                top = occupied[i];
            }
            // The stretch between the last occupied value and endCoord also counts as a gap.
            if (endCoord - top >= slop) {
                resultCoord = top + spacing;
                return true;
            }
        }
        else if (top > endCoord) {
            // looking up, starting at the last value not above the start
            if (!exact) {
                --i;
            }
            if (changed && i >= 0) {
                if (occupied[i] >= endCoord) {
                    resultCoord = top - extents.getUpper() - spacing;
                    return true;
                }
                return false;
            }
            for (; i >= 0 && occupied[i] > endCoord; --i) {
                if (top - occupied[i] >= slop) {
                    // Here top is the higher end of the gap, so the left edge goes width plus
                    // spacing below it, leaving spacing to the right of the bundle.
                    resultCoord = top - extents.getUpper() - spacing;
                    return true;
                }
                top = occupied[i];
            }
            if (top - endCoord >= slop) {
                resultCoord = top - extents.getUpper() - spacing;
                return true;
            }
        }
        return false;
    }

    private static boolean isChained(Node node, ElementResolver resolver)
    {
        NodeCursor info = resolver.getInfo(node);
        Edge edge = info.getRepresentedEdge();
        return (edge != null) && resolver.getEdgeContext(edge).isDirected();
    }

    private boolean hasFlag(byte flag)
    {
        return ((combinedFlags() & flag) != 0);
    }

    public double getUpperExtent()
    {
        return extents.getUpper();
    }

    public double getCenterExtent()
    {
        return extents.getCenter();
    }

    public double getLowerExtent()
    {
        return extents.getLower();
    }

    /**
     * Puts offset plus the center reach at y, then moves every label; moveEdges uses whatever
     * resultCoord holds, so findFreeSlot must have succeeded first.
     */
    public void applyOffset(double y)
    {
        this.offset = y - extents.getCenter();
        moveEdges();
    }

    /**
     * Move the labels to their computed positions.
     */
    private void moveEdges()
    {
        boolean change = Flags.stopped;
        PortRotation rotation = LayoutUtil.getPortRotation(graph);
        for (Iterator i = edges.iterator(); i.hasNext(); ) {
            LabelBox edge = (LabelBox) i.next();
            Point2 anchor = (Point2) positions.get(edge);
            // apply offset and move
            edge.setLocation(resultCoord + anchor.getX(), offset + anchor.getY());
            if (rotation == null) {
                continue;
            }
            // computeExtents calls rotatePort on each label; here restorePort is called on each
            // label once it has been moved.
            rotation.restorePort(graph, edge);
            if (change) {
                break;
            }
        }
    }

    /**
     * In a first pass, finds how far the labels reach on each side of the center line. A second
     * pass lays out the start-side labels in one row above the line and the other side labels in a
     * row below it, left to right, then appends the on-edge labels after the wider row. Returns
     * the width as upper, the end-side reach as lower and the start-side reach as center.
     */
    private Extents computeExtents(boolean sourceStart, boolean ltr)
    {
        boolean change = Flags.stopped;
        // A non-centered label goes to the start side when exactly one of these holds: it is
        // left of the edge (above it), or incoming is EAST.
        PortSide incoming = sourceStart == ltr ? PortSide.EAST : PortSide.WEST;
        PortRotation rotation = LayoutUtil.getPortRotation(graph);
        double excessStart = 0;
        double excessEnd = 0;
        for (Iterator i = edges.iterator(); i.hasNext(); ) {
            LabelBox edge = (LabelBox) i.next();
            if (rotation != null) {
                rotation.rotatePort(graph, edge, incoming);
            }
            LabelFlags labelInfo = edge.getFlags();
            if (labelInfo.isOnEdge()) {
                // An on-edge label straddles the center line, so half its height counts on both
                // sides.
                double wid2 = edge.getHeight() / 2.0;
                excessStart = Math.max(excessStart, wid2);
                excessEnd = Math.max(excessEnd, wid2);
                if (!change) {
                    continue;
                }
            }
            if (labelInfo.isLeftOfEdge() ^ PortSide.EAST.equals(incoming)) {
                // A side label needs its full height plus its margin on its own side.
                excessStart = Math.max(excessStart, edge.getHeight() + edgeMargin(edge));
                if (!change) {
                    continue;
                }
            }
            excessEnd = Math.max(excessEnd, edge.getHeight() + edgeMargin(edge));
            if (change) {
                break;
            }
        }
        double average = 0;
        double total = 0;
        // Centered labels are placed after all the others.
        ArrayList pinned = new ArrayList(edges.size());
        for (Iterator i = edges.iterator(); i.hasNext(); ) {
            LabelBox edge = (LabelBox) i.next();
            LabelFlags info = edge.getFlags();
            if (info.isOnEdge()) {
                pinned.add(edge);
                if (!change) {
                    continue;
                }
            }
            if (info.isLeftOfEdge() ^ PortSide.EAST.equals(incoming)) {
                if (average > 0) {
                    average += spacing;
                }
                // Puts the bottom of the label its margin above the center line at excessStart.
                double y = (excessStart - edge.getHeight() -
                        edgeMargin(edge));
                Point2 offset = new Point2(average, y);
                positions.put(edge, offset);
                double dx = edge.getWidth();
                average += dx;
                if (!change) {
                    continue;
                }
            }
            if (total > 0) {
                total += spacing;
            }
            // End-side labels start their margin below the center line.
            double y = excessStart + edgeMargin(edge);
            Point2 offset = new Point2(total, y);
            positions.put(edge, offset);
            double dx = edge.getWidth();
            total += dx;
            if (change) {
                break;
            }
        }
        // On-edge labels follow the wider row. Example: start-side widths 40 and 30 give 80 and
        // the end row gives 50, so a centered label 20 wide goes at x 90 and the width becomes
        // 110.
        double width = Math.max(average, total);
        for (int i = 0; i < pinned.size(); ++i) {
            if (width > 0) {
                width += spacing;
            }
            LabelBox edge = (LabelBox) pinned.get(i);
            // Centers the label vertically on the center line.
            double y = excessStart - edge.getHeight() / 2.0;
            Point2 offset = new Point2(width, y);
            positions.put(edge, offset);
            double dx = edge.getWidth();
            width += dx;
            if (change) {
                break;
            }
        }
        return new Extents(width, excessEnd, excessStart);
    }

    /**
     * Only left or right labels get a margin, their distance clamped at zero; all others get 0.
     */
    private static double edgeMargin(LabelBox edge)
    {
        LabelFlags info = edge.getFlags();
        if (info.isLeftOfEdge() || info.isRightOfEdge()) {
            return Math.max(0, info.getDistance());
        }
        return 0;
    }

    /**
     * True if any of the labels is fixed.
     */
    private boolean hasSpecialEdge()
    {
        for (Iterator j = edges.iterator(); j.hasNext(); ) {
            LabelBox edge = (LabelBox) j.next();
            LabelFlags info = edge.getFlags();
            if (info.isFixed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 1 when every label is source-side, 2 when every label is target-side, 3 when every
     * label is both (also for no labels) and 4 otherwise; the loop stops once both bits are ruled
     * out.
     */
    private byte combinedFlags()
    {
        boolean change = Flags.stopped;
        boolean src = true;
        boolean tgt = true;
        Iterator i = edges.iterator();
        while (i.hasNext() && (src || tgt)) {
            LabelBox edge = (LabelBox) i.next();
            LabelFlags info = edge.getFlags();
            byte flags = (byte) ((info.isSourceSide() ? 1 : 0) | (info.isTargetSide() ? 2 : 0));
            src &= ((flags & 1) != 0);
            if ((flags & 2) == 0) {
                tgt = false;
                if (change) {
                    break;
                }
            }
        }
        if (src && tgt) {
            return 3;
        }
        if (src) {
            return 1;
        }
        if (tgt) {
            return 2;
        }
        return 4;
    }
}
