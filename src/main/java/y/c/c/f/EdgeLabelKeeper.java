package y.c.c.f;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import y.util.Maps;
import app.layout.PortSide;
import app.layout.LabelFlags;
import app.layout.LayoutGraph;
import app.layout.NodeHalo;
import app.layout.PortRotation;
import app.layout.flow.EdgeLabelPlacer;
import y.c.c.d_2;
import app.layout.PortLayoutSpec;
import graph.cursor.EdgeSplitListener;
import graph.cursor.NodePort;
import app.layout.LabelBox;
import app.layout.LabelModelProvider;
import orthogonal.general.FlowGraph;
import y.graph.Config;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.EdgeCursor;

/**
 * Keeps the labels of each edge while edges are split and merged, and turns them into label nodes
 * that are then pushed against nearby obstacles.
 */
public class EdgeLabelKeeper implements EdgeSplitListener
{
    public static final Object EDGE_LABEL_REF_KEY = "EDGE_LABEL_REF";
    private static final double MARGIN = 5.0;

    // Placement codes of a label relative to the end of its edge.
    private static final int ABOVE = 0;
    private static final int BELOW = 1;
    private static final int RIGHT = 2;
    private static final int LEFT = 3;
    private static final int KEEP = 4;

    protected FlowGraph flowGraph;
    protected y.c.l.LayouterView layouter;
    protected LayoutGraph layoutGraph;
    protected EdgeSet labelLists;
    protected y.graph.NodeMap labelOfNode;
    protected LabelModelProvider portCalculator;
    protected EdgeSet edgeSpacing;
    protected EdgeSet movableLabels;
    protected boolean splitting = false;
    protected int splitDistance;
    protected PortRotation portRotation;
    protected List allLabels = new ArrayList();

    /**
     * Must run before the split callbacks. It fills labelLists with a sorted label list per edge and
     * registers this object with the layouter last.
     */
    public void collectLabels(y.c.l.LayouterView layouter, y.graph.DataMap labels, int splitDistance)
    {
        this.layouter = layouter;
        this.splitDistance = splitDistance;

        layoutGraph = this.layouter.getLayoutGraph();
        labelLists = layoutGraph.createEdgeMap();
        labelOfNode = layoutGraph.createNodeMap();
        portCalculator = null;
        movableLabels = Maps.createMap();

        // labelOfNode is published under EDGE_LABEL_REF_KEY so other stages can look up a node's label. dispose() removes it
        // again.
        layoutGraph.addDataProvider(EDGE_LABEL_REF_KEY, labelOfNode);

        // Collect the labels of every edge, ordered by their kind.
        for(EdgeCursor edges = layoutGraph.edges(); edges.ok(); edges.next())
        {
            y.graph.Edge edge = edges.edge();
            boolean hasLabel = a(edge, layoutGraph);
            LabelBox[] labelBoxes = (LabelBox[])labels.get(edge);
            if(labelBoxes == null)
            {
                continue;
            }

            ArrayList list = new ArrayList(labelBoxes.length);

            for(int i = 0; i < labelBoxes.length; i++)
            {
                movableLabels.setBool(labelBoxes[i], !hasLabel);
                list.add(labelBoxes[i]);
            }
            allLabels.addAll(list);
            // Sorting by rank puts source-side labels first, then center labels, then the rest. The
            // split code assigns labels to pieces in this order.
            java.util.Collections.sort(list, new LabelRankComparator());

            labelLists.set(edge, list);

            // portCalculator is taken only from the first edge that has port specs.
            if(portCalculator == null)
            {
                PortLayoutSpec[] portSpecs = layoutGraph.getEdgeLabels(edge);
                if(portSpecs != null && portSpecs.length > 0)
                {
                    portCalculator = portSpecs[0].createPortCalculator();
                }
            }
        }
        this.layouter.addSplitListener(this);
        portRotation = new PortRotation();
    }

    public void setEdgeSpacing(EdgeSet edgeSpacing)
    {
        this.edgeSpacing = edgeSpacing;
    }

    public void setFlowGraph(FlowGraph classifier)
    {
        flowGraph = classifier;
    }

    /**
     * The provider is removed before its maps are released. Afterwards movableLabels is null, which lets all
     * horizontal labels be moved.
     */
    public void dispose()
    {
        layoutGraph.removeDataProvider(EDGE_LABEL_REF_KEY);
        layoutGraph.disposeEdgeMap(labelLists);
        layoutGraph.disposeNodeMap(labelOfNode);
        movableLabels = null;
        layouter.removeSplitListener(this);
    }

    /**
     * Only edges that the layouter does not keep whole and that have at least one label are split.
     */
    public void splitLabeledEdges()
    {
        splitting = true;

        y.graph.Edge[] edges = layoutGraph.getEdgeArray();
        for(int i = 0; i < edges.length; i++)
        {
            y.graph.Edge edge = edges[i];
            if(!layouter.isKeptWhole(edge))
            {
                ArrayList list = (ArrayList)labelLists.get(edge);

                if(list != null)
                {
                    int splitCount = list.size();
                    if(splitCount != 0)
                    {
                        edgeSplit(edge, flowGraph.splitEdge(edge, splitCount));
                    }
                }
            }
        }

        splitting = false;
    }

