/*
 * Places a tree node's children beside it and rebuilds the paths of its out-edges. routeEdge reads
 * the node's data from getEndData and each child's from getStartData, lines the children up one
 * after another along one axis and records each child's center, then merges all children into one
 * combined record. It shifts the node against that record by the alignment rule, and in
 * MODE_DEFAULT works out two bend coordinates from the spacing fields. Each out-edge path is then
 * rebuilt through placeLabelAt and positionLabel, and the node's first in-edge gets a position
 * from applyLabelPosition. The private configuration fields change only through the constructors
 * and setters, and getComparator hands out one of two static comparators shared by all instances.
 */
package layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import app.cursor.ArraySorter2;
import app.geometry.Point2;
import app.geometry.Point3;
import y.graph.Edge;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.MutableBounds;
import layout.tree.EdgeData.EdgeDataInfo;

/**
 * Holds one placement configuration: side picks the axis (0 and 2 line children up along x and
 * shift the node along y; any other value swaps the axes), alignment picks how the node sits
 * against its children, and mode picks how edge paths are rebuilt.
 */
public class PlacementUtils extends AbstractEdgeRouter implements ComparatorProvider, Cloneable
{
    /**
     * Values for mode. MODE_DEFAULT gives each out-edge two bend points computed from the spacing
     * fields, MODE_ALIGNED gives one corner in line with the child's center, and MODE_FIXED skips
     * both resetLabel and positionLabel, so routeEdge leaves the paths as they were.
     */
    public static final byte MODE_DEFAULT = 1;
    public static final byte MODE_FIXED = 3;
    public static final byte MODE_ALIGNED = 2;

    /**
     * Values for alignment as read by the switches in routeEdge: 0 (shared by ALIGN_DEFAULT and
     * ALIGN_START) and 7 end the node one gap before the children's start, 1 matches start edges,
     * 3 centers on the median child, 4 matches end edges, 5 and 6 start the node one gap after the
     * children's end, and 2 or any other value centers on the children's span. 6 and 7 also set an
     * offset on the other axis.
     */
    public static final byte ALIGN_DEFAULT = 0;
    public static final byte ALIGN_START = 0;
    public static final byte ALIGN_TOP = 1;
    public static final byte ALIGN_CENTER = 2;
    public static final byte ALIGN_BOTTOM = 3;
    public static final byte ALIGN_END = 4;
    public static final byte ALIGN_SPREAD = 5;
    public static final byte ALIGN_JUSTIFY = 6;
    public static final byte ALIGN_FILL = 7;
    /**
     * Values for side. isVerticalSide and the branches in routeEdge test side against 0 and 2, so
     * 0 (the default, which no SIDE_ constant names) and SIDE_BOTTOM take the x-stacking branch
     * and every other value takes the y-stacking one.
     */
    public static final byte SIDE_TOP = 1;
    public static final byte SIDE_BOTTOM = 2;
    public static final byte SIDE_LEFT = 3;
    public static final byte SIDE_RIGHT = 4;
    /**
     * Compared against side in isVerticalSide, mirrorOffset and mirrorOffsetAlt, where only their
     * numeric values 0 to 3 matter.
     */
    private static final int FLAG_NONE = 0;
    private static final int FLAG_FIRST = 1;
    private static final int FLAG_MIDDLE = 2;
    private static final int FLAG_LAST = 3;
    /**
     * In the side 0/2 branch width is the node's gap from the base line, the minimum band space in
     * MODE_DEFAULT, and half of it offsets alignments 6 and 7; in the other branch it is the gap
     * between successive children. applyLabelPosition uses its half and quarter as vertical
     * offsets.
     */
    private double width;
    /**
     * Mirror of width: node gap and minimum band space in the y-stacking branch, child gap in the
     * other one, and the source of the horizontal offsets in applyLabelPosition.
     */
    private double height;
    /**
     * Read only in MODE_DEFAULT: the space kept on each side of the bend band; both add to the
     * required space and bound where the band's center may lie.
     */
    private double topSpacing;
    private double bottomSpacing;
    /**
     * Read only in MODE_DEFAULT: the band width is max(largest deviation × distanceFactor,
     * minDistance), and it is used only when that deviation is above zero.
     */
    private double distanceFactor;
    private double minDistance;
    /**
     * These initial values never survive construction, since every constructor chains to the
     * nine-argument one and assigns all three.
     */
    private byte side = 0;
    private byte alignment = 1;
    private byte mode = 1;
    /**
     * Static, so every instance returns the same two objects: ascendingComparator orders edges by
     * their source node's y and descendingComparator by its x.
     */
    private static final Comparator ascendingComparator = new OrderComparator(true);
    private static final Comparator descendingComparator = new OrderComparator(false);

    /**
     * Defaults to side 0, alignment 2 (the centering case), MODE_DEFAULT, width and height 40, and
     * zero spacing, factor and minimum, so in MODE_DEFAULT the band is 0 wide and both bends end
     * at 20 (40 - min(40, 20) = 20, then (20 + 20) * 0.5).
     */
    public PlacementUtils() { this((byte)0, (byte)2, (byte)1, 40.0D, 40.0D); }

    /**
     * Uses alignment 2 (centering) and MODE_DEFAULT, with zero spacing, factor and minimum.
     */
    public PlacementUtils(byte side, double width, double height)
    {
        this(side, (byte)2, (byte)1, width, height);
    }

    /**
     * Uses MODE_DEFAULT with zero spacing, factor and minimum.
     */
    public PlacementUtils(byte side, byte alignment, double width, double height) {
        this(side, alignment, (byte)1, width, height);
    }

