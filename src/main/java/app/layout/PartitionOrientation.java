package app.layout;

import java.awt.Insets;

import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.EdgeSink;
import y.graph.NodeCursor;
import app.cursor.AbstractDataReader;
import y.util.Maps;
import y.util.DataProviders;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.grid.PartitionGrid;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;

/**
 * Layout stage that transforms the graph into the coordinate space of its core layouter
 * before the layout and back afterwards.
 */
public class PartitionOrientation extends AbstractLayoutStage implements PlacementConstants {
    DataMap labelProvider;
    DataMap secondaryLabelProvider;

    DataMap labelWrapper;
    DataMap secondaryLabelWrapper;


    private EdgeSink edgeInfoMap = null;
    private EdgeSink edgeInfoCache = null;

    private byte orientation;
    /**
     * The default FLAG_4 pairs with orientation 2 in isFlagSet.
     */
    private int flags = FLAG_4;

    private boolean includeLabels = true;

    public static final int ORIENTATION_NONE = 0x0;
    public static final int FLAG_1 = 0x1;
    public static final int FLAG_2 = 0x2;


    public static final int FLAG_4 = 0x4;
    public static final int FLAG_8 = 0x8;

    private final static String PARTITION_ORIENTATION_KEY = "PARTITION_ORIENTATION_DPKEY";

    /**
     * Creates an instance with a layouter
     *
     * @param layouter the core layouter.
     */
    public PartitionOrientation(LayouterKeys layouter) {
        // The explicit orientation equals the field's default of 0, ORIENTATION_NONE.
        this();
        addChild(layouter);
        setOrientation((byte) ORIENTATION_NONE);
    }

    /**
     * Creates an instance with the default orientation.
     */
    public PartitionOrientation() {
    }

    /**
     * Creates an instance with the specified orientation.
     *
     * @param orientation the orientation.
     */
    public PartitionOrientation(byte orientation) {
        setOrientation(orientation);
    }


    /**
     * Sets the orientation.
     *
     * @param orientation the new orientation.
     */
    public void setOrientation(byte orientation) {
        this.orientation = orientation;
    }

    /**
     * Returns the orientation.
     *
     * @return the orientation.
     */
    public byte getOrientation() {
        return orientation;
    }


    /**
     * Returns the flags
     *
     * @return the flags (the default is FLAG_4).
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets the flags
     *
     * @param flags the flags.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns whether or not this uses a rotated layout style.
     */
    public boolean isRotated() {
        // Orientations 1 and 3 turn the axes by a quarter, so node widths and heights are swapped
        // on the way in and again on the way out. transformDimension uses the same pair.
        return orientation == 1 || orientation == 3;
    }

    /**
     * Gets whether edge labels should be considered in the orientation assignment.
     *
     * @return true if edge labels are transformed according to the current orientation
     * @see PartitionOrientation#setIncludeLabels(boolean)
     */
    public boolean isIncludeLabels() {
        return includeLabels;
    }

    /**
     * Sets whether edge labels should be considered in the orientation assignment.
     * If set to <code>false</code> edge labels keep their absolute position and rotations.
     * <p>the default value is true
     * </p>
     *
     * @param includeLabels whether edge labels should be transformed according to the current orientation
     */
    public void setIncludeLabels(boolean includeLabels) {
        this.includeLabels = includeLabels;
    }