    /**
     * True if the map registered under y.c.c.b.DirectedEdgeFinder.FIXED_LABEL_NODES_KEY has an
     * entry for the source or target of the edge.
     */
    private static boolean a(y.graph.Edge edge, LayoutGraph graph)
    {
        y.graph.DataMap ids = graph.getDataProvider(y.c.c.b.DirectedEdgeFinder.FIXED_LABEL_NODES_KEY);
        return ids != null && (ids.get(edge.source()) != null || ids.get(edge.target()) != null);
    }

    /**
     * Grows the rectangle by 5 on every side, then extends it to include the point. For example,
     * (10,10,20,10) and point (50,15) give (5,5,45,20).
     */
    private static app.geometry.Rectangle2 growToInclude(app.geometry.Rectangle2 rect2d, app.geometry.Point2 point2d)
    {
        // Grow the rectangle by the margin, then extend it to include the point:
        app.geometry.Rectangle2 grown = new app.geometry.Rectangle2(rect2d.getX() - MARGIN, rect2d.getY() - MARGIN, rect2d.getWidth() + 2*MARGIN, rect2d.getHeight() + 2*MARGIN);
        double x1 = Math.min(grown.getX(), point2d.getX());
        double y1 = Math.min(grown.getY(), point2d.getY());
        double x2 = Math.max(grown.getX() + grown.getWidth(), point2d.getX());
        double y2 = Math.max(grown.getY() + grown.getHeight(), point2d.getY());
        return new app.geometry.Rectangle2(x1, y1, x2-x1, y2-y1);
    }