    /**
     * Leaves topSpacing, bottomSpacing, distanceFactor and minDistance at 0.
     */
    public PlacementUtils(byte side, byte alignment, byte mode, double width, double height) {
        this(side, alignment, mode, width, height, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Stores every value without checks. An alignment outside the listed cases falls to the
     * centering branch, and a mode other than 1, 2 or 3 still resets paths in routeEdge but makes
     * positionLabel add no point.
     */
    public PlacementUtils(byte side, byte alignment, byte mode, double width, double height, double topSpacing, double bottomSpacing, double distanceFactor, double minDistance)
    {
        this.side = side;
        this.alignment = alignment;
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.topSpacing = topSpacing;
        this.bottomSpacing = bottomSpacing;
        this.distanceFactor = distanceFactor;
        this.minDistance = minDistance;
    }

    /**
     * Places node's children and rebuilds its out-edge paths, then returns the node's data with
     * the children's combined data merged in. A childless node skips placement and only gets the
     * label step; defaultSide is used only by that step.
     */
    protected EdgeDataInfo routeEdge(Node node, byte defaultSide) {
        // Read once so every branch in this call sees the same value; the comments below follow
        // the path taken when it is false.
        boolean trapFlag = AbstractAligner.trapFlag;
        MutableBounds nodeLayout = this.layoutGraph.getNodeLayout(node);
        EdgeDataInfo firstEdgeData;
        placement: {
            // Without out-edges there is nothing to place, so the node's data goes straight to the
            // label step.
            if (node.outDegree() == 0) {
                firstEdgeData = getEndData(node);
                if (!trapFlag) {
                    break placement;
                }
            }
            // Becomes the first child's data object and then absorbs each later child, so after
            // the loop it spans all children.
            EdgeDataInfo edgeDataInfo = null;
            firstEdgeData = getEndData(node);
            Rectangle2D bounds = firstEdgeData.getBounds();
            // Stay 0 unless MODE_DEFAULT computes them below; placeLabelAt receives them for every
            // out-edge either way.
            double secondBend = 0.0D;
            double firstBend = 0.0D;
            if (isVerticalSide())
            {
                // Reference point for the distance-based offsets, built from the most negative and
                // most positive finite doubles.
                Point3 base = new Point3(-1.7976931348623157E308D, Double.MAX_VALUE, 0.0D);

                // Only side 0 is flipped here; flip picks which way the node and children are
                // offset and makes the MODE_DEFAULT bend values negative.
                boolean flip = this.side == 0;
                Point3 lastPoint = null;
                double lastCenterX = 0.0D;
                int counter = 0;
                // Index of the middle child, or of the first of the two middle ones when the count
                // is even: 3 children give 1, and 4 give 4/2 - 1 = 1, with the median then taken
                // between indices 1 and 2.
                int indexToCenter = ((node.outDegree() % 2 == 1) ? (node.outDegree() - 1) / 2 : node.outDegree() / 2 - 1);
                boolean evenEdgeCount = node.outDegree() % 2 == 0;

                // move the node to its side of the base line
                if (flip) {
                    firstEdgeData.setOffset(0.0D, firstEdgeData.getPoint(2).distanceTo(base) - this.width);
                    if (trapFlag) {
                        firstEdgeData.setOffset(0.0D, -base.distanceTo(firstEdgeData.getPoint(0)) + this.width);
                    }
                }
                else {
                    firstEdgeData.setOffset(0.0D, -base.distanceTo(firstEdgeData.getPoint(0)) + this.width);
                }

                // Start at the node's own y and widen to the extreme y of all out-edge source
                // points; only alignments 6 and 7 read them, through mirrorOffset.
                double minY = this.layoutGraph.getY(node);
                double maxY = minY;
                // One slot per out-edge, in the same edge order as the MODE_DEFAULT walk further
                // down, holding each child's center x after it has been lined up.
                double[] edgeXs = new double[node.outDegree()];
                Edge edge = node.getFirstEdge();
                double loopResult;
                // line up the children one after another and remember their connector positions
                while (true) {
                    if (edge != null) {
                        EdgeDataInfo currentEdgeData = getStartData(edge.getTarget());
                        Point2 edgeLocation = this.layoutGraph.getSourcePoint(edge);
                        // loopResult stands in for minY in the comparison below; when the edges
                        // run out it is set to 0, which becomes the node's default y offset.
                        loopResult = minY;
                        if (trapFlag) {
                            break;
                        }
                        if (loopResult > edgeLocation.getY()) {
                            minY = edgeLocation.getY();
                        }
                        if (maxY < edgeLocation.getY()) {
                            maxY = edgeLocation.getY();
                        }
                        if (flip) {
                            currentEdgeData.setOffset(0.0D, -base.distanceTo(currentEdgeData.getPoint(0)));
                            if (trapFlag) {
                                currentEdgeData.setOffset(0.0D, currentEdgeData.getPoint(2).distanceTo(base));
                            }
                        }
                        else
                        {
                            currentEdgeData.setOffset(0.0D, currentEdgeData.getPoint(2).distanceTo(base));
                        }

                        currentEdgeData.setBounds(currentEdgeData.getCenterX(), currentEdgeData.getCenterY(), currentEdgeData.getCenterX(), 0.0D);

                        // The first child stays where it is. Each later one is shifted along x by
                        // height minus the distance from point 1 of the children placed so far
                        // (lastPoint collects them) to its own point 3.
                        if (lastPoint == null) {
                            lastPoint = currentEdgeData.getPoint(1);
                            if (trapFlag) {
                                currentEdgeData.setOffset(-lastPoint.distanceTo(currentEdgeData.getPoint(3)) + this.height, 0.0D);
                                lastPoint.set(currentEdgeData.getPoint(1));
                            }
                        }
                        else
                        {
                            currentEdgeData.setOffset(-lastPoint.distanceTo(currentEdgeData.getPoint(3)) + this.height, 0.0D);
                            lastPoint.extend(currentEdgeData.getPoint(1));
                        }

                        // Read only after the stacking offset so the recorded value is the child's
                        // placed center, which MODE_DEFAULT compares against the edge's source
                        // point.
                        edgeXs[counter] = currentEdgeData.getCenterX();

                        // Later mergeFrom calls are made on this same first child's object rather
                        // than on a fresh one.
                        if (edgeDataInfo == null) {
                            edgeDataInfo = currentEdgeData;
                            if (trapFlag) {
                                edgeDataInfo.mergeFrom(currentEdgeData);
                            }
                        }
                        else {
                            edgeDataInfo.mergeFrom(currentEdgeData);
                        }
                        // median connector of the children
                        median: {
                            // For 4 children centered at 10, 30, 70 and 90, counter 1 stores 30
                            // and counter 2 turns it into (30 + 70) * 0.5 = 50.
                            if (evenEdgeCount) {
                                if (counter == indexToCenter) {
                                    lastCenterX = currentEdgeData.getCenterX();
                                    if (!trapFlag) {
                                        break median;
                                    }
                                }
                                if (counter != indexToCenter + 1) {
                                    break median;
                                }
                                lastCenterX = (lastCenterX + currentEdgeData.getCenterX()) * 0.5D;
                                if (!trapFlag) {
                                    break median;
                                }
                            }
                            // With an odd count only the single middle child sets it, for example
                            // counter 1 of 3.
                            if (counter == indexToCenter) {
                                lastCenterX = currentEdgeData.getCenterX();
                            }
                        }

                        // Except in MODE_FIXED, the old path of every child edge is cleared here.
                        // The new paths are built only after all children are placed.
                        if (this.mode != MODE_FIXED) {
                            resetLabel(null, currentEdgeData, edge);
                        }

                        edge = edge.getNextEdge();
                        counter++;
                        if (!trapFlag) {
                            continue;
                        }
                    }
                    loopResult = 0.0D;
                    break;
                }

                // Stays 0, the loop's final value, unless alignment 6 or 7 replaces it.
                double defaultOffsetY = loopResult;
                double d;
                // d is the x offset for the node. With children spanning 100 to 300, node bounds
                // 40 to 80 and height 10: case 1 gives 100 - 40 = 60, case 4 gives 300 - 80 = 220,
                // the default gives 200 - 60 = 140, case 0 gives 100 - 80 - 10 = 10 and case 5
                // gives 300 - 40 + 10 = 270.
                switch (this.alignment)
                {
                case 0:
                    d = edgeDataInfo.getMinX() - bounds.getMaxX() - this.height;
                    break;
                case 1:
                    d = edgeDataInfo.getMinX() - bounds.getX();
                    break;
                case 3:
                    // Uses the median connector found in the loop, which differs from the span
                    // center whenever the children are of unequal size.
                    d = lastCenterX - bounds.getCenterX();
                    break;
                case 4:
                    d = edgeDataInfo.getMaxX() - bounds.getMaxX();
                    break;
                case 5:
                    d = edgeDataInfo.getMaxX() - bounds.getMinX() + this.height;
                    break;
                // Same x offset as case 5, plus a y offset from mirrorOffset shifted by half of
                // width: minus when flipped, plus when not. With MODE_DEFAULT, node y 50 and width
                // 40, flipped gives -50 - 20 = -70.
                case 6:
                    d = edgeDataInfo.getMaxX() - bounds.getMinX() + this.height;
                    if (flip) {
                        defaultOffsetY = mirrorOffset(this.layoutGraph.getY(node), minY, maxY) -
                          this.width * 0.5D;
                        if (!trapFlag) break;
                    }
                    defaultOffsetY = mirrorOffset(this.layoutGraph.getY(node), minY, maxY) +
                      this.width * 0.5D;
                    break;
                // Same x offset as case 0 with the same y rule as case 6.
                case 7:
                    d = edgeDataInfo.getMinX() - bounds.getMaxX() - this.height;
                    if (flip) {
                        defaultOffsetY = mirrorOffset(this.layoutGraph.getY(node), minY, maxY) -
                          this.width * 0.5D;
                        if (!trapFlag) break;
                    }
                    defaultOffsetY = mirrorOffset(this.layoutGraph.getY(node), minY, maxY) +
                      this.width * 0.5D;
                    break;
                default:
                    d = (edgeDataInfo.getMaxX() + edgeDataInfo.getMinX()) * 0.5D - bounds.getCenterX();
                    break;
                }

                // Applies both offsets in one call; the y part is 0 for every alignment except 6
                // and 7.
                firstEdgeData.setOffset(d, defaultOffsetY);
                // Only MODE_DEFAULT makes room for a band between the node and its children,
                // through which each edge runs with two bends.
                if (this.mode == MODE_DEFAULT)
                {
                    int index = 0;
                    // Largest x distance between an out-edge's source point and its child's
                    // recorded center; it stays 0 when every source x equals its child's center x.
                    double maxDeviation = 0.0D;
                    Edge current = firstEdgeData.getNode().getFirstEdge();
                    while (true) {
                        double distance;
                        measure: {
                            if (current != null) {
                                // Index i here pairs with edgeXs[i], since both walks follow
                                // getFirstEdge and getNextEdge in order.
                                maxDeviation = Math.max(maxDeviation, Math.abs(this.layoutGraph.getSourcePoint(current).x - edgeXs[index]));
                                current = current.getNextEdge();
                                index++;
                                if (trapFlag) {
                                    distance = 0.0D;
                                    break measure;
                                }
                                if (!trapFlag) {
                                    continue;
                                }
                            }
                            // With distanceFactor 0.5 and minDistance 10, a deviation of 8 gives
                            // max(4, 10) = 10 and one of 30 gives 15; with no deviation the band
                            // is 0 and minDistance is not applied.
                            if (maxDeviation > 0.0D) {
                                distance = Math.max(maxDeviation * this.distanceFactor, this.minDistance);
                                if (trapFlag) {
                                    distance = 0.0D;
                                }
                            }
                            else {
                                distance = 0.0D;
                            }
                        }
                        // Band plus both spacings, never less than width. With width 40, spacings
                        // 10 and 5 and distance 20, required is 35 and available is 40; a required
                        // space of 60 would instead offset the node by 60 - 40 = 20.
                        double requiredSpace = distance + this.topSpacing + this.bottomSpacing;
                        double availableSpace = Math.max(this.width, requiredSpace);
                        if (flip) {
                            // Flipped, with the example numbers: the node's y offset is -40 + 40 =
                            // 0, alignedCenter = (-40 + min(15, 10) - min(10, 10)) * 0.5 = -20, so
                            // firstBend = -30 and secondBend = -10.
                            firstEdgeData.setOffset(0.0D, -availableSpace + this.width);

                            double alignedCenter =
                              (-availableSpace + Math.min(availableSpace - this.bottomSpacing - distance, Math.max((availableSpace - distance) * 0.5D, this.topSpacing)) + -Math.min(availableSpace - this.topSpacing - distance, Math.max((availableSpace - distance) * 0.5D, this.bottomSpacing))) *
                              0.5D;

                            firstBend = alignedCenter - distance * 0.5D;
                            secondBend = alignedCenter + distance * 0.5D;
                            if (!trapFlag) {
                                break;
                            }
                        }
                        // Unflipped, the same numbers give alignedCenter 40 - 10 = 30, then (10 +
                        // 30) * 0.5 = 20, so firstBend = 30 and secondBend = 10, the mirror of the
                        // flipped result.
                        firstEdgeData.setOffset(0.0D, availableSpace - this.width);

                        double alignedCenter =
                          availableSpace - Math.min(availableSpace - this.bottomSpacing - distance, Math.max((availableSpace - distance) * 0.5D, this.topSpacing));

                        alignedCenter =
                          (Math.min(availableSpace - this.topSpacing - distance, Math.max((availableSpace - distance) * 0.5D, this.bottomSpacing)) + alignedCenter) *
                          0.5D;

                        firstBend = alignedCenter + distance * 0.5D;
                        secondBend = alignedCenter - distance * 0.5D;
                        break;
                    }
                }

                // The children's combined data goes into the node's data only after all of the
                // node's offsets above.
                firstEdgeData.mergeFrom(edgeDataInfo);
            } else {
                // Mirror of the branch above with x and y swapped: only side 1 is flipped,
                // children line up along y with width as their gap, and the node is offset along x
                // with height as its gap.
                boolean flip = this.side == 1;

                Point3 base = new Point3(-1.7976931348623157E308D, Double.MAX_VALUE, 0.0D);

                Point3 lastPoint = null;
                double lastCenterY = 0.0D;
                int counter = 0;
                // Same middle-index rule as in the other branch.
                int indexToCenter = ((node.outDegree() % 2 == 1) ? (node.outDegree() - 1) / 2 : node.outDegree() / 2 - 1);
                boolean evenEdgeCount = node.outDegree() % 2 == 0;

                // move the node to its side of the base line
                if (flip) {
                    firstEdgeData.setOffset(-base.distanceTo(firstEdgeData.getPoint(3)) + this.height, 0.0D);
                    if (trapFlag) {
                        firstEdgeData.setOffset(firstEdgeData.getPoint(1).distanceTo(base) - this.height, 0.0D);
                    }
                }
                else {
                    firstEdgeData.setOffset(firstEdgeData.getPoint(1).distanceTo(base) - this.height, 0.0D);
                }

                // Track the extreme x of the source points, starting at the node's x; only
                // alignments 6 and 7 read them, through mirrorOffsetAlt.
                double minX = this.layoutGraph.getX(node);
                double maxX = minX;
                double[] edgeYs = new double[node.outDegree()];
                Edge edge = node.getFirstEdge();
                double loopResult;
                // line up the children one after another and remember their connector positions
                while (true) {
                    if (edge != null) {
                        EdgeDataInfo currentEdgeData = getStartData(edge.getTarget());
                        Point2 edgeLocation = this.layoutGraph.getSourcePoint(edge);
                        loopResult = minX;
                        if (trapFlag) {
                            break;
                        }
                        if (loopResult > edgeLocation.getX()) {
                            minX = edgeLocation.getX();
                        }
                        if (maxX < edgeLocation.getX()) {
                            maxX = edgeLocation.getX();
                        }
                        if (flip) {
                            currentEdgeData.setOffset(currentEdgeData.getPoint(1).distanceTo(base), 0.0D);
                            if (trapFlag) {
                                currentEdgeData.setOffset(-base.distanceTo(currentEdgeData.getPoint(3)), 0.0D);
                            }
                        }
                        else
                        {
                            currentEdgeData.setOffset(-base.distanceTo(currentEdgeData.getPoint(3)), 0.0D);
                        }

                        currentEdgeData.setBounds(currentEdgeData.getCenterX(), currentEdgeData.getCenterY(), 0.0D, currentEdgeData.getCenterY());

                        // Same stacking as in the other branch, along y: the first child keeps its
                        // place and each later one is offset by width minus the distance from the
                        // running point 2 to its own point 0.
                        if (lastPoint == null) {
                            lastPoint = currentEdgeData.getPoint(2);
                            if (trapFlag) {
                                currentEdgeData.setOffset(0.0D, -lastPoint.distanceTo(currentEdgeData.getPoint(0)) + this.width);
                                lastPoint.set(currentEdgeData.getPoint(2));
                            }
                        }
                        else
                        {
                            currentEdgeData.setOffset(0.0D, -lastPoint.distanceTo(currentEdgeData.getPoint(0)) + this.width);
                            lastPoint.extend(currentEdgeData.getPoint(2));
                        }

                        edgeYs[counter] = currentEdgeData.getCenterY();

                        if (edgeDataInfo == null) {
                            edgeDataInfo = currentEdgeData;
                            if (trapFlag) {
                                edgeDataInfo.mergeFrom(currentEdgeData);
                            }
                        }
                        else {
                            edgeDataInfo.mergeFrom(currentEdgeData);
                        }
                        // median connector of the children
                        median: {
                            if (evenEdgeCount) {
                                if (counter == indexToCenter) {
                                    lastCenterY = currentEdgeData.getCenterY();
                                    if (!trapFlag) {
                                        break median;
                                    }
                                }
                                if (counter != indexToCenter + 1) {
                                    break median;
                                }
                                lastCenterY = (lastCenterY + currentEdgeData.getCenterY()) * 0.5D;
                                if (!trapFlag) {
                                    break median;
                                }
                            }
                            if (counter == indexToCenter) {
                                lastCenterY = currentEdgeData.getCenterY();
                            }
                        }

                        if (this.mode != MODE_FIXED) {
                            resetLabel(null, currentEdgeData, edge);
                        }

                        edge = edge.getNextEdge();
                        counter++;
                        if (!trapFlag) {
                            continue;
                        }
                    }
                    loopResult = 0.0D;
                    break;
                }

                double defaultOffsetX = loopResult;
                double d;
                // with the trap flag set, each case continues into the next one
                switch (this.alignment)
                {
                // Cases are listed in another order, but each ends at its own break, so without
                // the flag they match the other branch with y for x and width for height. Cases 6
                // and 7 here subtract half of height when not flipped, the reverse of the other
                // branch's sign rule.
                default:
                    d = (edgeDataInfo.getMaxY() + edgeDataInfo.getMinY()) * 0.5D - bounds.getCenterY();
                    if (!trapFlag) break;
                case 3:
                    d = lastCenterY - bounds.getCenterY();
                    if (!trapFlag) break;
                case 1:
                    d = edgeDataInfo.getMinY() - bounds.getY();
                    if (!trapFlag) break;
                case 4:
                    d = edgeDataInfo.getMaxY() - bounds.getMaxY();
                    if (!trapFlag) break;
                case 5:
                    d = edgeDataInfo.getMaxY() - bounds.getMinY() + this.width;
                    if (!trapFlag) break;
                case 0:
                    d = edgeDataInfo.getMinY() - bounds.getMaxY() - this.width;
                    if (!trapFlag) break;
                case 6:
                    d = edgeDataInfo.getMaxY() - bounds.getMinY() + this.width;
                    if (!flip) {
                        defaultOffsetX = mirrorOffsetAlt(this.layoutGraph.getX(node), minX, maxX) -
                          this.height * 0.5D;
                        if (!trapFlag) break;
                    }
                    defaultOffsetX = mirrorOffsetAlt(this.layoutGraph.getX(node), minX, maxX) +
                      this.height * 0.5D;
                    if (!trapFlag) break;
                case 7:
                    d = edgeDataInfo.getMinY() - bounds.getMaxY() - this.width;
                    if (!flip) {
                        defaultOffsetX = mirrorOffsetAlt(this.layoutGraph.getX(node), minX, maxX) -
                          this.height * 0.5D;
                        if (trapFlag) {
                            defaultOffsetX = mirrorOffsetAlt(this.layoutGraph.getX(node), minX, maxX) +
                              this.height * 0.5D;
                        }
                    }
                    else {
                        defaultOffsetX = mirrorOffsetAlt(this.layoutGraph.getX(node), minX, maxX) +
                          this.height * 0.5D;
                    }
                }
                // Arguments are (defaultOffsetX, d), the reverse of the other branch, because here
                // d is the y offset.
                firstEdgeData.setOffset(defaultOffsetX, d);
                // Same band computation along x with height as the minimum space; here the
                // negative bends belong to the unflipped case, every side other than 1.
                if (this.mode == MODE_DEFAULT)
                {
                    int index = 0;
                    double maxDeviation = 0.0D;
                    Edge current = firstEdgeData.getNode().getFirstEdge();
                    while (true) {
                        double distance;
                        measure: {
                            if (current != null) {
                                // Compares each source point's y with its child's recorded center
                                // y.
                                maxDeviation = Math.max(maxDeviation, Math.abs(this.layoutGraph.getSourcePoint(current).y - edgeYs[index]));
                                current = current.getNextEdge();
                                index++;
                                if (trapFlag) {
                                    distance = 0.0D;
                                    break measure;
                                }
                                if (!trapFlag) {
                                    continue;
                                }
                            }
                            if (maxDeviation > 0.0D) {
                                distance = Math.max(maxDeviation * this.distanceFactor, this.minDistance);
                                if (trapFlag) {
                                    distance = 0.0D;
                                }
                            }
                            else {
                                distance = 0.0D;
                            }
                        }
                        double requiredSpace = distance + this.topSpacing + this.bottomSpacing;
                        double availableSpace = Math.max(this.height, requiredSpace);
                        if (!flip) {
                            firstEdgeData.setOffset(-availableSpace + this.height, 0.0D);

                            double alignedCenter =
                              (-availableSpace + Math.min(availableSpace - this.bottomSpacing - distance, Math.max((availableSpace - distance) * 0.5D, this.topSpacing)) + -Math.min(availableSpace - this.topSpacing - distance, Math.max((availableSpace - distance) * 0.5D, this.bottomSpacing))) *
                              0.5D;

                            firstBend = alignedCenter - distance * 0.5D;
                            secondBend = alignedCenter + distance * 0.5D;
                            if (!trapFlag) {
                                break;
                            }
                        }
                        firstEdgeData.setOffset(availableSpace - this.height, 0.0D);

                        double alignedCenter =
                          availableSpace - Math.min(availableSpace - this.bottomSpacing - distance, Math.max((availableSpace - distance) * 0.5D, this.topSpacing));

                        alignedCenter =
                          (Math.min(availableSpace - this.topSpacing - distance, Math.max((availableSpace - distance) * 0.5D, this.bottomSpacing)) + alignedCenter) *
                          0.5D;

                        firstBend = alignedCenter + distance * 0.5D;
                        secondBend = alignedCenter - distance * 0.5D;
                        break;
                    }
                }

                firstEdgeData.mergeFrom(edgeDataInfo);
            }

            // Every out-edge gets the same two bend values; placeLabelAt takes secondBend before
            // firstBend, matching its parameter order, and applyEdge is then called on the node's
            // data for that edge.
            Edge edge = node.getFirstEdge();
            while (edge != null) {
                placeLabelAt(nodeLayout, getStartData(edge.getTarget()), edge, secondBend, firstBend);

                firstEdgeData.applyEdge(this.layoutGraph, edge);
                edge = edge.getNextEdge();
                if (trapFlag) {
                    return firstEdgeData;
                }
            }
        }
        // The label step runs for every node, childless ones included, whenever firstInEdge() returns
        // an edge.
        if (node.firstInEdge() != null) {
            // Only the node's first in-edge is used, with defaultSide passed through unchanged.
            LayoutPath layout = this.layoutGraph.getEdgeLayout(node.firstInEdge());
            applyLabelPosition(this.layoutGraph, node, nodeLayout, firstEdgeData, node.firstInEdge(), layout, defaultSide);
        }

        // For a childless node this is getEndData's result, with any positions applyLabelPosition
        // set.
        return firstEdgeData;
    }

    /**
     * True only for side 0 and 2, the values of FLAG_NONE and FLAG_MIDDLE; routeEdge and
     * getComparator2 both branch on it.
     */
    private boolean isVerticalSide() {
        return (this.side == FLAG_NONE) || (this.side == FLAG_MIDDLE);
    }

    /**
     * Negated y offset for alignments 6 and 7 in the side 0/2 branch: MODE_DEFAULT uses the node's
     * own coordinate, otherwise side 0 uses the largest source y and side 2 the smallest. Node y
     * 50, sources 20 to 80, mode 2 and side 0 give -80.
     */
    private double mirrorOffset(double nodeCoordinate, double min, double max) {
        if (1 == this.mode) {
            return -nodeCoordinate;
        }
        switch (this.side)
        {
        case FLAG_NONE:
            return -max;
        case FLAG_MIDDLE:
            return -min;
        case FLAG_FIRST:
        case FLAG_LAST:
        default:
            return -nodeCoordinate;
        }
    }

    /**
     * Counterpart for the other branch: outside MODE_DEFAULT side 1 uses the smallest source x and
     * side 3 the largest, and any other case uses the node's x. Node x 50, sources 20 to 80, mode
     * 2 and side 1 give -20.
     */
    private double mirrorOffsetAlt(double nodeCoordinate, double min, double max) {
        if (1 == this.mode) {
            return -nodeCoordinate;
        }
        switch (this.side)
        {
        case FLAG_FIRST:
            return -min;
        case FLAG_LAST:
            return -max;
        case FLAG_NONE:
        case FLAG_MIDDLE:
        default:
            return -nodeCoordinate;
        }
    }

    /**
     * Positions the node's data next to its layout box according to which ends the in-edge's arrow
     * has, with offsets chosen by this.side and defaultSide. It does nothing when defaultSide is
     * -1 or -2, and getEdgeType returns -2 in MODE_FIXED.
     */
    protected void applyLabelPosition(LayoutGraph graph, Node node, MutableBounds layout, EdgeDataInfo edgeData, Edge edge, LayoutPath path, byte defaultSide)
    {
        boolean trapFlag = AbstractAligner.trapFlag;
        if ((defaultSide != -2) && (defaultSide != -1)) {
            // A missing arrow end is replaced by one created from ArrowEnd.ANY, so the checks
            // below always have an object to ask.
            ArrowEnd arrow = ArrowEnd.getArrowEnd(graph, edge);
            if (arrow == null) {
                arrow = ArrowEnd.create(ArrowEnd.ANY);
            }

            // With width and height 40, the halves are 20 and the quarters 10. The width parts
            // offset positions along y and the height parts along x.
            double nodeRight = layout.getX() + layout.getWidth();
            double nodeBottom = layout.getY() + layout.getHeight();
            double halfWidth = this.width * 0.5D;
            double halfHeight = this.height * 0.5D;
            double quarterWidth = this.width * 0.25D;
            double quarterHeight = this.height * 0.25D;
            // with the trap flag set, each side continues into the next one
            switch (this.side) {
            // side 1, defaultSide 0 or 3: the checks run left, bottom, right and the first true
            // one applies. A left arrow goes halfHeight past the data's right edge, a right arrow
            // quarterHeight before the node's left edge; defaultSide 3 then sets two more
            // positions halfWidth above the data's top.
            case 1:
                switch (defaultSide) {
                case 0:
                case 3:
                    arrows: {
                        if (arrow.isLeftArrow()) {
                            edgeData.setPosition(edgeData.getMaxX() + halfHeight, edgeData.getCenterY());
                            if (!trapFlag) break arrows;
                        }
                        if (arrow.isBottomArrow()) {
                            edgeData.setPosition(edgeData.getCenterX(), nodeBottom + halfWidth);
                            edgeData.setPosition(edgeData.getMaxX() + halfHeight, edgeData.getCenterY());
                            if (!trapFlag) break arrows;
                        }
                        if (arrow.isRightArrow()) {
                            edgeData.setPosition(layout.getX() - quarterHeight, edgeData.getCenterY());
                        }
                    }
                    if (defaultSide != 3) break;
                    edgeData.setPosition(edgeData.getCenterX(), edgeData.getMinY() - halfWidth);
                    edgeData.setPosition(edgeData.getMinX(), edgeData.getMinY() - halfWidth);
                    if (!trapFlag) break;
                // defaultSide 1 checks top, bottom, then right; only the first true check applies,
                // and a right arrow sets two positions, the last halfWidth above the node.
                case 1:
                    if (arrow.isTopArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), layout.getY() - halfWidth);
                        if (!trapFlag) break;
                    }
                    if (arrow.isBottomArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), nodeBottom + halfWidth);
                        if (!trapFlag) break;
                    }
                    if (!arrow.isRightArrow()) break;
                    edgeData.setPosition(layout.getX() - quarterHeight, edgeData.getCenterY());
                    edgeData.setPosition(edgeData.getCenterX(), layout.getY() - halfWidth);
                    if (!trapFlag) break;
                // defaultSide 2 checks left, top, then right with the same offsets as defaultSide
                // 0 uses.
                case 2:
                    if (arrow.isLeftArrow()) {
                        edgeData.setPosition(edgeData.getMaxX() + halfHeight, edgeData.getCenterY());
                        if (!trapFlag) break;
                    }
                    if (arrow.isTopArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), layout.getY() - halfWidth);
                        edgeData.setPosition(edgeData.getMaxX() + halfHeight, edgeData.getCenterY());
                        if (!trapFlag) break;
                    }
                    if (arrow.isRightArrow()) {
                        edgeData.setPosition(layout.getX() - quarterHeight, edgeData.getCenterY());
                    }
                }
                if (!trapFlag) break;
            // side 3 mirrors side 1 across the node: a left arrow goes quarterHeight past the
            // node's right edge, a right arrow halfHeight before its left edge, and defaultSide 1
            // takes the extra step that defaultSide 3 takes for side 1.
            case 3:
                switch (defaultSide) {
                case 0:
                case 1:
                    arrows: {
                        if (arrow.isLeftArrow()) {
                            edgeData.setPosition(nodeRight + quarterHeight, edgeData.getCenterY());
                            if (!trapFlag) break arrows;
                        }
                        if (arrow.isBottomArrow()) {
                            edgeData.setPosition(edgeData.getCenterX(), nodeBottom + halfWidth);
                            edgeData.setPosition(edgeData.getMinX() - halfHeight, edgeData.getCenterY());
                            if (!trapFlag) break arrows;
                        }
                        if (arrow.isRightArrow()) {
                            edgeData.setPosition(layout.getX() - halfHeight, edgeData.getCenterY());
                        }
                    }
                    if (defaultSide != 1) break;
                    edgeData.setPosition(edgeData.getCenterX(), edgeData.getMinY() - halfWidth);
                    edgeData.setPosition(edgeData.getMaxX(), edgeData.getMinY() - halfWidth);
                    if (!trapFlag) break;
                case 3:
                    if (arrow.isTopArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), layout.getY() - halfWidth);
                        if (!trapFlag) break;
                    }
                    if (arrow.isBottomArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), nodeBottom + halfWidth);
                        if (!trapFlag) break;
                    }
                    if (!arrow.isLeftArrow()) break;
                    edgeData.setPosition(nodeRight + quarterHeight, edgeData.getCenterY());
                    edgeData.setPosition(edgeData.getCenterX(), layout.getY() - halfWidth);
                    if (!trapFlag) break;
                case 2:
                    if (arrow.isLeftArrow()) {
                        edgeData.setPosition(nodeRight + quarterHeight, edgeData.getCenterY());
                        if (!trapFlag) break;
                    }
                    if (arrow.isTopArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), layout.getY() - halfWidth);
                        edgeData.setPosition(edgeData.getMinX() - halfHeight, edgeData.getCenterY());
                        if (!trapFlag) break;
                    }
                    if (arrow.isRightArrow()) {
                        edgeData.setPosition(edgeData.getMinX() - quarterHeight, edgeData.getCenterY());
                    }
                }
                if (!trapFlag) break;
            // side 0 handles defaultSide 0 to 3: 0 and 1 place against the node's box, 2 and 3
            // check left, top and bottom, and defaultSide 2 then adds two positions halfHeight
            // left of the data's minimum x.
            case 0:
                switch (defaultSide) {
                case 0:
                    if (arrow.isLeftArrow()) {
                        edgeData.setPosition(nodeRight + halfHeight, edgeData.getCenterY());
                        if (!trapFlag) break;
                    }
                    if (arrow.isBottomArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), nodeBottom + quarterWidth);
                        edgeData.setPosition(layout.getX() - halfHeight, edgeData.getCenterY());
                        if (!trapFlag) break;
                    }
                    if (!arrow.isRightArrow()) break;
                    edgeData.setPosition(layout.getX() - halfHeight, edgeData.getCenterY());
                    if (!trapFlag) break;
                case 1:
                    if (arrow.isTopArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), layout.getY() - halfWidth);
                        if (!trapFlag) break;
                    }
                    if (arrow.isBottomArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), nodeBottom + quarterWidth);
                        if (!trapFlag) break;
                    }
                    if (!arrow.isRightArrow()) break;
                    edgeData.setPosition(layout.getX() - halfHeight, edgeData.getCenterY());
                    edgeData.setPosition(edgeData.getCenterX(), edgeData.getMinY() - halfWidth);
                    if (!trapFlag) break;
                case 2:
                case 3:
                    arrows: {
                        if (arrow.isLeftArrow()) {
                            edgeData.setPosition(nodeRight + halfHeight, edgeData.getCenterY());
                            edgeData.setPosition(edgeData.getCenterX(), edgeData.getMinY() - halfWidth);
                            if (!trapFlag) break arrows;
                        }
                        if (arrow.isTopArrow()) {
                            edgeData.setPosition(edgeData.getCenterX(), layout.getY() - halfWidth);
                            if (!trapFlag) break arrows;
                        }
                        if (arrow.isBottomArrow()) {
                            edgeData.setPosition(edgeData.getCenterX(), nodeBottom + quarterWidth);
                        }
                    }
                    if (defaultSide == 2) {
                        edgeData.setPosition(edgeData.getMinX() - halfHeight, edgeData.getCenterY());
                        edgeData.setPosition(edgeData.getMinX() - halfHeight, edgeData.getMaxY());
                    }
                }
                if (!trapFlag) break;
            // side 2 reverses side 0 vertically: a top arrow goes quarterWidth above the node,
            // bottom offsets use halfWidth, and the extra two positions come for defaultSide 0
            // instead of 2.
            case 2:
                switch (defaultSide) {
                case 2:
                    if (arrow.isLeftArrow()) {
                        edgeData.setPosition(nodeRight + halfHeight, edgeData.getCenterY());
                        if (!trapFlag) break;
                    }
                    if (arrow.isTopArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), layout.getY() - quarterWidth);
                        edgeData.setPosition(layout.getX() - halfHeight, edgeData.getCenterY());
                        if (!trapFlag) break;
                    }
                    if (!arrow.isRightArrow()) break;
                    edgeData.setPosition(layout.getX() - halfHeight, edgeData.getCenterY());
                    if (!trapFlag) break;
                case 1:
                    if (arrow.isTopArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), layout.getY() - quarterWidth);
                        if (!trapFlag) break;
                    }
                    if (arrow.isBottomArrow()) {
                        edgeData.setPosition(edgeData.getCenterX(), edgeData.getMaxY() + halfWidth);
                        if (!trapFlag) break;
                    }
                    if (!arrow.isRightArrow()) break;
                    edgeData.setPosition(layout.getX() - halfHeight, edgeData.getCenterY());
                    edgeData.setPosition(edgeData.getCenterX(), edgeData.getMaxY() + halfWidth);
                    if (!trapFlag) break;
                case 0:
                case 3:
                    arrows: {
                        if (arrow.isLeftArrow()) {
                            edgeData.setPosition(nodeRight + halfHeight, edgeData.getCenterY());
                            edgeData.setPosition(edgeData.getCenterX(), edgeData.getMaxY() + halfWidth);
                            if (!trapFlag) break arrows;
                        }
                        if (arrow.isTopArrow()) {
                            edgeData.setPosition(edgeData.getCenterX(), layout.getY() - quarterWidth);
                            if (!trapFlag) break arrows;
                        }
                        if (arrow.isBottomArrow()) {
                            edgeData.setPosition(edgeData.getCenterX(), nodeBottom + halfWidth);
                        }
                    }
                    if (defaultSide == 0) {
                        edgeData.setPosition(edgeData.getMinX() - halfHeight, edgeData.getCenterY());
                        edgeData.setPosition(edgeData.getMinX() - halfHeight, edgeData.getMinY());
                    }
                }
            }

            // Called for every side value, including 4 (SIDE_RIGHT), for which no position is
            // changed.
            edgeData.updateBounds();
        }
    }

    /**
     * Only the edge's path is used: it is fetched from layoutGraph and reset, while layout and
     * edgeData are ignored, so routeEdge can pass null for layout.
     */
    protected void resetLabel(MutableBounds layout, EdgeDataInfo edgeData, Edge edge)
    {
        LayoutPath layoutPath = this.layoutGraph.getEdgeLayout(edge);
        layoutPath.reset();
    }

    /**
     * Outside MODE_DEFAULT, placeLabel runs first with zero bends and positionLabel runs again
     * after it; each positionLabel call starts by resetting the path. In MODE_FIXED both calls
     * return at once, and subclasses overriding placeLabel still get the second call.
     */
    protected void placeLabelAt(MutableBounds layout, EdgeDataInfo edgeData, Edge edge, double secondBend, double firstBend)
    {
        if (this.mode != MODE_DEFAULT)
        {
            placeLabel(layout, edgeData, edge);
        }

        positionLabel(edgeData, edge, secondBend, firstBend);
    }

    protected void placeLabel(MutableBounds layout, EdgeDataInfo edgeData, Edge edge)
    {
        positionLabel(edgeData, edge, 0.0D, 0.0D);
    }

    /**
     * Rebuilds the edge's path and hands it to edgeData through setPath. MODE_DEFAULT adds (source
     * x, firstBend) then (child center x, secondBend) for side 0 or 2, axes swapped for other
     * sides: source (100, 0), center x 140 and bends 30 and 10 give (100, 30) and (140, 10).
     * MODE_ALIGNED adds a single corner; other modes add no point.
     */
    private void positionLabel(EdgeDataInfo edgeData, Edge edge, double secondBend, double firstBend)
    {
        boolean trapFlag = AbstractAligner.trapFlag;
        if (this.mode == MODE_FIXED) {
            return;
        }

        LayoutPath layoutPath = this.layoutGraph.getEdgeLayout(edge);
        layoutPath.reset();

        bends: {
            if (this.mode == MODE_DEFAULT) {
                Point2 localPoint = this.layoutGraph.getSourcePoint(edge);
                if (this.side == 2) {
                    layoutPath.setPosition(localPoint.x, firstBend);
                    layoutPath.setPosition(edgeData.getCenterX(), secondBend);
                    if (!trapFlag) break bends;
                }
                if (this.side == 0) {
                    layoutPath.setPosition(localPoint.x, firstBend);
                    layoutPath.setPosition(edgeData.getCenterX(), secondBend);
                    if (!trapFlag) break bends;
                }
                if (this.side == 1) {
                    layoutPath.setPosition(firstBend, localPoint.y);
                    layoutPath.setPosition(secondBend, edgeData.getCenterY());
                    if (!trapFlag) break bends;
                }
                layoutPath.setPosition(firstBend, localPoint.y);
                layoutPath.setPosition(secondBend, edgeData.getCenterY());
                if (!trapFlag) break bends;
            }
            // One corner joins the source's line to the child's center: (child center x, source y)
            // for side 0 or 2, and (source x, child center y) for any other side.
            if (this.mode == MODE_ALIGNED)
            {
                Point2 localPoint = this.layoutGraph.getSourcePoint(edge);
                if (this.side == 2) {
                    layoutPath.setPosition(edgeData.getCenterX(), localPoint.y);
                    if (!trapFlag) break bends;
                }
                if (this.side == 0) {
                    layoutPath.setPosition(edgeData.getCenterX(), localPoint.y);
                    if (!trapFlag) break bends;
                }
                if (this.side == 1) {
                    layoutPath.setPosition(localPoint.x, edgeData.getCenterY());
                    if (trapFlag) {
                        layoutPath.setPosition(localPoint.x, edgeData.getCenterY());
                    }
                }
                else {
                    layoutPath.setPosition(localPoint.x, edgeData.getCenterY());
                }
            }
        }

        edgeData.setPath(layoutPath);
    }

    public byte getSide()
    {
        return this.side;
    }

    /**
     * Also switches which comparator getComparator returns, and takes effect on the next routeEdge
     * call.
     */
    public void setSide(byte side) {
        this.side = side;
    }

    public byte getAlignment() {
        return this.alignment;
    }

    /**
     * Values outside the listed cases, and 2, use the centering branch.
     */
    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    /**
     * Returns -2 in MODE_FIXED, one of the two values for which applyLabelPosition changes
     * nothing; otherwise the side value itself, 0 by default.
     */
    protected byte getEdgeType(Node node) {
        if (this.mode == MODE_FIXED)
        {
            return -2;
        }

        return this.side;
    }

    public byte getMode() {
        return this.mode;
    }

    /**
     * MODE_FIXED also makes getEdgeType return -2.
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    public double getWidth() {
        return this.width;
    }

    /**
     * In the side 0/2 branch this changes the node gap and minimum band space; in the other
     * branch, the gap between children.
     */
    public void setWidth(double width) {
        this.width = width;
    }

    public double getTopSpacing() {
        return this.topSpacing;
    }

    /**
     * Read only by the MODE_DEFAULT band computation in routeEdge.
     */
    public void setTopSpacing(double topSpacing) {
        this.topSpacing = topSpacing;
    }

    public double getBottomSpacing()
    {
        return this.bottomSpacing;
    }

    public void setBottomSpacing(double bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    public double getDistanceFactor() {
        return this.distanceFactor;
    }

    /**
     * Read only in MODE_DEFAULT, and only when some edge deviates from its child's center.
     */
    public void setDistanceFactor(double distanceFactor) {
        this.distanceFactor = distanceFactor;
    }

    public double getMinDistance() {
        return this.minDistance;
    }

    /**
     * Lower bound on the band width, applied only when some deviation is above zero.
     */
    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public double getHeight() {
        return this.height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Side 0 or 2 gets the comparator on source x, any other side the one on source y; both are
     * the shared static instances.
     */
    public Comparator getComparator2()
    {
        if (isVerticalSide()) {
            return descendingComparator;
        }

        return ascendingComparator;
    }

    /**
     * Delegates, so both methods give the same object for the same side.
     */
    public Comparator getComparator()
    {
        return getComparator2();
    }

    /**
     * Compares two Edge objects by a coordinate of their source nodes, read from the LayoutGraph
     * that owns the first edge; ascending true picks y and false picks x. Non-Edge arguments, or a
     * first edge whose graph is not a LayoutGraph, fail with ClassCastException.
     */
    static final class OrderComparator
        implements Comparator
    {
        private final boolean ascending;
        /**
         * Multiplier for every result, set to 1 by the constructor; -1 reverses the order. Both
         * instances are static, so a change is seen by every PlacementUtils.
         */
        private int sign;

        public int getSign()
        {
            return this.sign;
        }

        public void setSign(int sign) {
            this.sign = sign;
        }

        OrderComparator(boolean ascending) {
            this.sign = 1;

            this.ascending = ascending;
        }

        public int compare(Object a0, Object a1) {
            Edge e0 = (Edge)a0;
            Edge e1 = (Edge)a1;
            // e1's source is looked up in e0's graph as well.
            LayoutGraph graph = (LayoutGraph)e0.getGraph();
            int result;
            if (this.ascending) {
                result =
                  ArraySorter2.compare(graph.getY(e0.getSource()), graph.getY(e1.getSource()));
                if (AbstractAligner.trapFlag) {
                    result =
                      ArraySorter2.compare(graph.getX(e0.getSource()), graph.getX(e1.getSource()));
                }
            }
            else
            {
                result =
                  ArraySorter2.compare(graph.getX(e0.getSource()), graph.getX(e1.getSource()));
            }

            // A sign of 1 keeps ArraySorter2's result, -1 reverses it, and 0 would make every pair
            // compare equal.
            return this.sign * result;
        }
    }
}
