/*
 * Finds where a group's label box should go vertically and turns it into horizontal guide segments
 * for routing. getCandidatePositions calls placeLabel to get a box and an anchor point, then
 * passes them through inRows, which clamps them to the rows set by setRowBounds. The result goes
 * either to LabelCandidateFinder or into a single wide horizontal segment at the anchor's height.
 * placeLabel takes one of two paths: for a node in the grouped map, it sizes and centers the box
 * between the directed neighbours above and below; otherwise it lets anchors built from directed
 * edges to partial nodes vote. Spacing and row bounds are instance state read during that call, so
 * they must be set before it.
 */
package app.layout.labeling;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import app.geometry.Insets;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;

/**
 * A module to place group labels in a graph.
 */
class LabelPlacer {

    /**
     * Starting value of spacing; a gap in layout coordinates kept between the label and its
     * neighbouring nodes.
     */
    private static final double DEFAULT_SPACING = 30;


    /**
     * Added to the anchor distances in both placement paths of placeLabel and handed on to
     * LabelCandidateFinder.
     */
    private double spacing = DEFAULT_SPACING;

    /** The top and bottom of the rows the group's box is to lie in; NaN while none are set. */
    private double rowTop = Double.NaN, rowBottom = Double.NaN;

    public LabelPlacer() {
    }

    /**
     * Sets the spacing around the label.
     */
    public void setSpacing(final double spacing) {
        this.spacing = spacing;
    }

    /**
     * Sets the top and bottom between which the group's box is to lie (the bounds of its rows):
     * the label box is searched between them.
     */
    public void setRowBounds(final double top, final double bottom) {
        // inRows tests only rowTop for NaN to decide whether clamping applies.
        this.rowTop = top;
        this.rowBottom = bottom;
    }

    /**
     * Returns the spacing around the group label
     */
    public double getSpacing() {
        return spacing;
    }

    /**
     * Finds all possible positions for a group label representative.
     * @return	a {@link java.util.SortedSet} of guide segments all of whose segments are actual {@link OrthogonalEdgeRouter.Segment}
     */
    public SortedSet getCandidatePositions(final LayoutGraph graph, final NodeList group, final NodeList groupNodes, final NodeMap partialNodes, final Map edgeLists, final Point2 guidePoint, final boolean findCandidates, final NodeMap grouped, final NodeMap groupReducedSize) {
        final boolean debugFlag = PartialLayouter.debugFlag;

        // The label is placed first and then clamped to the rows; both branches below use the
        // clamped box.
        final PlacedBox labelBox = inRows(graph, group, placeLabel(graph, group, partialNodes, (EdgeList)edgeLists.get(group), guidePoint, grouped, groupReducedSize));

        SortedSet candidates;
        // With findCandidates set, the finder's segments are returned; the single fallback segment
        // below is built otherwise, or when PartialLayouter.debugFlag is on.
        if(findCandidates) {

            candidates = LabelCandidateFinder.findCandidates(graph, groupNodes, group, labelBox, guidePoint, true, spacing);
            if(!debugFlag) return candidates;
        }

        candidates = new TreeSet(OrthogonalEdgeRouter.Segment.PRIORITY_ORDER);

        final Rectangle bounds  = graph.getBounds();
        final double    minX = bounds.getMinX();
        final double    maxX = bounds.getMaxX();

        // The segment spans three graph widths at the anchor's Y, from minX minus the width to
        // maxX plus the width; e.g. bounds 100..300 give x from -100 to 500.
        candidates.add(new OrthogonalEdgeRouter.Segment(new Point2(minX - (maxX - minX), labelBox.getAnchorPoint().getY()), new Point2(maxX + (maxX - minX), labelBox.getAnchorPoint().getY()),0));
        return candidates;
    }