    public void placeLabels(EdgeLabelPlacer elp)
    {
        y.graph.NodeList vertical = new y.graph.NodeList();
        y.graph.NodeList horizontal = new y.graph.NodeList();

        Config labels = new Config();

        y.graph.NodeMap labels_rects_map = Maps.createMap();
        y.graph.NodeMap sortMap = Maps.createMap();

        // Register the label boxes of every node and split the label nodes by orientation.
        for(y.graph.NodeCursor nodes = layoutGraph.nodes(); nodes.ok(); nodes.next())
        {
            Node node = nodes.node();

            for (y.graph.NodeIterator it = elp.getLabelBoxes(layoutGraph, node).cursor(); it.ok(); it.next())
            {
                labels_rects_map.set(node, labels.addLast((app.geometry.Rectangle2) it.current()));
            }

            if(labelOf(node) != null)
            {
                if(flowGraph.getDirection(node.firstOutEdge()).isHorizontal())
                {
                    horizontal.add(node);
                    sortMap.setDouble(node, layoutGraph.getX(node));
                }
                else
                {
                    vertical.add(node);
                    sortMap.setDouble(node, layoutGraph.getY(node));
                }
            }
        }

        // The halo margins around the edge ends are obstacles for the label boxes as well.
        y.graph.DataMap margins = layoutGraph.getDataProvider("y.layout.orthogonal.cluster.NodeSplitter.HALO_KEY");
        if (margins != null)
        {
            for(EdgeCursor edges = layoutGraph.edges(); edges.ok(); edges.next())
            {
                y.graph.Edge e = edges.edge();

                // Reversed edges take no halo obstacle.
                if(flowGraph.getEmbeddedGraph().isReversed(e)) continue;

                app.geometry.Point2 sourceLoc = layoutGraph.getSourcePoint(e);
                app.geometry.Point2 targetLoc = layoutGraph.getTargetPoint(e);

                orthogonal.general.Direction dir = flowGraph.getDirection(e);

                NodeHalo halo = (NodeHalo) margins.get(e);
                if(halo != null)
                {
                    app.geometry.Rectangle2 area = null;
                    if(orthogonal.general.Direction.RIGHT.isSameAs(dir))
                    {
                        // Bounding box of both edge ends and the point offset by the halo on the
                        // side given by the direction.
                        area = boundsOf(sourceLoc, targetLoc, sourceLoc.x - halo.left, sourceLoc.y + halo.bottom);
                    }
                    else if(orthogonal.general.Direction.UP.isSameAs(dir))
                    {
                        area = boundsOf(sourceLoc, targetLoc, sourceLoc.x - halo.left, sourceLoc.y - halo.top);
                    }
                    else if(orthogonal.general.Direction.LEFT.isSameAs(dir))
                    {
                        area = boundsOf(sourceLoc, targetLoc, sourceLoc.x + halo.right, sourceLoc.y - halo.top);
                    }
                    else if(orthogonal.general.Direction.DOWN.isSameAs(dir))
                    {
                        area = boundsOf(sourceLoc, targetLoc, sourceLoc.x + halo.right, sourceLoc.y + halo.bottom);
                    }

                    // Degenerate areas with zero width or height, such as those of a straight edge
                    // with no halo offset, are not added as obstacles.
                    if(area != null && area.getHeight() > 0 && area.getWidth() > 0)
                    {
                        labels.add(area);
                    }
                }
            }
        }

        // Ascending order for the passes that move labels toward smaller coordinates, so labels
        // nearest the bound settle first. Later labels then see the already moved boxes as
        // obstacles.
        MapValueComparator hcmp = new MapValueComparator(sortMap, false);
        horizontal.sort(hcmp);

        // Move the labels of horizontal edges as far as the obstacles on their left allow.
        for(y.graph.NodeCursor nc = horizontal.nodes(); nc.ok(); nc.next())
        {
            Node node = nc.node();
            LabelBox edgeLayout = labelOf(node);

            // When movableLabels is null, after dispose(), every horizontal label node is considered.
            if (movableLabels == null || movableLabels.getBool(edgeLayout))
            {
                byte flag = edgeLayout.getFlags().getType();
                // A label node sits between two edges. The one not reversed is the main edge;
                // the other one supplies the bound.
                y.graph.Edge mainEdge = (flowGraph.getEmbeddedGraph().isReversed(node.firstOutEdge()) ? node.lastOutEdge() : node.firstOutEdge());
                y.graph.Edge otherEdge = (flowGraph.getEmbeddedGraph().isReversed(node.firstOutEdge()) ? node.firstOutEdge() : node.lastOutEdge());

                if(flag == 1)
                {
                    // Only labels on edges running in this direction are moved here.
                    if (!flowGraph.getShape(mainEdge).equals(">")) continue;

                    app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.removeCell((y.graph.ListCell) labels_rects_map.get(node));
                    double bound = layoutGraph.getX(otherEdge.target()) + layoutGraph.getWidth(otherEdge.target());

                    // Extend myRects so it includes the source point:
                    app.geometry.Rectangle2 extended = growToInclude(myRects, layoutGraph.getSourcePoint(mainEdge));

                    // Region between the bound and the far side of the extended box:
                    app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(bound, extended.getY(), extended.getX()+extended.getWidth() - bound, extended.getHeight());
                    // Find all labels intersecting the searchRegion:
                    Config intersecting = boxesTouching(searchRegion, labels);

                    // Find the rightmost coordinate:
                    double maxRight = bound;
                    for (y.graph.NodeIterator it = intersecting.cursor(); it.ok(); it.next())
                    {
                        app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.current();
                        maxRight = Math.max(maxRight, crect.getX() + crect.getWidth());
                    }

                    // The new left edge sits 5 past the rightmost obstacle but never right of its
                    // current position, so the label only moves left. For example, bound 50,
                    // obstacle right edge 80 and label left 120 give 85.
                    maxRight = Math.min(maxRight + MARGIN, myRects.getX());

                    app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(maxRight, myRects.getY(), myRects.getWidth(), myRects.getHeight());
                    // The map must point to the moved box so later passes read the new position.
                    labels_rects_map.set(node, labels.addLast(moved));

                    // Update the label placement:
                    layoutGraph.setLocation(node, moved.getLocation());
                }

                if(flag == 2)
                {
                    if (!flowGraph.getShape(mainEdge).equals("<")) continue;

                    app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.removeCell((y.graph.ListCell) labels_rects_map.get(node));
                    double bound = layoutGraph.getX(mainEdge.target()) + layoutGraph.getWidth(mainEdge.target());

                    // Extend myRects so it includes the source point:
                    app.geometry.Rectangle2 extended = growToInclude(myRects, layoutGraph.getSourcePoint(mainEdge));

                    // Region between the bound and the far side of the extended box:
                    app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(bound, extended.getY(), extended.getX()+extended.getWidth() - bound, extended.getHeight());
                    // Find all labels intersecting the searchRegion:
                    Config intersecting = boxesTouching(searchRegion, labels);

                    // Find the rightmost coordinate:
                    double maxRight = bound;
                    for (y.graph.NodeIterator it = intersecting.cursor(); it.ok(); it.next())
                    {
                        app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.current();
                        maxRight = Math.max(maxRight, crect.getX() + crect.getWidth());
                    }

                    // Same clamp as the first case: the label only moves toward smaller x.
                    maxRight = Math.min(maxRight + MARGIN, myRects.getX());

                    app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(maxRight, myRects.getY(), myRects.getWidth(), myRects.getHeight());
                    labels_rects_map.set(node, labels.addLast(moved));

                    // Update the label placement:
                    layoutGraph.setLocation(node, moved.getLocation());
                }
            }
        }

        vertical.sort(hcmp);

        // Move the labels of vertical edges as far as the obstacles above them allow.
        for(y.graph.NodeCursor nc = vertical.nodes(); nc.ok(); nc.next())
        {
            Node node0 = nc.node();

            byte flag = labelOf(node0).getFlags().getType();
            y.graph.Edge mainEdge = (flowGraph.getEmbeddedGraph().isReversed(node0.firstOutEdge()) ? node0.lastOutEdge() : node0.firstOutEdge());
            y.graph.Edge otherEdge = (flowGraph.getEmbeddedGraph().isReversed(node0.firstOutEdge()) ? node0.firstOutEdge() : node0.lastOutEdge());

            if(flag == 1)
            {
                if (!flowGraph.getShape(mainEdge).equals("_")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.removeCell((y.graph.ListCell) labels_rects_map.get(node0));
                double bound = layoutGraph.getY(otherEdge.target()) + layoutGraph.getHeight(otherEdge.target());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = growToInclude(myRects, layoutGraph.getSourcePoint(mainEdge));

                // Region between the bound and the far side of the extended box:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), bound, extended.getWidth(), extended.getY()+extended.getHeight() - bound);
                // Find all labels intersecting the searchRegion:
                Config intersecting = boxesTouching(searchRegion, labels);

                // Find the lowest coordinate:
                double maxBottom = bound;
                for (y.graph.NodeIterator it = intersecting.cursor(); it.ok(); it.next())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.current();
                    maxBottom = Math.max(maxBottom, crect.getY() + crect.getHeight());
                }

                // The label only moves up. The new top is 5 below the lowest obstacle and never
                // below the current top.
                maxBottom = Math.min(maxBottom + MARGIN, myRects.getY());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(myRects.getX(), maxBottom, myRects.getWidth(), myRects.getHeight());
                labels_rects_map.set(node0, labels.addLast(moved));

                // Update the label placement:
                layoutGraph.setLocation(node0, moved.getLocation());
            }

            if(flag == 2)
            {
                if (!flowGraph.getShape(mainEdge).equals("^")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.removeCell((y.graph.ListCell) labels_rects_map.get(node0));
                double bound = layoutGraph.getY(mainEdge.target()) + layoutGraph.getHeight(mainEdge.target());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = growToInclude(myRects, layoutGraph.getSourcePoint(mainEdge));

                // Region between the bound and the far side of the extended box:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), bound, extended.getWidth(), extended.getY()+extended.getHeight() - bound);
                // Find all labels intersecting the searchRegion:
                Config intersecting = boxesTouching(searchRegion, labels);

                // Find the lowest coordinate:
                double maxBottom = bound;
                for (y.graph.NodeIterator it = intersecting.cursor(); it.ok(); it.next())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.current();
                    maxBottom = Math.max(maxBottom, crect.getY() + crect.getHeight());
                }

                maxBottom = Math.min(maxBottom + MARGIN, myRects.getY());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(myRects.getX(), maxBottom, myRects.getWidth(), myRects.getHeight());
                labels_rects_map.set(node0, labels.addLast(moved));

                // Update the label placement:
                layoutGraph.setLocation(node0, moved.getLocation());
            }
        }

        // Descending order for the passes that move labels toward larger coordinates, for the same
        // reason.
        MapValueComparator vcmp  = new MapValueComparator(sortMap, true);
        horizontal.sort(vcmp);

        // Move the labels of horizontal edges as far as the obstacles on their right allow.
        for(y.graph.NodeCursor nc = horizontal.nodes(); nc.ok(); nc.next())
        {
            Node node2 = nc.node();
            LabelBox edgeLayout2 = labelOf(node2);

            byte flag2 = edgeLayout2.getFlags().getType();
            y.graph.Edge mainEdge2 = (flowGraph.getEmbeddedGraph().isReversed(node2.firstOutEdge()) ? node2.lastOutEdge() : node2.firstOutEdge());
            y.graph.Edge otherEdge2 = (flowGraph.getEmbeddedGraph().isReversed(node2.firstOutEdge()) ? node2.firstOutEdge() : node2.lastOutEdge());

            if(flag2 == 2)
            {
                if (!flowGraph.getShape(mainEdge2).equals(">")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.removeCell((y.graph.ListCell) labels_rects_map.get(node2));
                double maxX = layoutGraph.getX(mainEdge2.target());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = growToInclude(myRects, layoutGraph.getSourcePoint(mainEdge2));

                // Region between the extended box and the bound:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), extended.getY(), maxX - extended.getX(), extended.getHeight());
                // Find all labels intersecting the searchRegion:
                Config intersecting = boxesTouching(searchRegion, labels);

                // Find the leftmost coordinate:
                double minX = maxX;
                for (y.graph.NodeIterator it = intersecting.cursor(); it.ok(); it.next())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.current();
                    minX = Math.min(minX, crect.getX());
                }

                // The new left edge leaves 5 plus the label width before the leftmost obstacle and
                // never goes left of the current position. For example, obstacle at 200, label at
                // 100 with width 40 give 155.
                minX = Math.max(minX - MARGIN - myRects.getWidth(), myRects.getX());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(minX, myRects.getY(), myRects.getWidth(), myRects.getHeight());
                labels_rects_map.set(node2, labels.addLast(moved));

                // Update the label placement:
                layoutGraph.setLocation(node2, moved.getLocation());
            }

            if(flag2 == 1)
            {
                if (!flowGraph.getShape(mainEdge2).equals("<")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.removeCell((y.graph.ListCell) labels_rects_map.get(node2));
                double maxX = layoutGraph.getX(otherEdge2.target());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = growToInclude(myRects, layoutGraph.getSourcePoint(mainEdge2));

                // Region between the extended box and the bound:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), extended.getY(), maxX - extended.getX(), extended.getHeight());
                // Find all labels intersecting the searchRegion:
                Config intersecting = boxesTouching(searchRegion, labels);

                // Find the leftmost coordinate:
                double minX = maxX;
                for (y.graph.NodeIterator it = intersecting.cursor(); it.ok(); it.next())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.current();
                    minX = Math.min(minX, crect.getX());
                }

                minX = Math.max(minX - MARGIN - myRects.getWidth(), myRects.getX());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(minX, myRects.getY(), myRects.getWidth(), myRects.getHeight());
                labels_rects_map.set(node2, labels.addLast(moved));

                // Update the label placement:
                layoutGraph.setLocation(node2, moved.getLocation());
            }
        }

        vertical.sort(vcmp);

        // Move the labels of vertical edges as far as the obstacles below them allow.
        for(y.graph.NodeCursor nc2 = vertical.nodes(); nc2.ok(); nc2.next())
        {
            Node node2 = nc2.node();
            LabelBox edgeLayout2 = labelOf(node2);

            byte flag2 = edgeLayout2.getFlags().getType();
            y.graph.Edge mainEdge2 = (flowGraph.getEmbeddedGraph().isReversed(node2.firstOutEdge()) ? node2.lastOutEdge() : node2.firstOutEdge());
            y.graph.Edge otherEdge2 = (flowGraph.getEmbeddedGraph().isReversed(node2.firstOutEdge()) ? node2.firstOutEdge() : node2.lastOutEdge());

            if(flag2 == 1)
            {
                if (!flowGraph.getShape(mainEdge2).equals("^")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.removeCell((y.graph.ListCell) labels_rects_map.get(node2));
                double bound = layoutGraph.getY(otherEdge2.target());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = growToInclude(myRects, layoutGraph.getSourcePoint(mainEdge2));

                // Region between the extended box and the bound:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), extended.getY(), extended.getWidth(), bound - extended.getY());
                // Find all labels intersecting the searchRegion:
                Config intersecting = boxesTouching(searchRegion, labels);

                // Find the topmost coordinate:
                double minY = bound;
                for (y.graph.NodeIterator it = intersecting.cursor(); it.ok(); it.next())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.current();
                    minY = Math.min(minY, crect.getY());
                }

                // The label only moves down. The new top leaves 5 plus the label height above the
                // topmost obstacle.
                minY = Math.max(minY - MARGIN - myRects.getHeight(), myRects.getY());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(myRects.getX(), minY, myRects.getWidth(), myRects.getHeight());
                labels_rects_map.set(node2, labels.addLast(moved));

                // Update the label placement:
                layoutGraph.setLocation(node2, moved.getLocation());
            }

            if(flag2 == 2)
            {
                if (!flowGraph.getShape(mainEdge2).equals("_")) continue;

                app.geometry.Rectangle2 myRects = (app.geometry.Rectangle2)labels.removeCell((y.graph.ListCell) labels_rects_map.get(node2));
                double bound = layoutGraph.getY(mainEdge2.target());

                // Extend myRects so it includes the source point:
                app.geometry.Rectangle2 extended = growToInclude(myRects, layoutGraph.getSourcePoint(mainEdge2));

                // Region between the extended box and the bound:
                app.geometry.Rectangle2 searchRegion = new app.geometry.Rectangle2(extended.getX(), extended.getY(), extended.getWidth(), bound - extended.getY());
                // Find all labels intersecting the searchRegion:
                Config intersecting = boxesTouching(searchRegion, labels);

                // Find the topmost coordinate:
                double minY = bound;
                for (y.graph.NodeIterator it = intersecting.cursor(); it.ok(); it.next())
                {
                    app.geometry.Rectangle2 crect = (app.geometry.Rectangle2) it.current();
                    minY = Math.min(minY, crect.getY());
                }

                minY = Math.max(minY - MARGIN - myRects.getHeight(), myRects.getY());

                app.geometry.Rectangle2 moved = new app.geometry.Rectangle2(myRects.getX(), minY, myRects.getWidth(), myRects.getHeight());
                labels_rects_map.set(node2, labels.addLast(moved));

                // Update the label placement:
                layoutGraph.setLocation(node2, moved.getLocation());
            }
        }

        // The label nodes go away here, so the loop walks a copy of the nodes.
        Node[] all = layoutGraph.getNodeArray();
        for(int n = 0; n < all.length; n++)
        {
            Node node = all[n];
            LabelBox ll = labelOf(node);

            if(ll != null)
            {
                placeLabel(ll, node);
                flowGraph.removeDummyNode(node);
            }
        }
    }