    /**
     * Returns whether this stage can be applied to the specified graph.
     *
     * @return <code>true</code> if this method is applicable for the specified graph, <code>false</code> otherwise.
     */
    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    /**
     * Rotates the graph.
     */
    public void doLayout(LayoutGraph graph) {
        // The provider stays registered for the whole run and is removed again as the last step.
        graph.setDataProvider(PARTITION_ORIENTATION_KEY, DataProviders.constant(this));

        OrientationTransformer transformer = new OrientationTransformer();
        PartitionGrid partitionGrid = PartitionGrid.getPartitionGrid(graph);

        if (partitionGrid != null) {
            // A partition grid, when the graph has one, is given the same transformer before the
            // transforms run and again after the reverse ones.
            partitionGrid.applyLayoutWithOffsets(this, transformer);
        }

        // Both label flag maps must exist before transformBeforeLayout fills them for edge labels.
        // They must stay until transformAfterLayout has read them back. Outside applyLayout both
        // are null.
        edgeInfoMap = Maps.createMap();
        edgeInfoCache = Maps.createMap();


        // Between these two calls, node boxes, port constraints and the wrapped provider values
        // are all in the core layouter's coordinate space.
        transformBeforeLayout(graph);

        if (getChild() != null) {
            doLayoutCore(graph);
        }

        transformAfterLayout(graph);

        // The maps are dropped after the run; the next applyLayout creates fresh ones.
        edgeInfoMap = null;
        edgeInfoCache = null;

        if (partitionGrid != null) {
            partitionGrid.applyLayout(this, transformer);
        }

        graph.removeDataProvider(PARTITION_ORIENTATION_KEY);
    }


    /**
     * Each orientation has its own flag bit: 0 uses FLAG_1, 1 uses FLAG_8, 2 uses FLAG_4 and 3
     * uses FLAG_2. With the default flags of FLAG_4, only orientation 2 takes the flagged path.
     * Any orientation outside 0 to 3 yields false.
     */
    public boolean isFlagSet(byte orientation) {
        switch (orientation) {
            case 0:
                return (FLAG_1 & flags) != 0;

            case 1:
                return (FLAG_8 & flags) != 0;

            case 2:
                return (FLAG_4 & flags) != 0;

            case 3:
                return (FLAG_2 & flags) != 0;
        }
        return false;
    }


    /**
     * Each wrap or replace step here has a matching restore step in transformAfterLayout, so a
     * step added to one method needs its counterpart in the other.
     */
    protected void transformBeforeLayout(LayoutGraph graph) {
        mapNodeCentersOut(graph);
        mapPortsOut(graph);
        // The original port constraint providers are kept in fields until restoreLabelProviders
        // puts them back. That only works if this runs once per layout, before the restore.
        replaceLabelProviders(graph);
        transformLabelsPost(graph);
        wrapEdgeBends(graph);
        wrapNodeRects(graph);
        wrapEdgeRoutes(graph);

    }

    private void wrapEdgeRoutes(LayoutGraph graph) {
        DataMap delegate = graph.getDataProvider(GroupingKeys.minimumBoundsKey);
        if (delegate != null) {
            PointDataProvider dataProvider = new PointDataProvider(delegate);
            graph.setDataProvider(GroupingKeys.minimumBoundsKey, dataProvider);
        }
    }

    private void unwrapEdgeRoutes(LayoutGraph graph) {
        DataMap dataProvider = graph.getDataProvider(GroupingKeys.minimumBoundsKey);
        if (dataProvider != null) {
            // The cast requires that the provider under this key is still the wrapper installed by
            // wrapEdgeRoutes.
            DataMap delegate = ((PointDataProvider) dataProvider).delegate;
            graph.removeDataProvider(GroupingKeys.minimumBoundsKey);
            graph.setDataProvider(GroupingKeys.minimumBoundsKey, delegate);
        }
    }

    private void wrapEdgeBends(LayoutGraph graph) {
        DataMap delegate = graph.getDataProvider(NodeHalo.NODE_HALO_KEY);
        if (delegate != null)
            graph.setDataProvider(NodeHalo.NODE_HALO_KEY, new BendPathProvider(delegate));
    }

    private void unwrapEdgeBends(LayoutGraph graph) {
        DataMap delegate = graph.getDataProvider(NodeHalo.NODE_HALO_KEY);
        // Only a BendPathProvider is unwrapped; a provider of any other type under this key is
        // left in place.
        if (delegate instanceof BendPathProvider) {
            graph.removeDataProvider(NodeHalo.NODE_HALO_KEY);
            graph.setDataProvider(NodeHalo.NODE_HALO_KEY, ((BendPathProvider) delegate).delegate);
        }
    }