    /**
     * Returns a box three graph widths wide whose vertical extent and anchor Y come from the
     * group's neighbourhood; the anchor X is always the guide point's X.
     */
    private PlacedBox placeLabel(final LayoutGraph graph, final NodeList group, final NodeMap partialNodes, final EdgeList directedEdgeOutgoing, final Point2  guidePoint, final NodeMap grouped, final NodeMap groupReducedSize) {

        final boolean debugFlag = PartialLayouter.debugFlag;

        final Rectangle bounds  = graph.getBounds();
        final double    minX = bounds.getMinX();
        final double    maxX = bounds.getMaxX();
        final double    minY = bounds.getMinY();
        final double    maxY = bounds.getMaxY();
        final double    graphHeight = maxY - minY;

        // Bounding box of all nodes in the group list: its top is the reference for displacedY,
        // and its height shifts the label center at the end.
        final Rectangle2D groupBounds = EdgeRouteUtils.nodesBounds(graph, group.getNodeCursor());
        final double groupTop = groupBounds.getMinY();

        // Only edges in this map count as directed; when the map is absent, the group path ignores
        // every edge while the anchor path takes them all.
        final DataMap directedEdges  = graph.getDataMap(PartialLayouter.directedEdgesKey);
        // The group path is chosen from the list's first node alone.
        if(grouped.contains(group.firstNode())) {
            // OK, so this is a group. Place it next to the group
            final ContainmentMap gmap = new ContainmentMap(graph);
            final Node groupNode = group.firstNode();

            EdgeList gtops = gmap.getEdgesGoingIn(groupNode);
            EdgeList gbots = gmap.getEdgesGoingOut(groupNode);
            if((gtops == null || gtops.size() == 0) && (gbots == null || gbots.size() == 0)) {
                gtops.addEdge(groupNode.firstInEdge());
                gbots.addEdge(groupNode.firstOutEdge());
            }
            // groupT ends as the largest source center Y among directed incoming edges; it stays
            // minY, with groupTExists false, when no source lies below minY's value.
            double groupT = minY;
            boolean groupTExists = false;
            for(EdgeCursor c = gtops.cursor(); c.ok(); c.next()) {
                final Edge e = c.edge();
                if(directedEdges != null && directedEdges.contains(e)) {
                    if(graph.getCenterY(e.source()) > groupT) {
                        groupT = graph.getCenterY(e.source());
                        groupTExists = true;
                    }
                }
                if(debugFlag) break;
            }
            // Mirror of the loop above: groupB ends as the smallest target center Y among directed
            // outgoing edges, or stays maxY.
            double groupB = maxY;
            boolean groupBExists = false;
            for(EdgeCursor c = gbots.cursor(); c.ok(); c.next()) {
                final Edge e = c.edge();
                if(directedEdges != null && directedEdges.contains(e)) {
                    if(graph.getCenterY(e.target()) < groupB) {
                        groupB = graph.getCenterY(e.target());
                        groupBExists = true;
                    }
                }
                if(debugFlag) break;
            }

            double labelY = 0;
            double labelHeight = 0;
            double groupHeight = ((NodeSize)groupReducedSize.get(groupNode)).getHeight();
            // With neighbours on both sides, the label spans the distance between their centers;
            // e.g. groupT 200 and groupB 320 give 120.
            if(groupTExists && groupBExists) {
                labelHeight = groupB - groupT;
                if(debugFlag) labelHeight = groupHeight;
            } else {
                labelHeight = groupHeight;
            }
            // Never smaller than the group's reduced height: a gap of 80 against a height of 100
            // yields 100.
            labelHeight = Math.max(groupHeight, labelHeight);
            final NodeSize labelSize = new NodeSize(((NodeSize)groupReducedSize.get(groupNode)).getWidth(), labelHeight);
            // The enlarged size is written back to both groupReducedSize and the graph node, so
            // later readers of either see it.
            groupReducedSize.set(groupNode, labelSize);
            graph.setSizeFrom(groupNode, labelSize);

            final Insets insets = Insets.of(graph.getDataMap(GroupingKeys.groupNodeInsetsKey).get(groupNode));
            // Both neighbours: midway between them. Only one: half the height plus spacing plus
            // the matching inset past it, e.g. groupT 200, height 100, spacing 30, top inset 10
            // give 290. Neither: labelY stays 0.
            if(groupTExists && groupBExists) { labelY = (groupB + groupT) / 2; if(debugFlag) { } }
            if(groupTExists && !groupBExists) { labelY = groupT + labelSize.getHeight() / 2 + this.spacing + insets.top; if(debugFlag) { } }
            if(!groupTExists && groupBExists) { labelY = groupB - labelSize.getHeight() / 2 - this.spacing - insets.bottom; if(debugFlag) { } }
            // The box's top is labelY itself, and its x range is the same three-width span as the
            // fallback segment.
            return new PlacedBox(minX - (maxX - minX), labelY, (maxX - minX) * 3, labelHeight, new Point2(guidePoint.getX(), labelY));
        }

        // Y offset of each group node from the group's top, subtracted below so that anchors refer
        // to the group's top edge.
        final NodeMap displacedY = graph.createNodeMap();
        for (NodeCursor nc = group.getNodeCursor(); nc.ok(); nc.next()) {
            final Node groupNode = nc.node();
            displacedY.set(groupNode, graph.getLocation(groupNode).getY() - groupTop);
            if(debugFlag) break;
        }

        // One slot per edge in the outgoing list; slots for skipped edges or edges with no partial
        // end stay null and are ignored by the vote.
        Anchor[] anchors = new Anchor[directedEdgeOutgoing.size()];
        int i = 0;

        for (EdgeCursor ec = directedEdgeOutgoing.cursor(); ec.ok(); ec.next(), i++) {
            final Edge e = ec.edge();
            if(debugFlag) break;
            if(directedEdges != null && !directedEdges.contains(e)) continue;
            // An edge from a partial node gives an UP anchor below the source: its bottom plus
            // spacing minus the target's offset, e.g. center 100, height 40, spacing 30, offset 0
            // give 150.
            if(partialNodes.contains(e.source())) {
                anchors[i] = new Anchor(graph.getCenterY(e.source()) +
                                        graph.getHeight(e.source()) / 2 + spacing - displacedY.getDouble(e.target()),
                                        Anchor.SIDE_UP);
            }
            // An edge into a partial node gives a DOWN anchor above the target that leaves room
            // for the source's height; when both ends are partial, it overwrites the UP anchor.
            if(partialNodes.contains(e.target())) {
                anchors[i] = new Anchor(graph.getCenterY(e.target()) - graph.getHeight(e.target()) / 2 - spacing - graph.getHeight(e.source()) - displacedY.getDouble(e.source()),
                                        Anchor.SIDE_DOWN);
            }
        }

        graph.disposeNodeMap(displacedY);

        // Vote: each anchor counts the DOWN anchors at positions at or above its own and the UP
        // anchors at or below it, keeping the nearest of each; the strict comparison lets the
        // first anchor win ties.
        int maxReps = 0;
        double bestPos = 0;
        // The defaults are the graph height, so a side with no matching anchor makes the box
        // extend a full graph height on that side; with no anchors at all, bestPos stays 0.
        double bestDistanceUp   = graphHeight;
        double bestDistanceDown = graphHeight;
        for (i = 0; i < anchors.length; i++) {
            if (anchors[i] == null) continue;
            int    reps = 0;
            double posi = anchors[i].getPosition();

            // Find out the closest points to this point
            double pointsUp = graphHeight;
            double pointsDown = graphHeight;
            for (int j = 0; j < anchors.length; j++) {
                if(debugFlag) break;
                if (anchors[j] == null) continue;
                if (anchors[j].getPosition() >= posi && anchors[j].getSide() == Anchor.SIDE_DOWN) {
                    double d = anchors[j].getPosition() - posi;
                    if (d < pointsUp)
                        pointsUp = d;
                    reps++;
                }
                if (anchors[j].getPosition() <= posi && anchors[j].getSide() == Anchor.SIDE_UP) {
                    double d = posi - anchors[j].getPosition();
                    if (d < pointsDown)
                        pointsDown = d;
                    reps++;
                }
            }
            if (reps > maxReps) {
                maxReps = reps;
                bestPos = posi;
                bestDistanceDown = pointsDown;
                bestDistanceUp = pointsUp;
            }
        }

        // The center is the winning position shifted by half the group's height.
        final double labelCenter = bestPos + groupBounds.getHeight() / 2;

        // The box reaches bestDistanceDown above the center and bestDistanceUp below it.
        return new PlacedBox(minX - (maxX - minX),
                             labelCenter - bestDistanceDown, (maxX - minX) * 3,
                             bestDistanceDown + bestDistanceUp, new Point2(guidePoint.getX(),
                             labelCenter));
    }