    /**
     * Smallest rectangle holding both points and (px, py).
     */
    private static app.geometry.Rectangle2 boundsOf(app.geometry.Point2 start2d, app.geometry.Point2 end2d, double px, double py)
    {
        double x0 = Math.min(Math.min(start2d.x, end2d.x), px);
        double x1 = Math.max(Math.max(start2d.x, end2d.x), px);
        double y0 = Math.min(Math.min(start2d.y, end2d.y), py);
        double y1 = Math.max(Math.max(start2d.y, end2d.y), py);

        return new app.geometry.Rectangle2(x0, y0, x1-x0, y1-y0);
    }

    private Config boxesTouching(app.geometry.Rectangle2 searchRegion, Config boxes)
    {
        Config result = new Config();

        // Keep the boxes that intersect or touch the search region:
        for (y.graph.NodeIterator it = boxes.cursor(); it.ok(); it.next())
        {
            app.geometry.Rectangle2 bw_rect = ((app.geometry.BoundsProvider) it.current()).getBounds();
            // Containment is tested in both directions in addition to the intersection test.
            if(app.geometry.Rectangle2.intersects(bw_rect, searchRegion) || bw_rect.containsRectangle(searchRegion) || searchRegion.containsRectangle(bw_rect))
            {
                result.add(bw_rect);
            }
        }
        return result;
    }