    private void wrapNodeRects(LayoutGraph graph) {
        DataMap delegate = graph.getDataProvider(GroupingKeys.groupNodeInsetsKey);
        // Insets are wrapped only when grouping containment is enabled; unwrapNodeRects checks the
        // same condition.
        if (ContainmentMap.isGrouped(graph) && delegate != null)
            graph.setDataProvider(GroupingKeys.groupNodeInsetsKey, new RectangleProvider(delegate));
    }

    private void unwrapNodeRects(LayoutGraph graph) {
        DataMap dataProvider = graph.getDataProvider(GroupingKeys.groupNodeInsetsKey);
        if (ContainmentMap.isGrouped(graph) && dataProvider instanceof RectangleProvider) {
            DataMap delegate = ((RectangleProvider) dataProvider).delegate;
            graph.removeDataProvider(GroupingKeys.groupNodeInsetsKey);
            graph.setDataProvider(GroupingKeys.groupNodeInsetsKey, delegate);
        }
    }

    private void mapNodeCentersOut(LayoutGraph graph) {
        for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
            // The center is read before the size swap and written back after it, so the node stays
            // centered on the mapped point.
            Point2 center = graph.getCenter(nc.node());
            if (isRotated()) {
                MutableBounds bounds = graph.getNodeLayout(nc.node());
                bounds.setSize(bounds.getHeight(), bounds.getWidth());
            }
            graph.setCenter(nc.node(), unrotatePoint(center));
        }
    }

    protected void transformAfterLayout(LayoutGraph graph) {
        mapNodeCentersIn(graph);
        mapPortsIn(graph);
        restoreLabelProviders(graph);
        transformLabels(graph);
        unwrapEdgeBends(graph);
        unwrapNodeRects(graph);
        unwrapEdgeRoutes(graph);
    }

    /**
     * Maps all node centers of the graph back from the coordinate space of the core layouter.
     * Swaps width and height of the nodes if the orientation is rotated.
     *
     * @param graph the graph of the nodes.
     */
    private void mapNodeCentersIn(LayoutGraph graph) {
        for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
            Point2 center = graph.getCenter(nc.node());
            if (isRotated()) {
                MutableBounds bounds = graph.getNodeLayout(nc.node());
                bounds.setSize(bounds.getHeight(), bounds.getWidth());
            }
            graph.setCenter(nc.node(), rotatePoint(center));
        }
    }

    /**
     * Maps all port anchors and bends of the graph back from the coordinate space of the core layouter.
     */
    private void mapPortsIn(LayoutGraph graph) {
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
            LayoutPath path = graph.getLabelLayout(ec.edge());

            //set port anchors
            path.addPoint(rotatePoint(path.getFirstPoint()));
            path.removePoint(rotatePoint(path.getLastPoint()));

            //set bends
            for (int i = 0; i < path.getPointCount(); i++) {
                Point2 p = rotatePoint(path.getPoint(i));
                path.setPoint(i, p.getX(), p.getY());
            }
        }
    }

    /**
     * Maps all port anchors and bends of the graph into the coordinate space of the core layouter.
     */
    private void mapPortsOut(LayoutGraph graph) {
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
            LayoutPath path = graph.getLabelLayout(ec.edge());

            //set port anchors
            path.addPoint(unrotatePoint(path.getFirstPoint()));
            path.removePoint(unrotatePoint(path.getLastPoint()));

            //set bends
            for (int i = 0; i < path.getPointCount(); i++) {
                Point2 p = unrotatePoint(path.getPoint(i));
                path.setPoint(i, p.getX(), p.getY());
            }
        }
    }


    /**
     * Transforms a point with absolute coordinates into or back from the coordinate space
     * of the core layouter.
     *
     * @param point    the point to be transformed.
     * @param inverse whether the point is transformed into the coordinate space of the core layouter.
     * @return the new point.
     */
    protected Point2 transformPointIf(Point2 point, boolean inverse) {
        // inverse true applies unrotatePoint, the mapping used before layout; false applies
        // rotatePoint, the one used after it.
        return inverse ? unrotatePoint(point) : rotatePoint(point);
    }

    /**
     * Transforms the specified point into the coordinate space of the core layouter.
     *
     * @param p the point to be transformed.
     * @return the new point.
     */
    protected Point2 unrotatePoint(Point2 p) {
        // With the orientation's flag set, every case is a reflection and so is its own inverse,
        // which is why rotatePoint repeats this block unchanged. For orientation 3, (3, 5) becomes
        // (-5, -3), and applying it again gives (3, 5).
        if (isFlagSet(orientation)) {
            switch (orientation) {
                case 0:
                    return new Point2(-p.x, p.y);

                case 1:
                    return new Point2(p.getY(), p.getX());

                case 2:
                    return new Point2(p.getX(), -p.getY());

                case 3:
                    return new Point2(-p.getY(), -p.getX());
                default:
                    return p;
            }
        }

        // Without the flag the cases are quarter or half turns, and rotatePoint holds the opposite
        // turn. For orientation 1, (3, 5) becomes (-5, 3) here, and rotatePoint maps (-5, 3) back
        // to (3, 5). Orientation 2 negates both axes and so undoes itself.
        switch (orientation) {
            case 0:
                return p;

            case 1:
                return new Point2(-p.getY(), p.getX());

            case 2:
                return new Point2(-p.getX(), -p.getY());

            case 3:
                return new Point2(p.getY(), -p.getX());
        }
        return p;
    }

    /**
     * Transforms the specified point back from the coordinate space of the core layouter.
     *
     * @param p the point to be transformed.
     * @return the new point.
     */
    protected Point2 rotatePoint(Point2 p) {
        // This must stay the exact inverse of unrotatePoint for every orientation and flag
        // combination. Otherwise nodes, bends and labels do not return to their places after the
        // round trip through the core layouter.
        if (isFlagSet(orientation)) {
            switch (orientation) {
                case 0:
                    return new Point2(-p.x, p.y);

                case 1:
                    return new Point2(p.getY(), p.getX());

                case 2:
                    return new Point2(p.getX(), -p.getY());

                case 3:
                    return new Point2(-p.getY(), -p.getX());
                default:
                    return p;
            }
        }
        switch (orientation) {
            case 0:
                return p;

            case 1:
                return new Point2(p.getY(), -p.getX());

            case 2:
                return new Point2(-p.getX(), -p.getY());

            case 3:
                return new Point2(-p.getY(), p.getX());
        }
        return p;
    }

    /**
     * Puts the original port constraint providers back.
     *
     * @param graph the graph
     */
    private void restoreLabelProviders(LayoutGraph graph) {
        if (labelProvider != null) {
            graph.setDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
                    labelProvider);
            labelProvider = null;
            labelWrapper = null;
        }
        if (secondaryLabelProvider != null) {
            graph.setDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
                    secondaryLabelProvider);
            secondaryLabelProvider = null;
            secondaryLabelWrapper = null;
        }
    }

    /**
     * Transforms the labels back from the coordinate space of the core layouter.
     *
     * @param graph the graph
     */
    private void transformLabels(LayoutGraph graph) {
        transformLabelsOf(graph, false);
    }

    /**
     * Wraps the port constraint providers so that they return transformed port constraints.
     *
     * @param graph the graph
     */

    private void replaceLabelProviders(LayoutGraph graph) {
        labelProvider = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        if (labelProvider != null) {
            labelWrapper = new LabelModelProvider(labelProvider);
            graph.setDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, labelWrapper);
        }
        secondaryLabelProvider = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        if (secondaryLabelProvider != null) {
            secondaryLabelWrapper = new LabelModelProvider(secondaryLabelProvider);
            graph.setDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, secondaryLabelWrapper);
        }
    }

    /**
     * Transforms the labels into the coordinate space of the core layouter.
     *
     * @param graph the graph
     */

    private void transformLabelsPost(LayoutGraph graph) {
        transformLabelsOf(graph, true);
    }

    /**
     * With inverse true, labels are mapped into the core layouter's space; with false, they are
     * mapped back. When includeLabels is false, edge labels are skipped and keep their absolute
     * position and flags.
     */
    private void transformLabelsOf(LayoutGraph graph, boolean inverse) {
        transformNodeLabelPositions(graph, inverse);

        if (isIncludeLabels()) {
            transformEdgeLabelPositions(graph, inverse);
        }
    }

    /**
     * Transforms the positions of all edge labels of the graph.
     *
     * @param graph the graph containing the labels.
     */
    private void transformEdgeLabelPositions(LayoutGraph graph, boolean inverse) {
        final DataMap labelLayoutDpKey = graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
        if (labelLayoutDpKey != null) {
            for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
                LabelBox[] labels = (LabelBox[]) labelLayoutDpKey.get(ec.edge());
                // A null or empty label array leaves the edge untouched.
                if (labels != null && labels.length > 0) {
                    for (LabelBox label : labels) {
                        transformLabelAndLayout(label, inverse);
                    }
                }
            }
        }
    }

    /**
     * Transforms the positions of all node labels of the graph.
     *
     * @param graph the graph containing the labels.
     */
    private void transformNodeLabelPositions(LayoutGraph graph, boolean inverse) {
        final DataMap labelLayoutDpKey = graph.getDataProvider(LayoutKeys.nodeLabelLayoutKey);
        if (labelLayoutDpKey != null) {
            for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
                LabelBox[] labels = (LabelBox[]) labelLayoutDpKey.get(nc.node());
                // A null or empty label array leaves the node untouched.
                if (labels != null && labels.length > 0) {
                    for (LabelBox label : labels) {
                        transformLabel(label, inverse);
                    }
                }
            }
        }
    }


    /**
     * Transforms the position of a node label.
     */
    private void transformLabel(LabelBox label, boolean inverse) {

        //transform the center of the label bounds
        Point2 centerPoint = new Point2(label.getX() + label.getWidth() / 2.0d,
                label.getY() + label.getHeight() / 2.0d);

        // With orientation 2 and the default flags, a 4 by 2 label at (10, 20) has center (12,
        // 21). That maps to (12, -21), so the box moves to (10, -22) with its size unchanged.
        centerPoint = transformPointIf(centerPoint, inverse);

        // The label's own position is mapped with the same point function as the box center.
        Point2 relativePos = new Point2(label.getLabel().getX(), label.getLabel().getY());

        relativePos = transformPointIf(relativePos, inverse);

        label.getLabel().setPosition(relativePos.x, relativePos.y);

        //move the label bounds so that they are centered on the transformed center
        label.setLocation(centerPoint.getX() - label.getWidth() / 2.0d,
                centerPoint.getY() - label.getHeight() / 2.0d);

    }


    /**
     * Transforms the position and the flags of an edge label.
     * Converted flags are cached to avoid creating new objects.
     */
    private void transformLabelAndLayout(LabelBox label, boolean inverse) {

        //transform the center of the label bounds
        Point2 centerPoint = new Point2(label.getX() + label.getWidth() / 2.0d,
                label.getY() + label.getHeight() / 2.0d);

        centerPoint = transformPointIf(centerPoint, inverse);

        Point2 relativePos = new Point2(label.getLabel().getX(), label.getLabel().getY());

        relativePos = transformPointIf(relativePos, inverse);

        label.getLabel().setPosition(relativePos.x, relativePos.y);

        //move the label bounds so that they are centered on the transformed center
        label.setLocation(centerPoint.getX() - label.getWidth() / 2.0d,
                centerPoint.getY() - label.getHeight() / 2.0d);

        //now we transform the labels rotation flags
        if (isFlagSet(orientation)) {
            //if in inverse mode, we compute new LabelFlags
            if (inverse) {
                LabelFlags oldInfo = label.getLabelFlags();

                // Only the 0x08, 0x20 and 0x10 bits of the old flags carry over; all other bits
                // are dropped.
                byte ecinfo = 0x00;

                if (oldInfo.isFlag8()) {
                    ecinfo |= 0x08;
                }

                if (oldInfo.isFlag32()) {
                    ecinfo |= 0x20;
                }

                if (oldInfo.isFlag16()) {
                    ecinfo |= 0x10;
                }

                //the flags may already have the computed value
                if (oldInfo.getBits() == ecinfo) {
                    return;
                }

                // The original flags are stored per label so the pass after layout can put the
                // very same object back.
                edgeInfoMap.set(label, oldInfo);

                //cache of converted flags
                LabelFlags newInfo = (LabelFlags) edgeInfoCache.get(oldInfo);

                if (newInfo == null) {
                    newInfo = new LabelFlags(oldInfo);
                    newInfo.setBits(ecinfo);
                    edgeInfoCache.set(oldInfo, newInfo);
                }

                label.setLabelFlags(newInfo);
            } else {
                //restore the original flags
                LabelFlags ecInfo = (LabelFlags) edgeInfoMap.get(label);
                if (ecInfo != null) {
                    label.setLabelFlags(ecInfo);
                }
            }
        }
    }


    /**
     * Transforms the specified insets according to the current orientation.
     *
     * @param inset the insets.
     * @return new insets for the current orientation.
     */
    public app.geometry.Insets transformInsets(Insets inset) {
        return transformInsets(new app.geometry.Insets(inset));
    }

    /**
     * Transforms the specified margins according to the current orientation.
     *
     * @param margins the margins.
     * @return a new margin for the current orientation.
     */
    public app.geometry.Insets transformInsets(app.geometry.Insets margins) {
        // With the flag set, only orientation 0 reaches the default branch, since isFlagSet is
        // false outside 0 to 3.
        if (isFlagSet(orientation)) {
            switch (orientation) {
                case 1: {
                    return new app.geometry.Insets(margins.top, margins.left, margins.bottom, margins.right);
                }
                case 2: {
                    return new app.geometry.Insets(margins.right, margins.top, margins.left, margins.bottom);
                }
                case 3: {
                    return new app.geometry.Insets(margins.bottom, margins.right, margins.top, margins.left);
                }
                default: {
                    return new app.geometry.Insets(margins.left, margins.bottom, margins.right, margins.top);
                }
            }

        }

        // Orientation 0 and any unlisted value return the argument itself, not a copy.
        switch (orientation) {
            case 1: {
                return new app.geometry.Insets(margins.top, margins.right, margins.bottom, margins.left);
            }
            case 2: {
                return new app.geometry.Insets(margins.right, margins.bottom, margins.left, margins.top);
            }
            case 3: {
                return new app.geometry.Insets(margins.bottom, margins.left, margins.top, margins.right);
            }
        }
        return margins;
    }

    /**
     * Transforms the specified node halo according to the current orientation.
     *
     * @param rect the halo.
     * @return a new halo for the current orientation.
     */
    public NodeHalo transformRect(NodeHalo rect) {
        // With the flag set, only orientation 0 reaches the default branch.
        if (isFlagSet(orientation)) {
            switch (orientation) {
                case 1: {
                    return NodeHalo.create(rect.top, rect.left, rect.bottom, rect.right);
                }
                case 2: {
                    return NodeHalo.create(rect.right, rect.top, rect.left, rect.bottom);
                }
                case 3: {
                    return NodeHalo.create(rect.bottom, rect.right, rect.top, rect.left);
                }
                default: {
                    return NodeHalo.create(rect.left, rect.bottom, rect.right, rect.top);
                }
            }

        }

        switch (orientation) {
            case 1: {
                return NodeHalo.create(rect.top, rect.right, rect.bottom, rect.left);
            }
            case 2: {
                return NodeHalo.create(rect.right, rect.bottom, rect.left, rect.top);
            }
            case 3: {
                return NodeHalo.create(rect.bottom, rect.left, rect.top, rect.right);
            }
            // Orientation 0 and out-of-range values return the argument itself.
            default: {
                return rect;
            }
        }
    }

    /**
     * Transforms the specified dimension according to the current orientation.
     *
     * @param dim the dimension.
     * @return a new dimension for the current orientation.
     */
    public NodeSize transformDimension(NodeSize dim) {
        // The result depends only on the orientation, not on the flags. A new NodeSize is returned
        // even when nothing is swapped.
        switch (orientation) {
            case 1:
            case 3:
                return new NodeSize(dim.getHeight(), dim.getWidth());
            default:
                return new NodeSize(dim.getWidth(), dim.getHeight());
        }
    }


    public final class OrientationTransformer {
        OrientationTransformer() {
        }

        /**
         * This applies rotatePoint, the mapping used after the core layouter runs, while
         * fromLayoutPoint applies the one used before it.
         */
        public Point2 toLayoutPoint(Point2 point) {
            return rotatePoint(point);
        }

        public Point2 fromLayoutPoint(Point2 point) {
            return unrotatePoint(point);
        }

    }


    private class LabelModelProvider extends AbstractDataReader {
        DataMap delegate;

        LabelModelProvider(DataMap delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object get(Object owner) {
            ArrowEnd arrowFlags = (ArrowEnd) delegate.get(owner);
            // Null and fixed constraints are returned unchanged. For the rest only the side is
            // remapped, and the reversed state is kept. Side values other than 1, 2, 4 and 8 fall
            // through and come back unchanged.
            if (arrowFlags != null && !arrowFlags.isFixed()) {
                boolean reversed = arrowFlags.isReversed();
                // This local hides the field but holds the same value.
                byte orientation = getOrientation();

                // The flagged mapping mirrors sides: orientation 0 exchanges 4 and 8, and
                // orientation 2 exchanges 1 and 2. Orientations 1 and 3 each move all four sides.
                if (isFlagSet(orientation)) {

                    switch (orientation) {

                        case 0:
                            switch (arrowFlags.getSideFlags()) {
                                case ArrowEnd.NORTH:
                                    return arrowFlags;

                                case ArrowEnd.SOUTH:
                                    return arrowFlags;

                                case ArrowEnd.EAST:
                                    return ArrowEnd.of(ArrowEnd.WEST, reversed);

                                case ArrowEnd.WEST:
                                    return ArrowEnd.of(ArrowEnd.EAST, reversed);
                            }
                            break;

                        case 1:
                            switch (arrowFlags.getSideFlags()) {
                                case ArrowEnd.NORTH:
                                    return ArrowEnd.of(ArrowEnd.WEST, reversed);

                                case ArrowEnd.SOUTH:
                                    return ArrowEnd.of(ArrowEnd.EAST, reversed);

                                case ArrowEnd.EAST:
                                    return ArrowEnd.of(ArrowEnd.SOUTH, reversed);

                                case ArrowEnd.WEST:
                                    return ArrowEnd.of(ArrowEnd.NORTH, reversed);
                            }
                            break;

                        case 2:
                            switch (arrowFlags.getSideFlags()) {
                                case ArrowEnd.NORTH:
                                    return ArrowEnd.of(ArrowEnd.SOUTH, reversed);

                                case ArrowEnd.SOUTH:
                                    return ArrowEnd.of(ArrowEnd.NORTH, reversed);

                                case ArrowEnd.EAST:
                                    return arrowFlags;

                                case ArrowEnd.WEST:
                                    return arrowFlags;
                            }
                            break;

                        case 3:
                            switch (arrowFlags.getSideFlags()) {
                                case ArrowEnd.NORTH:
                                    return ArrowEnd.of(ArrowEnd.EAST, reversed);

                                case ArrowEnd.SOUTH:
                                    return ArrowEnd.of(ArrowEnd.WEST, reversed);

                                case ArrowEnd.EAST:
                                    return ArrowEnd.of(ArrowEnd.NORTH, reversed);

                                case ArrowEnd.WEST:
                                    return ArrowEnd.of(ArrowEnd.SOUTH, reversed);
                            }
                            break;

                    }

                    return arrowFlags;
                }

                switch (orientation) {
                    case 1:
                        switch (arrowFlags.getSideFlags()) {
                            case ArrowEnd.NORTH:
                                return ArrowEnd.of(ArrowEnd.EAST, reversed);

                            case ArrowEnd.SOUTH:
                                return ArrowEnd.of(ArrowEnd.WEST, reversed);

                            case ArrowEnd.EAST:
                                return ArrowEnd.of(ArrowEnd.SOUTH, reversed);

                            case ArrowEnd.WEST:
                                return ArrowEnd.of(ArrowEnd.NORTH, reversed);
                        }
                        break;

                    case 2:
                        switch (arrowFlags.getSideFlags()) {
                            case ArrowEnd.NORTH:
                                return ArrowEnd.of(ArrowEnd.SOUTH, reversed);

                            case ArrowEnd.SOUTH:
                                return ArrowEnd.of(ArrowEnd.NORTH, reversed);

                            case ArrowEnd.EAST:
                                return ArrowEnd.of(ArrowEnd.WEST, reversed);

                            case ArrowEnd.WEST:
                                return ArrowEnd.of(ArrowEnd.EAST, reversed);
                        }
                        break;

                    case 3:
                        switch (arrowFlags.getSideFlags()) {
                            case ArrowEnd.NORTH:
                                return ArrowEnd.of(ArrowEnd.WEST, reversed);

                            case ArrowEnd.SOUTH:
                                return ArrowEnd.of(ArrowEnd.EAST, reversed);

                            case ArrowEnd.EAST:
                                return ArrowEnd.of(ArrowEnd.NORTH, reversed);

                            case ArrowEnd.WEST:
                                return ArrowEnd.of(ArrowEnd.SOUTH, reversed);
                        }
                        break;

                    // Orientation 0 without its flag needs no remapping.
                    default:
                        return arrowFlags;
                }
            }
            return arrowFlags;
        }
    }

    class PointDataProvider extends AbstractDataReader {
        DataMap delegate;

        PointDataProvider(DataMap delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object get(Object dataHolder) {
            Object object = delegate.get(dataHolder);
            // Only NodeSize values are transformed; anything else, null included, is passed
            // through as the delegate returned it.
            if (object instanceof NodeSize) {
                object = transformDimension((NodeSize) object);
            }
            return object;
        }
    }

    class BendPathProvider extends AbstractDataReader {
        DataMap delegate;

        BendPathProvider(DataMap delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object get(Object dataHolder) {
            // Any value that is not a NodeHalo, null included, is reported as null rather than
            // passed through.
            if (delegate.get(dataHolder) instanceof NodeHalo) {
                NodeHalo rect = (NodeHalo) delegate.get(dataHolder);
                return transformRect(rect);
            } else {
                return null;
            }


        }
    }

    class RectangleProvider extends AbstractDataReader {
        DataMap delegate;

        RectangleProvider(DataMap delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object get(Object dataHolder) {
            app.geometry.Insets margins = app.geometry.Insets.of(delegate.get(dataHolder));

            // When app.geometry.Insets.of yields null, null is returned.
            if (margins != null) {
                return transformInsets(margins);
            }

            return margins;
        }
    }
}