    /**
     * The label box cut to the rows set by {@link #setRowBounds}, with its anchor moved so that the
     * group's box lies in them; the box itself while no rows are set.
     */
    private PlacedBox inRows(final LayoutGraph graph, final NodeList group, final PlacedBox box) {
        if (Double.isNaN(rowTop)) return box;
        // Clamping the anchor to [rowTop+half, rowBottom-half] keeps the whole group inside the
        // rows; e.g. rows 0..200, a group height of 60 and an anchor at 190 give 170.
        final double half = EdgeRouteUtils.nodesBounds(graph, group.getNodeCursor()).getHeight() / 2;
        // If the rows are narrower than the group, the outer max wins and the anchor lands at
        // rowTop+half.
        final double anchorY = Math.max(Math.min(box.getAnchorPoint().getY(), rowBottom - half), rowTop + half);
        return new PlacedBox(box.getX(), rowTop, box.getWidth(), rowBottom - rowTop, new Point2(box.getAnchorPoint().getX(), anchorY));
    }

    /**
     * A candidate label position derived from one edge, together with the side it was made for;
     * placeLabel's vote compares both.
     */
    static class Anchor {
        public static final byte SIDE_UP   = 0;
        public static final byte SIDE_DOWN = 1;

        private byte  side;
        private double position;

        Anchor(final double position, final byte side) {
            this.side = side; this.position = position;
        }

        public byte getSide() { return side; }
        public void setSide(final byte sign) { side = sign; }
        public double getPosition() { return position; }
        public void setPosition(final double position) { this.position = position; }
    }

    /**
     * Instances of this class represent a rectangular box that contains a label
     * at a given anchor point.
     */
    public static class PlacedBox extends Rectangle2 {

        /**
         * Creates a new PlacedBox with the given geometry parameters and the
         * given anchor point.
         * @param anchorPoint	the anchor point into the box.
         */
        public PlacedBox(final double x, final double y, final double width, final double height, final Point2 anchorPoint) {
            super(x,y,width,height);
            this.anchorPoint = anchorPoint;
        }

        /**
         * Returns the anchor point into the box.
         */
        public Point2 getAnchorPoint() {
            return anchorPoint;
        }

        /**
         * Sets the anchor point into the box.
         */
        public void setAnchorPoint(final Point2 anchorPoint) {
            this.anchorPoint = anchorPoint;
        }

        private Point2 anchorPoint;
    }
}