    public void edgeSplit(y.graph.Edge oldEdge, y.graph.Edge[] resultantEdges)
    {
        // splitting is true only while splitLabeledEdges() runs, so splits started there by
        // flowGraph.splitEdge go through assignLabelNodes. Any other split only redistributes the
        // label lists via distributeLabels.
        if(splitting)
        {
            assignLabelNodes(oldEdge, resultantEdges);
        }
        else
        {
            distributeLabels(oldEdge, resultantEdges);
        }
    }

    public void distributeLabels(y.graph.Edge oldEdge, y.graph.Edge[] resultantEdges)
    {
        y.graph.Edge e = oldEdge;
        ArrayList list = (ArrayList)labelLists.get(e);

        // With fewer than two resulting edges, no mapping is written for them.
        if(list == null || list.isEmpty() || resultantEdges.length < 2)
        {
            return;
        }

        ArrayList sides[] = new ArrayList[3];

        for(int i = 0; i < sides.length; i++)
        {
            sides[i] = new ArrayList();
        }

        // These buckets match the ranks of LabelRankComparator. A center label goes to 1, one that
        // is neither source-side nor center goes to 2, and everything else goes to 0.
        for(Iterator it = list.iterator(); it.hasNext();)
        {
            LabelBox entry = (LabelBox)it.next();
            entry.getFlags().getType();
            LabelFlags flags = entry.getFlags();
            if(flags.isCenter())
            {
                sides[1].add(entry);
            }
            else if(!flags.isSourceSide() && !flags.isCenter())
            {
                sides[2].add(entry);
            }
            else
            {
                sides[0].add(entry);
            }
        }

        // Two pieces: bucket 0 goes to the first edge, and buckets 1 and 2 share the second edge.
        if(resultantEdges.length == 2)
        {
            labelLists.set(resultantEdges[0], sides[0]);
            sides[1].addAll(sides[2]);
            labelLists.set(resultantEdges[1], sides[1]);
            return;
        }

        y.graph.Edge first = resultantEdges[0];
        y.graph.Edge last = resultantEdges[resultantEdges.length - 1];
        // Middle index for the center bucket: 3 edges give 1, 4 give 1, 5 give 2.
        y.graph.Edge middle = resultantEdges[(resultantEdges.length + 1) / 2 - 1];
        labelLists.set(first, sides[0]);
        labelLists.set(last,  sides[2]);
        labelLists.set(middle, sides[1]);
    }

    /**
     * A spacing with both of its first values zero and the given interval.
     */
    private static d_2 intervalSpacing(double interval)
    {
        d_2 ls = new d_2();
        ls.setHorizontalDistance(0.0D);
        ls.setVerticalDistance(0.0D);
        ls.setInterLayerDistance(interval);
        return ls;
    }

    public void assignLabelNodes(y.graph.Edge oldEdge, y.graph.Edge[] resultantEdges)
    {
        y.graph.Edge e = oldEdge;
        ArrayList list = (ArrayList)labelLists.get(e);

        int contentSize = 0;

        PortSide pd = sideOf(e);

        if(edgeSpacing != null && edgeSpacing.get(e) != null)
        {
            d_2 layout = (d_2)edgeSpacing.get(e);

            for(int i = 0; i < list.size(); i++)
            {
                LabelBox label = (LabelBox)list.get(i);

                if(portRotation != null)
                {
                    portRotation.rotatePort(layoutGraph, label, pd);
                }

                // Label extent is summed along one axis, the height when pd.isVertical() holds and the
                // width otherwise, floored to whole units.
                if(pd.isVertical())
                {
                    contentSize += (int)Math.floor(label.getHeight());
                }
                else
                {
                    contentSize += (int)Math.floor(label.getWidth());
                }
            }

            int maxSize = (int)Math.ceil(Math.max(layout.getHorizontalDistance() + layout.getVerticalDistance(), layout.getInterLayerDistance()));

            // Spacing of the split edges changes only when the layout leaves room beyond the
            // labels.
            if(maxSize > contentSize)        // Enough room: distribute the free space over the split edges.
            {
                int quantum;
                int remainder;
                // Integer division rounds the free space per slot down to a multiple of splitDistance, with
                // one slot more than there are labels. For example, maxSize 100, contentSize 40,
                // two labels and splitDistance 5 give 60 / 15 = 4, so quantum is 20. splitDistance must not
                // be zero, or this division throws ArithmeticException.
                quantum = splitDistance * ((maxSize - contentSize) / ((list.size() + 1)*splitDistance));
                // Everything not handed out as quantum goes to the first split edge, including the
                // space the labels take. In the example this is 100 - 20 * 3 = 40, so edge 0 gets
                // 60 and the others get 20 each.
                remainder = (maxSize - quantum * (list.size() + 1));

                for(int i = 0; i < resultantEdges.length; i++)
                {
                    int interval = quantum;
                    if(i == 0)
                    {
                        interval += remainder;
                    }
                    edgeSpacing.set(resultantEdges[i], intervalSpacing(interval));
                }
            }
        }
        // Label i is put on the target node of split edge i, so there must be at least as many
        // resulting edges as labels. The order sorted in collectLabels(...) decides which split node
        // gets which label.
        for(int i = 0; i < list.size(); i++)
        {
            Node node = resultantEdges[i].target();
            layouter.markLabelNode(node);

            LabelBox box = (LabelBox)list.get(i);

            labelOfNode.set(node, box);
            app.geometry.NodeSize size = labelNodeSize(box, e);
            layoutGraph.setSize(node, size.getWidth(), size.getHeight());
        }
    }

    private PortSide sideOf(y.graph.Edge e)
    {
        orthogonal.general.Direction dir = flowGraph.getDirection(e);
        if(orthogonal.general.Direction.RIGHT.isSameAs(dir))
        {
            return PortSide.RIGHT;
        }
        if(orthogonal.general.Direction.UP.isSameAs(dir))
        {
            return PortSide.UP;
        }
        if(orthogonal.general.Direction.LEFT.isSameAs(dir))
        {
            return PortSide.LEFT;
        }
        if(orthogonal.general.Direction.DOWN.isSameAs(dir))
        {
            return PortSide.DOWN;
        }
        // Any other direction gives null. The size then gets no distance added, and the placement
        // falls back to KEEP.
        return null;
    }

    private app.geometry.NodeSize labelNodeSize(LabelBox label, y.graph.Edge e)
    {
        PortSide pd = sideOf(e);
        LabelFlags flags = label.getFlags();

        double pw = label.getWidth();
        double ph = label.getHeight();

        // Unless the label is on its edge, the label node also reserves the distance, on the x axis
        // for LEFT and RIGHT and on the y axis for DOWN and UP.
        if(!flags.isOnEdge())
        {
            if(pd == PortSide.LEFT || pd == PortSide.RIGHT)
            {
                pw += Math.max(0.0, flags.getDistance());
            }
            else if(pd == PortSide.DOWN || pd == PortSide.UP)
            {
                ph += Math.max(0.0, flags.getDistance());
            }
        }
        return new app.geometry.NodeSize(pw, ph);
    }

    private void placeLabel(LabelBox edgeLabel, Node node)
    {
        y.graph.Edge endEdge = endEdgeOf(node);

        double selfX = layoutGraph.getSourcePoint(endEdge).getX();
        double selfY = layoutGraph.getSourcePoint(endEdge).getY();

        LabelFlags flags = edgeLabel.getFlags();

        int placement = placementOf(endEdge, flags);

        double nw = edgeLabel.getWidth();
        double nh = edgeLabel.getHeight();

        double nl = layoutGraph.getX(node);
        double nt  = layoutGraph.getY(node);

        // A negative distance is treated as 0.
        double ns = Math.max(0.0, flags.getDistance());

        switch(placement)
        {
        case ABOVE:
            // ABOVE puts the label above the end point, BELOW below, RIGHT to the right and LEFT to the left.
            // KEEP keeps the node's own position.
            nt = (selfY - ns - nh);
            break;
        case BELOW:
            nt = (selfY + ns);
            break;
        case RIGHT:
            nl = (selfX + ns);
            break;
        case LEFT:
            nl = (selfX - ns - nw);
            break;
        default:
            break;
        }

        // The center of the label is written back, not its corner. For example, selfY 100,
        // distance 3 and height 20 above the end give top 77 and center y 87.
        app.geometry.Point2 point = new app.geometry.Point2(nl + 0.5D * nw, nt + 0.5D * nh);

        edgeLabel.getLabel().setCenter(point);
    }

    /**
     * Uses the node's first in-edge, swapped for its reverse when it is a reversed edge.
     */
    private y.graph.Edge endEdgeOf(Node node)
    {
        y.graph.Edge e = node.firstInEdge();

        if(flowGraph.getEmbeddedGraph().isReversed(e))
        {
            e = flowGraph.getReverse(e);
        }
        return e;
    }

    /**
     * Does nothing if the labels were never collected, because portRotation is still null.
     */
    public void restorePorts()
    {
        if(portRotation == null)
        {
            return;
        }

        for (Iterator iterator = allLabels.iterator(); iterator.hasNext();)
        {
            LabelBox realization = (LabelBox) iterator.next();
            portRotation.restorePort(layoutGraph, realization);
        }
    }

    private int placementOf(y.graph.Edge entry, LabelFlags flags)
    {
        byte code = flags.getSideOfEdge();
        PortSide side = sideOf(entry);
        // ON_EDGE and any code other than LEFT_OF_EDGE or RIGHT_OF_EDGE yield KEEP, as does a null
        // side from sideOf.
        if(code != LabelFlags.ON_EDGE)
        {
            if(side == PortSide.RIGHT && code == LabelFlags.LEFT_OF_EDGE || side == PortSide.LEFT && code == LabelFlags.RIGHT_OF_EDGE)
            {
                return LEFT;
            }
            if(side == PortSide.RIGHT && code == LabelFlags.RIGHT_OF_EDGE || side == PortSide.LEFT && code == LabelFlags.LEFT_OF_EDGE)
            {
                return RIGHT;
            }
            if(side == PortSide.DOWN && code == LabelFlags.RIGHT_OF_EDGE || side == PortSide.UP && code == LabelFlags.LEFT_OF_EDGE)
            {
                return ABOVE;
            }
            if(side == PortSide.DOWN && code == LabelFlags.LEFT_OF_EDGE || side == PortSide.UP && code == LabelFlags.RIGHT_OF_EDGE)
            {
                return BELOW;
            }
        }
        return KEEP;
    }

    public void edgesMerged(y.graph.Edge[] oldEdges, y.graph.Edge newEdge)
    {
        ArrayList list = null;
        for(int i = 0; i < oldEdges.length; i++)
        {
            ArrayList add = (ArrayList)labelLists.get(oldEdges[i]);

            if(add != null)
            {
                if(list == null)
                {
                    // The first non-null list is reused rather than copied, so appending also
                    // changes the list still mapped to that old edge. If no old edge has a list,
                    // newEdge is mapped to null.
                    list = add;
                }
                else
                {
                    list.addAll(add);
                }
            }
        }
        labelLists.set(newEdge, list);
    }

    public void portsAssigned(y.graph.Edge context, NodePort portConfiguration[], NodePort openPorts[])
    {
    }

    public void if_(y.graph.Edge e, NodePort layout[], NodePort freePorts[])
    {
    }

    private LabelBox labelOf(Node node)
    {
        return (LabelBox)labelOfNode.get(node);
    }

    /**
     * Orders objects by their value in the map, ascending or descending when reversed. Equal
     * values compare as 0.
     */
    static class MapValueComparator
    implements Comparator
{

	MapValueComparator(y.graph.NodeMap coordinates, boolean reversed)
	{
		this.values = coordinates;
		this.reversed = reversed;
	}

	public int compare(Object o1, Object o2)
	{
		double c1 = values.getDouble(o1);
		double c2 = values.getDouble(o2);
		if(c1 < c2)
			return reversed ? 1 : -1;
		if(c1 > c2)
			return reversed ? -1 : 1;
		else
			return 0;
	}

	private y.graph.NodeMap values;
	private boolean reversed;
}


    /**
     * Ranks labels: 0 for source-side labels that are not centered, 1 for center labels, 2 for
     * neither.
     */
    static class LabelRankComparator
    implements Comparator
{

	public int compare(Object o1, Object o2)
	{
		LabelBox lb1 = (LabelBox)o1;
		LabelBox lb2 = (LabelBox)o2;
		int r1 = rank(lb1.getFlags());
		int r2 = rank(lb2.getFlags());
		if(r1 < r2)
			return -1;
		if(r1 > r2)
			return 1;
		else
			return 0;
	}

	private int rank(LabelFlags f)
	{
		if(f.isCenter())
		{
			return 1;
		}
        else if(!f.isSourceSide() && !f.isCenter())
        {
            return 2;
        }
        else
        {
            return 0;
        }
	}

	private static final int a = 0;
	private static final int if_ = 1;
	private static final int do_ = 2;
}
}
