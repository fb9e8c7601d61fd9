/*
 * Moves labels out of conflicts with nodes, edge segments and other labels, one cell step at a
 * time on a raster grid. routeFiltered wraps each node, each edge path segment and each item from
 * getNodeLabels and getEdgeLabels in a RoutedItem. An interval sweep then counts, for each item,
 * how many other items it collides with. Movable candidates are tried in order of falling count.
 * For each one, tryPlace rasterises the nearby items and the candidate into RoutingGrid bitmaps,
 * searches rings of cell shifts for a free spot, and moveItem writes the result back through the
 * label model. The graph, item list and exclusion map are shared instance state that is only valid
 * during one routeFiltered call.
 */
package app.layout.conflict;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import app.geometry.BoundsProvider;
import app.geometry.GeometryUtils;
import app.geometry.IntervalSweep;
import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Offset;
import app.geometry.Point2;
import app.geometry.PointIterator;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import app.geometry.SegmentIterator;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import app.layout.Describable;
import app.layout.UnconstrainedLabelProvider;
import app.layout.LabelModelProvider;
import app.layout.LabelPlacer;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.MutableBounds;
import app.layout.LabelModel;
import app.layout.PortLayoutSpec;
import app.layout.PortSource;
import graph.algorithms.Deadline;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;

/**
 * Holds per-call state, so one instance should route one graph at a time; the static raster
 * helpers and RoutingGrid use no instance state.
 */
class OrthogonalRouter {
    /**
     * Side length of one raster cell in layout units; every coordinate is divided by it and
     * floored, so with 15 an x of 37 lands in cell floor(2.47) = 2.
     */
    private double cellSize = 15;
    /**
     * Sets the reach of the search box built in segmentBox and, divided by cellSize and floored,
     * the largest ring radius searched; with the defaults that is 60 / 15 = 4 cells.
     */
    private double portRadius = 60.0d;
    /**
     * Converted in tryPlace into the ring step in cells, ceil(5 / 15) = 1 with the defaults, and
     * never less than one.
     */
    private double edgeWidth = 5.0d;
    /**
     * Assigned at the start of routeFiltered; getBounds, boundsOf and the CrossingCounter
     * constructor all read it, so nothing here works before that call.
     */
    private LayoutGraph graph;
    /**
     * Rebuilt from scratch by buildCandidates on each call, so weights start at zero every time;
     * neighborsOf scans it linearly.
     */
    private Config routedItems;
    /**
     * Passed to searchPlacement; when true, a candidate with no free spot may still take the shift
     * with the fewest shared cells.
     */
    private boolean allowOverlap = true;
    /**
     * When true, sortedCandidates keeps only candidates whose weight is above zero, so labels in
     * no conflict are never moved.
     */
    private boolean orthogonalOnly = true;
    /**
     * Read by segmentBox to skip some edge labels and to shorten the search box near the edge.
     */
    private boolean avoidNodes = true;
    /**
     * Created only when the graph carries a grouping data provider; nodes it marks as excluded get
     * no items. It is disposed and reset to null at the end of routeFiltered.
     */
    private ContainmentMap excluded;

    /**
     * Sweep callback that receives pairs of items from IntervalSweep and increments the weight of
     * both members of each pair judged to collide.
     */
    class CrossingCounter implements IntervalSweep.PairAction {
        private final Deadline sorter;

        CrossingCounter() {
            // Reads the deadline from the graph field, so it must be constructed after
            // routeFiltered has set that field.
            sorter = Deadline.getOrDefault(graph);
        }

        @Override
        public void accept(Object entry1, Object entry2) {
            sorter.isExpired();
            RoutedItem r1 = (RoutedItem)entry1;
            RoutedItem r2 = (RoutedItem)entry2;
            // Two edge segments count only when they really cross, which is checked with an exact
            // segment intersection.
            if(r1.kind == RoutedItem.KIND_BEND && r2.kind == RoutedItem.KIND_BEND) {
                if(Segment.intersection((Segment)r1.item, (Segment)r2.item) == null) {
                    return;
                }
                r1.weight++;
                r2.weight++;
                return;
            }
            // For a segment paired with a box, the box's current axis-aligned bounds are tested
            // against the segment.
            if(r1.kind == RoutedItem.KIND_BEND || r2.kind == RoutedItem.KIND_BEND) {
                // Picks the segment from whichever side is the bend item and the box from the
                // other, so the test is the same in either argument order.
                Segment segment = (Segment) (r1.kind == RoutedItem.KIND_BEND ? r1.item : r2.item);
                Rectangle2 box = r1.kind != RoutedItem.KIND_BEND ? r1.getBounds() : r2.getBounds();
                if(segment.intersects(box)) {
                    r1.weight++;
                    r2.weight++;
                }
                return;
            }
            // Two box items get no geometric test here: the pair is counted as the sweep reported
            // it, unless one item is the other's owner. Examples are a node label paired with its
            // own node, or a node paired with itself as owner.
            if(r1.target != r2.item && r2.target != r1.item) {
                r1.weight++;
                r2.weight++;
            }
        }
    }

    /**
     * Wraps one graph element for the sweep and the placement pass. For KIND_PLAIN the item is a
     * Node and its own target. For KIND_BEND it is a Segment owned by an Edge. KIND_EDGE holds a
     * PortSource owned by a Node, and KIND_NODE holds a PortLayoutSpec owned by an Edge.
     */
    class RoutedItem implements BoundsProvider {
        static final byte KIND_PLAIN = (byte)0;
        static final byte KIND_BEND = (byte)1;
        static final byte KIND_EDGE = (byte)2;
        static final byte KIND_NODE = (byte)3;
        Object item;
        Object target;
        byte kind;
        /**
         * Number of collisions found by CrossingCounter; it decides both the try order and, with
         * orthogonalOnly, whether the item is tried at all.
         */
        int weight = 0;
        /**
         * Set once in buildCandidates; only items with this flag and a movable kind reach
         * tryPlace.
         */
        boolean placeable = false;

        RoutedItem(Object item, Object target, byte kind, boolean placeable) {
            this.item = item;
            this.target = target;
            this.kind = kind;
            this.placeable = placeable;
        }

        /**
         * True for the two label kinds, which are the only kinds gridBoundsOf can rasterise as an
         * oriented box and the only ones ever moved.
         */
        public boolean isNodeLike() {
            return this.kind == KIND_EDGE || this.kind == KIND_NODE;
        }

        /**
         * Recomputed on every call from the live model parameter or node layout, so once moveItem
         * has run, later neighbour scans see the new position.
         */
        @Override
        public Rectangle2 getBounds() {
            if(this.kind == KIND_BEND) {
                return ((Segment)item).getBounds();
            } else if(this.kind == KIND_NODE) {
                return boundsOf((PortLayoutSpec) item, this.target);
            } else if(this.kind == KIND_EDGE) {
                return boundsOf((PortSource) item, this.target);
            }
            // Kinds not matched above, in practice KIND_PLAIN, are read as the node's own layout
            // rectangle.
            MutableBounds mutableBounds = graph.getNodeLayout((Node) item);
            return new Rectangle2(mutableBounds.getX(), mutableBounds.getY(), mutableBounds.getWidth(), mutableBounds.getHeight());
        }
    }

    public boolean isAvoidNodes() {
        return this.avoidNodes;
    }

    public void setAvoidNodes(boolean avoidNodes) {
        this.avoidNodes = avoidNodes;
    }

    public double getEdgeWidth() {
        return edgeWidth;
    }

    public void setEdgeWidth(double edgeWidth) {
        this.edgeWidth = edgeWidth;
    }

    public boolean isOrthogonalOnly() {
        return orthogonalOnly;
    }

    public void setOrthogonalOnly(boolean orthogonalOnly) {
        this.orthogonalOnly = orthogonalOnly;
    }

    public boolean isAllowOverlap() {
        return allowOverlap;
    }

    public void setAllowOverlap(boolean allowOverlap) {
        this.allowOverlap = allowOverlap;
    }

    public double getPortRadius() {
        return portRadius;
    }

    public void setPortRadius(double portRadius) {
        this.portRadius = portRadius;
    }

    public double getCellSize() {
        return cellSize;
    }

    public void setCellSize(double cellSize) {
        this.cellSize = cellSize;
    }

    /**
     * Same as routeFiltered without a filter, so every label that passes the type checks counts as
     * decided.
     */
    public void route(LayoutGraph graph) {
        routeFiltered(graph, null);
    }

    /**
     * The decided map, when not null, is read with getBool per label object; a false entry keeps
     * that label fixed while it still blocks others.
     */
    public void routeFiltered(LayoutGraph graph, DataMap decided)
    {
        // While AbstractLabelingAlgorithm.trace is set, this loop and many below stop after their
        // first pass.
        boolean handleDebug = AbstractLabelingAlgorithm.trace;
        this.graph = graph;
        // The containment map is built before buildCandidates because buildCandidates consults it
        // to drop excluded nodes and their labels.
        if(graph.getDataProvider(GroupingKeys.groupKey) != null) {
            this.excluded = new ContainmentMap(graph);
        }
        buildCandidates(decided);
        Config sortedCandidates = sortedCandidates(this.orthogonalOnly);
        // Sorts by falling weight, so the label in the most collisions is placed first; items with
        // equal weight compare as equal.
        sortedCandidates.sortBy(new Comparator(){

            @Override
            public int compare(Object o1, Object o2) {
                RoutedItem d1 = (RoutedItem)o1;
                RoutedItem d2 = (RoutedItem)o2;
                if(d1.weight > d2.weight) {
                    return -1;
                }
                if(d1.weight < d2.weight) {
                    return 1;
                }
                return 0;
            }});
        // The deadline is checked before each candidate; once it expires, the remaining candidates
        // keep their positions.
        Deadline deadline = Deadline.getOrDefault(graph);
        NodeIterator nodeIterator = sortedCandidates.cursor();
        while(nodeIterator.ok() && !deadline.isExpired()) {
            RoutedItem cur = (RoutedItem) nodeIterator.current();
            // The result is ignored. A successful move changes that label's model parameter, and
            // later candidates see it through getBounds, but the weights are not recomputed.
            tryPlace(cur);
            nodeIterator.next();
            if(handleDebug)break;
        }
        // Released after the pass so the next call starts without a stale map, even if the next
        // graph has no grouping data.
        if(this.excluded != null) {
            this.excluded.dispose();
            this.excluded = null;
        }
    }

    /**
     * True when the source's label model is a LabelPlacer; buildCandidates only lets such node
     * labels move.
     */
    private boolean isBendEdge(PortSource source) {
        return source.getLabelModel() instanceof LabelPlacer;
    }

    /**
     * True when the spec's port calculator is an UnconstrainedLabelProvider; only such edge labels
     * may move.
     */
    private boolean hasNodeEnd(PortLayoutSpec spec) {
        return spec.createPortCalculator() instanceof UnconstrainedLabelProvider;
    }

    /**
     * True when the label's current bounds lie wholly inside its node's rectangle and the source
     * itself is no LabelPlacer; such labels are kept fixed.
     */
    private boolean isFreeSegment(Node node, PortSource source) {
        Rectangle2 bounds = boundsOf(source, node);
        return this.graph.getRectangle(node).containsRectangle(bounds) && !(source instanceof LabelPlacer);
    }

    /**
     * Produces one KIND_PLAIN item per kept node, one KIND_EDGE item per node label of positive
     * size, one KIND_BEND item per pair of consecutive edge path points, and one KIND_NODE item
     * per edge label. Edges and their labels are not filtered by the exclusion map.
     */
    private void buildCandidates(DataMap decided) {
        boolean handleDebug = AbstractLabelingAlgorithm.trace;
        this.routedItems = new Config();
        NodeCursor nodes = this.graph.nodes();
        while(nodes.ok()) {
            Node curNode = nodes.node();
            if(this.excluded == null || !this.excluded.isExcluded(curNode)) {
                this.routedItems.add(new RoutedItem(curNode, curNode, RoutedItem.KIND_PLAIN, false));
                PortSource[] sources = graph.getNodeLabels(curNode);
                for(int i = 0; i < sources.length; i++) {
                    PortSource curSource = sources[i];
                    Label curLabel = curSource.getBox();
                    // Labels with zero width or height are left out entirely, so they neither move
                    // nor block other labels.
                    boolean visibleLabel = curLabel.getWidth() > 0 && curLabel.getHeight() > 0;
                    if(visibleLabel) {
                        // A node label may move only when the filter allows it, its model is a
                        // LabelPlacer and it does not sit wholly inside its node.
                        boolean placeable = (decided == null || decided.getBool(curSource)) && isBendEdge(curSource) && !isFreeSegment(curNode, curSource);
                        this.routedItems.add(new RoutedItem(curSource, curNode, RoutedItem.KIND_EDGE, placeable));
                    }
                }
            }
            nodes.next();
            if(handleDebug) break;
        }
        EdgeCursor edges = this.graph.edges();
        while(edges.ok()) {
            Edge curEdge = edges.edge();
            PointIterator pit = this.graph.getEdgePath(curEdge).pointIterator();
            // The first point is read before the loop so each later point closes one segment; a
            // path with n points yields n - 1 segments.
            Point2 prev = pit.currentPoint();
            pit.next();
            while(pit.ok()) {
                Point2 cur = pit.currentPoint();
                Segment ls = new Segment(prev, cur);
                this.routedItems.add(new RoutedItem(ls, curEdge, RoutedItem.KIND_BEND, false));
                prev = cur;
                pit.next();
                if(handleDebug) break;
            }
            PortLayoutSpec[] eds = graph.getEdgeLabels(curEdge);
            int i = 0;
            while(i < eds.length) {
                PortLayoutSpec cur = eds[i];
                if(handleDebug) break;
                // Edge labels get no size check, unlike node labels, so a zero-size edge label
                // still becomes an item.
                boolean placeable = (decided == null || decided.getBool(cur)) && hasNodeEnd(cur);
                this.routedItems.add(new RoutedItem(cur, curEdge, RoutedItem.KIND_NODE, placeable));
                i++;
            }
            edges.next();
            if(handleDebug) return;
        }
    }

    /**
     * Adds one cell to half the item's bounding diagonal; a 30 by 40 label with 15-unit cells
     * gives 15 + 50 / 2 = 40.
     */
    private double clearance(RoutedItem item) {
        Rectangle2 bounds = item.getBounds();
        double diag = Math.sqrt(bounds.getWidth()* bounds.getWidth() + bounds.getHeight()* bounds.getHeight());
        return this.cellSize + diag * 0.5;
    }

    /**
     * Returns every other item within the candidate's clearance of the search box. Segments are
     * tested by their distance to the box and all other kinds by their rectangle; the result feeds
     * gridOf as the set of blockers.
     */
    private Config neighborsOf(Label box, RoutedItem item) {
        boolean handleDebug = AbstractLabelingAlgorithm.trace;
        Config ret = new Config();
        double range = clearance(item);
        NodeIterator nodeIterator = this.routedItems.cursor();
        while(nodeIterator.ok()) {
            RoutedItem cur = (RoutedItem) nodeIterator.current();
            if(cur != item) {
                if(cur.kind == RoutedItem.KIND_BEND) {
                    if(Label.intersectsSegment(box, (Segment) cur.item, range)) {
                        ret.add(cur);
                    }
                } else if(Label.intersectsRect(box, cur.getBounds(), range)) {
                    ret.add(cur);
                }
            }
            nodeIterator.next();
            if(handleDebug)break;
        }
        return ret;
    }

    /**
     * Runs the conflict sweep over all items first so the weights are filled, then keeps the
     * placeable label items.
     */
    private Config sortedCandidates(boolean orthStart) {
        boolean handleDebug = AbstractLabelingAlgorithm.trace;
        IntervalSweep.sweepIntervals(this.routedItems, new CrossingCounter());
        Config ret = new Config();
        NodeIterator nodeIterator = this.routedItems.cursor();
        while(nodeIterator.ok()) {
            RoutedItem cur = (RoutedItem) nodeIterator.current();
            if(cur.isNodeLike()) {
                if(cur.placeable) {
                    // With orthStart false every placeable label is kept; with true, labels that
                    // collide with nothing are dropped.
                    if(!orthStart || cur.weight > 0) {
                        ret.add(cur);
                    }
                }
            }
            nodeIterator.next();
            if(handleDebug)break;
        }
        return ret;
    }

    /**
     * Gives the point the search box reaches toward. For an edge label this is the point of its
     * edge path nearest the label centre, for a node label the centre of its node, and otherwise
     * the item's own centre.
     */
    private Point2 endpointOf(RoutedItem aim) {
        Rectangle2 bounds = aim.getBounds();
        Point2 center = new Point2(bounds.getX() + bounds.getWidth() * 0.5, bounds.getY() + bounds.getHeight() * 0.5);
        Point2 ret;
        if(aim.kind == RoutedItem.KIND_NODE) {
            Edge edge = (Edge) aim.target;
            // Only the x and y entries of the six-value result are used here.
            double[] res = NearestPointFinder.nearestPoint(this.graph.getEdgePath(edge), center);
            ret = new Point2(res[0], res[1]);
        } else {
            if(aim.kind == RoutedItem.KIND_EDGE) {
                Node node = (Node)aim.target;
                ret = this.graph.getCenter(node);
            } else {
                ret = center;
            }
        }
        return ret;
    }

    /**
     * Builds the oriented search box from point1 toward point2. With offsets as end minus start,
     * direction points from point1 to point2; the corner sits portRadius along the negative normal
     * from point1. The box measures portRadius + compen by 2 * portRadius.
     */
    private Label segmentBox(Point2 point1, Point2 point2, Describable item) {
        // Returns null, which makes tryPlace give up, for labels with side value 8 while
        // avoidNodes is on.
        if(this.avoidNodes && isFixedSide(item)) {
            return null;
        }
        Label ret;
        // Coincident points give no direction, so an unrotated square of side 2 * portRadius
        // anchored at (x - portRadius, y + portRadius) is used instead.
        if(point1.equals(point2)) {
            return new Label(point1.getX()-this.portRadius,point1.getY()+this.portRadius,2*this.portRadius,2*this.portRadius);
        }
        Offset direction = new Offset(point2, point1);
        double dist = direction.length();
        // Extends the box backwards when the target is nearer than portRadius; with radius 60 and
        // distance 20, compen is 40 and the box spans 100 along the direction.
        double compen = Math.max(this.portRadius - dist, 0.0);
        direction.normalize();
        Offset normal = Offset.orthogonal(direction);
        Point2 corner = Offset.translate(point1, new Offset(-normal.getX() * this.portRadius, -normal.getY() * this.portRadius));
        // The corner moves back by compen along the direction, so the box starts behind point1 and
        // still ends portRadius ahead of it.
        if(compen > 0) {
            corner = Offset.translate(corner, new Offset(-direction.getX() * compen, -direction.getY() * compen));
        }
        ret = new Label(corner, new NodeSize(this.portRadius + compen, 2 * this.portRadius), direction);
        // Here compen equals portRadius - dist, so the length dist + compen equals portRadius; in
        // the 60 and 20 example the box shrinks from 100 to 60.
        if(this.avoidNodes && this.portRadius > dist && hasSideFlag(item)) {
            ret = new Label(corner, new NodeSize(dist+compen, 2 * this.portRadius), direction);
        }
        return ret;
    }

    /**
     * True only for edge labels whose side value from getSideOfEdge is 16 or 32.
     */
    private boolean hasSideFlag(Describable item) {
        boolean ret = false;
        if(item instanceof PortLayoutSpec) {
            byte alg = ((PortLayoutSpec)item).getPortLookup().getSideOfEdge();
            ret = alg == 16 || alg == 32;
        }
        return ret;
    }

    /**
     * True only for edge labels whose side value from getSideOfEdge is 8.
     */
    private boolean isFixedSide(Describable item) {
        if(item instanceof PortLayoutSpec) {
            byte alg = ((PortLayoutSpec)item).getPortLookup().getSideOfEdge();
            return alg == 8;
        }
        return false;
    }

    /**
     * Searches a new spot for one label and moves it. The steps are: take the centre of its
     * bounds, build the search box toward its endpoint, and rasterise the neighbours into
     * otherGrids and the label's own oriented box into os2. Then search cell shifts inside the box
     * and, if one is chosen, move the label by that shift. Returns false when no move was made.
     */
    private boolean tryPlace(RoutedItem candidate) {
        boolean ret = false;
        Describable os = (Describable) candidate.item;
        Rectangle2 bounds = candidate.getBounds();
        Point2 pos = new Point2(bounds.getX() + bounds.getWidth() * 0.5, bounds.getY() + bounds.getHeight() * 0.5);
        Point2 endpoint = endpointOf(candidate);
        Label box = segmentBox(pos, endpoint, os);
        if(box == null) {
            return ret;
        }
        Config neighbors = neighborsOf(box, candidate);
        // Only items near the search box are rasterised, so items outside the clearance never
        // block a spot.
        RoutingGrid otherGrids = gridOf(neighbors);
        // gridBoundsOf returns a box here because only label items reach this method.
        RoutingGrid os2 = toGridBox(gridBoundsOf(candidate),this.cellSize);
        // the search area expressed in grid cells
        Label cellBox = new Label(box.getAnchorX()/this.cellSize ,box.getAnchorY()/this.cellSize,box.getWidth()/this.cellSize,box.getHeight()/this.cellSize,box.getUpX(),box.getUpY());
        // Cell that holds the label centre; searchPlacement first centres os2 on it.
        int modX = (int)Math.floor((pos.x)/this.cellSize);
        int modY = (int)Math.floor(pos.y/this.cellSize);
        // Ring step in cells; with edgeWidth 5 and cellSize 15 this is max(1, ceil(0.33)) = 1, and
        // the lower bound keeps the ring loop advancing.
        int cellWidth = (int) Math.max(1.0, Math.ceil(this.edgeWidth / this.cellSize));
        // Rings are tried only below this radius; 60 / 15 gives rings 0 to 3 with a step of 1.
        int cellRad = (int) Math.floor(this.portRadius / this.cellSize);
        ret = os2.searchPlacement(otherGrids, modX,modY,cellWidth,cellRad,cellBox,this.allowOverlap);
        if(ret) {
            // The offset counts every cell the grid moved since it was built, including the
            // centring shift at the start of searchPlacement, and is scaled back to layout units.
            moveItem(os, pos.getX()+os2.getOffsetX()*this.cellSize, pos.getY() + os2.getOffsetY()*this.cellSize, candidate.target);
        }
        return ret;
    }

    /**
     * Asks the label's model for the parameter that best matches a box centred on (locX, locY),
     * then stores that parameter and the layout the model derives from it. The written box comes
     * from the model, so it may differ from the requested centre.
     */
    private void moveItem(Describable item, double locX, double locY, Object next) {
        boolean handleDebug = AbstractLabelingAlgorithm.trace;
        if(item instanceof PortLayoutSpec) {
            PortLayoutSpec os = (PortLayoutSpec)item;
            // Edge label placement depends on the edge's layout path and on both end nodes'
            // layouts, all of which are passed to the calculator.
            LabelModelProvider xPos = os.createPortCalculator();
            Edge edge = (Edge) next;
            LayoutPath yPos = this.graph.getLayoutPath(edge);
            MutableBounds os2 = this.graph.getNodeLayout(edge.source());
            MutableBounds targetBounds = this.graph.getNodeLayout(edge.target());
            // A copy is moved so the label's own box changes only through setFrom after the
            // parameter is stored.
            Label box = new Label(item.getBox());
            box.setCenter(locX,locY);
            Object paramData = xPos.createLabelPlacement(box, yPos, os2, targetBounds);
            Label param = xPos.createLabelLayout(box.getSize(), yPos, os2, targetBounds, paramData);
            os.setModelParameter(paramData);
            os.getBox().setFrom(param);
            // Outside trace mode an edge label is done here and does not fall into the node label
            // branch below.
            if(!handleDebug) return;
        }
        if(item instanceof PortSource) {
            PortSource os = (PortSource)item;
            Label box = new Label(item.getBox());
            box.setCenter(locX,locY);
            LabelModel las = os.getLabelModel();
            MutableBounds os2 = this.graph.getNodeLayout((Node) next);
            // Node label placement depends only on the owning node's layout.
            Object paramData = las.contextFor(box, os2);
            Label param = las.createLabelLayout(box.getSize(), os2, paramData);
            os.setModelParameter(paramData);
            os.getBox().setFrom(param);
        }
    }

    /**
     * Axis-aligned bounds of the layout that the label's model produces for its current parameter;
     * returns null for any other item type.
     */
    private Rectangle2 boundsOf(Describable item, Object next) {
        Rectangle2 ret = null;
        if(item instanceof PortLayoutSpec) {
            PortLayoutSpec os = (PortLayoutSpec)item;
            Edge edge = (Edge) next;
            ret = os.createPortCalculator().createLabelLayout(os.getBox().getSize(), this.graph.getLayoutPath(edge),
                    this.graph.getNodeLayout(edge.source()), this.graph.getNodeLayout(edge.target()), os.getModelParameter()).getBounds();
        } else if(item instanceof PortSource) {
            PortSource os = (PortSource)item;
            Node node = (Node) next;
            ret = os.getLabelModel().createLabelLayout(os.getBox().getSize(), this.graph.getNodeLayout(node), os.getModelParameter()).getBounds();
        }
        return ret;
    }

    /**
     * Like boundsOf but keeps the possibly rotated label box, so the raster follows the real
     * outline; returns null for non-label items.
     */
    private Label gridBoundsOf(RoutedItem aim) {
        if(!aim.isNodeLike()) return null;
        if(aim.item instanceof PortLayoutSpec) {
            PortLayoutSpec os = (PortLayoutSpec)aim.item;
            Edge edge = (Edge) aim.target;
            NodeSize js = os.getBox().getSize();
            return os.createPortCalculator().createLabelLayout(js, this.graph.getLayoutPath(edge), this.graph.getNodeLayout(edge.source()), this.graph.getNodeLayout(edge.target()), os.getModelParameter());
        } else if(aim.item instanceof PortSource) {
            PortSource os = (PortSource)aim.item;
            Node node = (Node) aim.target;
            NodeSize js = os.getBox().getSize();
            return os.getLabelModel().createLabelLayout(js, this.graph.getNodeLayout(node), os.getModelParameter());
        }
        return null;
    }

    private RoutingGrid gridOfRect(Rectangle2 rectangle2) {
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        double width = rectangle2.getWidth();
        double height = rectangle2.getHeight();
        double locX = rectangle2.getX();
        double locY = rectangle2.getY();
        left =  java.lang.Math.min((int)java.lang.Math.floor((locX)/this.cellSize),left);
        top =  java.lang.Math.min((int)java.lang.Math.floor((locY)/this.cellSize),top);
        right =  java.lang.Math.max((int)java.lang.Math.floor((locX+width)/this.cellSize),right);
        bottom =  java.lang.Math.max((int)java.lang.Math.floor((locY+height)/this.cellSize),bottom);
        left += -2;
        top += -2;
        right += 2;
        bottom += 2;
        RoutingGrid grid = new RoutingGrid(left,top,right-left, bottom-top);
        grid.fillRows((int)java.lang.Math.floor((locX)/this.cellSize),(int)java.lang.Math.floor((locY)/this.cellSize), 1 + (int)java.lang.Math.floor((locX+width)/this.cellSize), 1 + (int)java.lang.Math.floor((locY+height)/this.cellSize));
        return grid;
    }

    /**
     * Builds one occupancy grid for all given items. The first pass finds the cell span of their
     * bounds and adds a two-cell margin; with 15-unit cells, bounds from x 30 to 75 cover cells 2
     * to 5, so the grid spans 0 to 7. The second pass marks segments as lines, nodes as filled
     * rectangles and labels as filled oriented boxes.
     */
    private RoutingGrid gridOf(Config items) {
        boolean handleDebug = AbstractLabelingAlgorithm.trace;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        Rectangle2D.Double frame = new Rectangle2D.Double();
        NodeIterator nodeIterator = items.cursor();
        while(nodeIterator.ok()) {
            RoutedItem curItem = (RoutedItem) nodeIterator.current();
            Rectangle2 bounds = curItem.getBounds();
            frame.setFrame(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
            left = java.lang.Math.min((int) java.lang.Math.floor((frame.x) / this.cellSize),left);
            top = java.lang.Math.min((int) java.lang.Math.floor((frame.y) / this.cellSize),top);
            right = java.lang.Math.max((int) java.lang.Math.floor((frame.x + frame.width) / this.cellSize), right);
            bottom = java.lang.Math.max((int) java.lang.Math.floor((frame.y + frame.height) / this.cellSize), bottom);
            nodeIterator.next();
            if(handleDebug)break;
        }
        left += -2;
        top += -2;
        right += 2;
        bottom += 2;
        // Width and height count cells between the margin edges, so the last row and column lie
        // just outside the grid and setRange may still use them as exclusive ends.
        RoutingGrid ret = new RoutingGrid(left,top,right-left, bottom-top);
        nodeIterator = items.cursor();
        while(nodeIterator.ok()) {
            RoutedItem cur = (RoutedItem) nodeIterator.current();
            if(cur.kind == RoutedItem.KIND_BEND) {
                // markLine divides by its edgeWidth argument, so the cell size is passed there.
                markEdge(ret, (Segment) cur.item, this.cellSize);
            } else if(cur.kind == RoutedItem.KIND_PLAIN) {
                markRect(ret,cur.getBounds(),this.cellSize);
            } else {
                markBox(ret, gridBoundsOf(cur), this.cellSize);
            }
            nodeIterator.next();
            if(handleDebug)break;
        }
        return ret;
    }

    /**
     * Rasterises the box in its own grid and merges it into ret, which grows if the box reaches
     * outside it.
     */
    static final void markBox(RoutingGrid ret, Label box, double cellSize) {
        RoutingGrid boxGrid = toGridBox(box, cellSize);
        ret.unionWith(boxGrid);
    }

    /**
     * Rasterises a possibly rotated box. It sizes the grid to the box's axis-aligned bounds plus
     * two cells, traces the four edges between consecutive corners, and fills the enclosed cells
     * with fillHoles.
     */
    static final RoutingGrid toGridBox(Label box, double cellSize) {
        boolean handleDebug = AbstractLabelingAlgorithm.trace;
        Rectangle2 far = box.getBounds();
        int left = (int)(java.lang.Math.floor(far.x/cellSize)-2.0d);
        int top = (int)(java.lang.Math.floor(far.y/cellSize)-2.0d);
        int right = (int)(java.lang.Math.floor((far.x+far.width)/cellSize)+2.0d);
        int bottom = (int)(java.lang.Math.floor((far.y+far.height)/cellSize)+2.0d);
        RoutingGrid ret = new RoutingGrid(left,top,right-left, bottom-top);
        // The four corners are joined in order 0-1-2-3-0, so they must come back in order around
        // the box.
        Point2[] points = Label.corners(box);
        markLine(ret, points[0], points[1], cellSize);
        markLine(ret, points[1], points[2], cellSize);
        markLine(ret, points[2], points[3], cellSize);
        markLine(ret, points[3], points[0], cellSize);
        ret.fillHoles();
        if(handleDebug) {
            Config.flag = !Config.flag;
        }
        return ret;
    }

    /**
     * Fills every cell touched by the rectangle, from the cell of its near corner through the cell
     * of its far corner; x from 30 to 75 with 15-unit cells fills columns 2 through 5.
     */
    static final void markRect(RoutingGrid ret, Rectangle2 rect, double cellSize) {
        Rectangle2D.Double frame = new Rectangle2D.Double();
        frame.setFrame(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        ret.fillRows((int)java.lang.Math.floor((frame.x)/(cellSize)),(int)java.lang.Math.floor((frame.y)/(cellSize)), 1+ (int)java.lang.Math.floor((frame.x+frame.width)/(cellSize)), 1+ (int)java.lang.Math.floor((frame.y+frame.height)/(cellSize)));
    }

    static final void markEdge(RoutingGrid ret, Segment ls, double edgeWidth) {
        markLine(ret, ls.getStart(), ls.getEnd(), edgeWidth);
    }

    /**
     * Marks every cell the segment passes through, with edgeWidth as the cell size. Near-vertical
     * and near-horizontal segments fill a straight run of cells. Shallow segments are walked
     * column by column from the left end, and steep ones row by row from the top end; each step
     * marks the cell where the line enters and, if different, the one where it leaves.
     */
    static final void markLine(RoutingGrid ret, Point2 end1, Point2 end2, double edgeWidth) {
        boolean handleDebug = AbstractLabelingAlgorithm.trace;
        double x1 = end1.x;
        double y1 = end1.y;
        double x2 = end2.x;
        double y2 = end2.y;
        double dx = x2-x1;
        double dy = y2-y1;
        // The tolerance starts at 0.1 and loses one factor of ten per decimal digit of 1 +
        // rint(edgeWidth); for 15 that is 16, two digits, so 0.001, which the cap below lowers to
        // 1e-5.
        double tolX = 1e-1;
        if(edgeWidth > 1) {
            int pow = 1 + (int)Math.rint(edgeWidth);
            for( ; pow > 0; pow /= 10) {
                tolX = tolX / 10;
                if(handleDebug) break;
            }
        }
        tolX = Math.min(tolX, 1e-5);
        double tolY = 1e-1;
        if(edgeWidth > 1) {
            int pow = 1 + (int)Math.rint(edgeWidth);
            for( ; pow > 0; pow /= 10) {
                tolY = tolY / 10;
                if(handleDebug) break;
            }
        }
        tolY = Math.min(tolY, 1e-5);
        int cellX1 = (int) Math.floor(x1 / edgeWidth);
        int cellY1 = (int) Math.floor(y1 / edgeWidth);
        int cellX2 = (int) Math.floor(x2 / edgeWidth);
        int cellY2 = (int) Math.floor(y2 / edgeWidth);
        int xCount = cellX2-cellX1;
        int yCount = cellY2-cellY1;
        // A segment within one column, or almost vertical, fills that column from the lower to the
        // higher row, both included.
        if(xCount == 0 || Math.abs(dx) < tolX) {
            ret.fillRows(cellX1,Math.min(cellY1,cellY2),cellX1+1,Math.max(cellY1,cellY2)+1);
        } else if(yCount == 0 || Math.abs(dy) < tolY) {
            ret.fillRows(Math.min(cellX1,cellX2),cellY1,Math.max(cellX1,cellX2)+1,cellY1+1);
        } else if(Math.abs(dx) > Math.abs(dy)) {
            // When the segment runs right to left, the walk starts from the second point so
            // columns are always visited in increasing order.
            if(cellX1 > cellX2) {
                double ratio = dy / dx;
                double startY = y2;
                double endY = y2+ratio*(1+Math.floor(x2/edgeWidth)-cellX2);
                double step = edgeWidth*ratio;
                for(int i = cellX2; i < cellX1; i++) {
                    int curYCell = (int)Math.floor(startY/edgeWidth);
                    int nextYCell = (int)Math.floor(endY/edgeWidth);
                    ret.setCell(i,curYCell,true);
                    if(handleDebug) break;
                    if(curYCell != nextYCell && i < cellX1) {
                        ret.setCell(i,nextYCell,true);
                    }
                    startY = endY;
                    endY += step;
                }
                // After the walk the last column gets the row reached by the walk and, if that
                // differs, the endpoint's own cell, so both ends are always marked.
                int curYCell = (int)Math.floor(startY/edgeWidth);
                ret.setCell(cellX1,curYCell,true);
                if(curYCell != cellY1) {
                    ret.setCell(cellX1,cellY1,true);
                }
            } else {
                double ratio = dy / dx;
                double startY = y1;
                double endY = y1+ratio*(1+Math.floor(x1/edgeWidth)-cellX1);
                double step = edgeWidth*ratio;
                for(int i = cellX1; i < cellX2; i++) {
                    int curYCell = (int)Math.floor(startY/edgeWidth);
                    int nextYCell = (int)Math.floor(endY/edgeWidth);
                    ret.setCell(i,curYCell,true);
                    if(handleDebug) break;
                    if(curYCell != nextYCell) {
                        ret.setCell(i,nextYCell,true);
                    }
                    startY = endY;
                    endY += step;
                }
                int curYCell = (int)Math.floor(startY/edgeWidth);
                ret.setCell(cellX2,curYCell,true);
                if(curYCell != cellY2) {
                    ret.setCell(cellX2,cellY2,true);
                }
            }
        } else {
            if(cellY1 > cellY2) {
                double ratio = dx / dy;
                double startX = x2;
                double endX = x2+ratio*(1+Math.floor(y2/edgeWidth)-cellY2);
                double step = edgeWidth*ratio;
                for(int i = cellY2; i < cellY1; i++) {
                    int curXCell = (int)Math.floor(startX/edgeWidth);
                    int nextXCell = (int)Math.floor(endX/edgeWidth);
                    ret.setCell(curXCell,i,true);
                    if(handleDebug) break;
                    if(curXCell != nextXCell) {
                        ret.setCell(nextXCell,i,true);
                    }
                    startX = endX;
                    endX += step;
                }
                int curXCell = (int)Math.floor(startX/edgeWidth);
                ret.setCell(curXCell,cellY1,true);
                if(curXCell != cellX1) {
                    ret.setCell(cellX1,cellY1,true);
                }
            } else {
                double ratio = dx / dy;
                double startX = x1;
                double endX = x1+ratio*(1+Math.floor(y1/edgeWidth)-cellY1);
                double step = edgeWidth*ratio;
                for(int i = cellY1; i < cellY2; i++) {
                    int curXCell = (int)Math.floor(startX/edgeWidth);
                    int nextXCell = (int)Math.floor(endX/edgeWidth);
                    ret.setCell(curXCell,i,true);
                    if(handleDebug) break;
                    if(curXCell != nextXCell) {
                        ret.setCell(nextXCell,i,true);
                    }
                    startX = endX;
                    endX += step;
                }
                int curXCell = (int)Math.floor(startX/edgeWidth);
                ret.setCell(curXCell,cellY2,true);
                if(curXCell != cellX2) {
                    ret.setCell(cellX2,cellY2,true);
                }
            }
        }
        if(Config.flag) {
            AbstractLabelingAlgorithm.trace = !handleDebug;
        }
    }

    /**
     * Finds the point of a polyline nearest a given point; only the static method is meant to be
     * used.
     */
    static class NearestPointFinder {
        private NearestPointFinder() {
        }

        // returns x, y, distance, segment index, ratio on segment and ratio on the whole path
        static double[] nearestPoint(PointPath path, Point2 nearest) {
            // Projects the point onto each segment, clamps the projection to the segment ends, and
            // keeps the first strictly smaller distance. For segment (0,0)-(10,0) and point (4,3),
            // the foot is (4,0), the distance 3 and the segment ratio 0.4. The path ratio is 4 /
            // 10 = 0.4. Returns null for a path with no segments.
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            double[] ret = new double[6];
            double pathlen = 0.0;
            SegmentIterator segments = path.segments();
            if(!segments.ok()) {
                return null;
            }
            Point2 first = segments.currentSegment().getStart();
            // Starts from the path's first point, so a later point replaces it only when it is
            // strictly closer.
            double min = Point2.distance(nearest.getX(), nearest.getY(), first.getX(), first.getY());
            ret[0] = first.getX();
            ret[1] = first.getY();
            ret[2] = min;
            ret[3] = 0.0;
            ret[4] = 0.0;
            ret[5] = 0.0;
            double len = 0.0;
            int idx = 0;
            double sign;
            while(true) {
                if(!segments.ok()) {
                    // After the last segment, sign records whether the total length is positive;
                    // the path ratio is normalised only then, so a zero-length path reports ratio
                    // 0.
                    sign = pathlen > 0.0 ? 1 : (pathlen == 0.0 ? 0 : -1);
                    break;
                }
                Segment segment = segments.currentSegment();
                Point2 start = segment.getStart();
                Point2 end = segment.getEnd();
                Offset direction = new Offset(end, start);
                double segLength = direction.length();
                pathlen += segLength;
                direction.normalize();
                Offset normal = Offset.orthogonal(direction);
                Point2 foot = GeometryUtils.rayIntersection(start, direction, nearest, normal);
                Offset toFoot = new Offset(foot, start);
                double len1 = Offset.dot(new Offset(end, start), direction);
                double len2 = Offset.dot(toFoot, direction);
                // A negative projection lies before the segment start, which then is the closest
                // point; a projection past len1 snaps to the end.
                sign = len2 < 0.0 ? -1 : (len2 == 0.0 ? 0 : 1);
                if(handleDebug) break;
                double dist;
                Point2 closest;
                double ratio;
                if(sign <= 0) {
                    dist = Point2.distance(nearest, start);
                    closest = start;
                    ratio = 0.0;
                } else if(len2 >= len1) {
                    dist = Point2.distance(nearest, end);
                    closest = end;
                    ratio = 1.0;
                } else {
                    dist = Point2.distance(nearest, foot);
                    closest = foot;
                    ratio = len2 / len1;
                }
                if(dist < min) {
                    min = dist;
                    ret[0] = closest.getX();
                    ret[1] = closest.getY();
                    ret[2] = min;
                    ret[3] = idx;
                    ret[4] = ratio;
                    // Length travelled along the path up to the closest point, the full lengths of
                    // earlier segments plus the covered part of this one.
                    ret[5] = segLength * ratio + len;
                }
                idx++;
                len = pathlen;
                segments.next();
            }
            if(sign > 0) {
                ret[5] /= pathlen;
            } else {
                ret[5] = 0.0;
            }
            return ret;
        }

    }

    /**
     * Occupancy bitmap of width by height cells whose top left cell is (originX, originY) in grid
     * coordinates. Bits are stored row by row at index (y - originY) * width + (x - originX).
     * Shifting the origin moves the whole shape without touching the bits, and offsetX and offsetY
     * add up every accepted shift.
     */
    static final class RoutingGrid {

        int width;
        int height;
        int originX;
        int originY;
        int offsetX;
        int offsetY;
        private RangeBitSet cells;
        /**
         * Lowest overlap count and its shift seen by tryMove in overlap mode; searchPlacement
         * resets them before each search.
         */
        private int bestCost;
        private int bestDx;
        private int bestDy;

        RoutingGrid(int originX, int originY, int width, int height) {
            this.width = width;
            this.height = height;
            this.originX = originX;
            this.offsetX = (0);
            this.originY = originY;
            this.offsetY = (0);
            this.cells = new RangeBitSet(width * height);
        }

        int getOffsetX() {
            return this.offsetX;
        }

        int getOffsetY() {
            return this.offsetY;
        }

        /**
         * Fills the half-open block of columns locX to endX and rows locY to endY, given in grid
         * coordinates.
         */
        void fillRows(int locX, int locY, int endX, int endY) {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            for(int i = locY; i < endY; i++) {
                this.setRange(locX, endX, i, true);
                if(handleDebug) break;
            }
        }

        // fills the cells of each row that lie between outline cells and whose column spans that row
        void fillHoles() {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            // Per row the leftmost and rightmost set column, and per column the top and bottom set
            // row; the start values width and -1 make an empty row skip the fill loop.
            int [] cellMinX = new int[this.height];
            int [] cellMaxX = new int[this.height];
            int [] cellMinY = new int[this.width];
            int [] cellMaxY = new int[this.width];
            int idx = 0;
            for(idx = 0; idx < cellMinX.length; idx++) {
                cellMinX[idx] = this.width;
                cellMaxX[idx] = -1;
                if(handleDebug) break;
            }
            for(idx = 0; idx < cellMinY.length; idx++) {
                cellMinY[idx] = this.height;
                cellMaxY[idx] = -1;
                if(handleDebug) break;
            }
            idx = this.cells.nextSetBit(0);
            while(idx >= 0) {
                int x = idx % width;
                int y = idx / width;
                cellMinX[y] = Math.min(cellMinX[y], x);
                cellMinY[x] = Math.min(cellMinY[x], y);
                cellMaxX[y] = Math.max(cellMaxX[y], x);
                cellMaxY[x] = Math.max(cellMaxY[x], y);
                idx = this.cells.nextSetBit(idx + 1);
                if(handleDebug) break;
            }

            idx = 0;
            for(int rowIdx = 0; rowIdx < height; rowIdx++) {

                // A cell is filled only when its column's vertical span also covers this row, so
                // concave gaps outside the traced outline stay empty.
                for(int colIdx = cellMinX[rowIdx]; colIdx < cellMaxX[rowIdx]; colIdx++) {
                    if (cellMinY[colIdx] > rowIdx || cellMaxY[colIdx] < rowIdx) {
                        continue;
                    }
                    // Extends the run to the right while the next column still spans this row,
                    // then sets the whole run at once.
                    int i = colIdx + 1;
                    while (cellMinY[i] <= rowIdx) {
                        if (cellMaxY[i] < rowIdx) {
                            break;
                        }
                        i++;
                        if(handleDebug) break;
                    }
                    this.cells.set(idx + colIdx, idx + i);
                }
                idx += width;
                if(handleDebug) return;
            }
        }

        void spiralTo(RoutingGrid target, int x, int y, double neighborRadius, boolean trySelf) {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            int xShift = x - (this.originX +this.width/2);
            int yShift = y - (this.originY +this.height/2);
            this.translate(xShift,yShift);

            if(trySelf) {
                for(int i = 0; ; i++) {
                    if(this.tryOffset(target, 0,0,i)) {
                        target.unionWith(this);
                        return;
                    }
                    if(handleDebug) return;
                }
            }
            int xOffset = 0;
            int yOffset = 0;
            if(tryTranslate(target,xOffset,yOffset)) {
                target.unionWith(this);
                return;
            }
            while(true) {
                double verticalRadius2 = (xOffset +1) / (double) yOffset / neighborRadius;
                double horizontalRadius2 = xOffset / (double) (yOffset +1) / neighborRadius;
                int s = verticalRadius2 < 1.0 ? -1 : (verticalRadius2 == 1.0 ? 0 : 1);
                if(s < 0) {
                    verticalRadius2 = 1 / verticalRadius2;
                }
                s = horizontalRadius2 < 1.0 ? -1 : (horizontalRadius2 == 1.0 ? 0 : 1);
                if(s < 0) {
                    horizontalRadius2 = 1 / horizontalRadius2;
                }
                if(verticalRadius2 < horizontalRadius2) {
                    xOffset++;
                    if(tryTranslate(target,-xOffset,0) || tryTranslate(target,xOffset,0)) {
                        target.unionWith(this);
                        return;
                    }

                    for(int i = 1; i <= yOffset; i++) {
                        s = tryTranslate(target,-xOffset,-i) ? 1 : 0;
                        if(handleDebug) break;
                        if(s != 0 || tryTranslate(target,-xOffset,i) || tryTranslate(target,xOffset,-i)) {
                            target.unionWith(this);
                            return;
                        }
                        if(tryTranslate(target,xOffset,i)) {
                            target.unionWith(this);
                            return;
                        }
                        if(handleDebug)break;
                    }
                } else {
                    yOffset++;
                    if(tryTranslate(target,0,-yOffset) || tryTranslate(target,0,yOffset)) {
                        target.unionWith(this);
                        return;
                    }

                    for(int i = 1; i <= xOffset; i++) {
                        s = tryTranslate(target,i,-yOffset) ? 1 : 0;
                        if(handleDebug) break;
                        if(s != 0 || tryTranslate(target,i,yOffset) || tryTranslate(target,-i,-yOffset) || tryTranslate(target,-i,yOffset)) {
                            target.unionWith(this);
                            return;
                        }
                        if(handleDebug)break;
                    }
                }
            }
        }

        /**
         * Centres this grid on cell (x, y) and tries rings of radius 0, width, 2 * width and so on
         * below outerWidth, each limited to roomBounds. A hit on ring 0 returns false because the
         * item is already free. A hit on a later ring returns true with the shift already applied.
         */
        boolean searchPlacement(RoutingGrid target, int x, int y, int width, int outerWidth, Label roomBounds, boolean allowOverlap) {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            this.bestCost = Integer.MAX_VALUE;
            this.bestDx = 0;
            this.bestDy = 0;
            int xShift = x - (this.originX +this.width/2);
            int yShift = y - (this.originY +this.height/2);
            this.translate(xShift,yShift);
            boolean r = false;
            int i = 0;
            for(; i < outerWidth; i += width) {
                r = this.trySpiral(target,0,0,i,roomBounds, allowOverlap);
                if(handleDebug) break;
                if(r) {
                    return i != 0;
                }
            }
            // With no free spot, overlap mode still succeeds when a shift with the fewest shared
            // cells was recorded; if outerWidth is 0 no ring runs and this depends on allowOverlap
            // alone.
            if(i >= outerWidth) {
                r = allowOverlap;
            }
            // The recorded shift is applied only when one of its components is non-zero. Otherwise
            // the grid stays put and false is returned.
            if(!(r && (this.bestDx != 0 || this.bestDy != 0))) {
                return false;
            }
            // Applies the best shift the same way translate would, moving the origin and adding
            // the shift to the offset.
            this.originX += this.bestDx;
            this.originY += this.bestDy;
            this.offsetX += this.bestDx;
            this.offsetY += this.bestDy;
            return true;
        }

        boolean tryOffset(RoutingGrid target, int x, int y, int i) {
            return tryOffsetFlag(target,x,y,i,false);
        }

        boolean tryOffsetFlag(RoutingGrid target, int x, int y, int i, boolean acceptOverlap) {
            return this.trySpiral(target,x,y,i,null, acceptOverlap);
        }

        // tries the positions on a ring of radius i around (x, y)
        boolean trySpiral(RoutingGrid target, int x, int y, int i, Label bounds, boolean acceptOverlap) {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            boolean r = false;
            if(i == 0) {
                return tryMove(target, x, y, bounds, acceptOverlap);
            }
            int closeness = i;
            int closefull = closeness * closeness;
            int effort = closefull;
            for(int radius = i,angle = 0; radius >= angle; ) {
                r = tryMove(target, x+radius,y+angle, bounds, acceptOverlap);
                if(handleDebug) break;
                if(r) {
                    break;
                }
                r = tryMove(target, x+radius,y-angle, bounds, acceptOverlap);
                if(r) {
                    break;
                }
                r = tryMove(target, x-radius,y+angle, bounds, acceptOverlap);
                if(r) {
                    break;
                }
                r = this.tryMove(target, x-radius,y-angle, bounds, acceptOverlap);
                if(r) {
                    break;
                }
                r = tryMove(target, x+angle,y+radius, bounds, acceptOverlap);
                if(r) {
                    break;
                }
                r = this.tryMove(target, x+angle,y-radius, bounds, acceptOverlap);
                if(r) {
                    break;
                }
                r = tryMove(target, x-angle,y+radius, bounds, acceptOverlap);
                if(r) {
                    break;
                }
                r = tryMove(target, x-angle,y-radius, bounds, acceptOverlap);
                if(r) {
                    break;
                }
                // effort starts at i squared and tracks the squared radius; while below it only
                // the angle grows, otherwise the radius also shrinks, which moves the walk inward
                // toward the diagonal.
                if(effort < closefull) {
                    effort += 1+2*angle;
                    angle++;
                } else {
                    effort += 2 - 2*radius + 2*angle;
                    radius--;
                    angle++;
                }
                if(handleDebug) break;
            }
            return r;
        }

        private final boolean tryShift(RoutingGrid target, int x, int y, boolean acceptOverlap) {
            return this.tryMove(target,x,y,null, acceptOverlap);
        }

        /**
         * Tries one shift relative to the current origin, which failed tries always restore. The
         * grid centre after the shift must lie within rBounds, using the tolerance argument 1.0.
         * Without overlap the shift must clear every set cell. With overlap the shared cells are
         * counted, the best count is recorded, and the shift is kept only when the count is zero.
         */
        private final boolean tryMove(RoutingGrid target, int xOffset, int yOffset, Label rBounds, boolean acceptOverlap) {
            Point2 center = new Point2(xOffset + originX + 0.5 * width, yOffset + originY + 0.5 * height);
            if(rBounds != null && !Label.containsPoint(rBounds, center, 1.0)) {
                return false;
            }
            if(!acceptOverlap) {
                return tryTranslate(target, xOffset, yOffset);
            }
            this.originX += xOffset;
            this.originY += yOffset;
            int overlap = this.countOverlap(target);
            if(overlap < this.bestCost) {
                this.bestCost = overlap;
                this.bestDx = xOffset;
                this.bestDy = yOffset;
            }
            if(overlap == 0) {
                this.offsetX += xOffset;
                this.offsetY += yOffset;
                return true;
            }
            this.originX -= xOffset;
            this.originY -= yOffset;
            return false;
        }

        /**
         * Moves the origin, keeps the move and adds it to the offset when no set cell is shared
         * with target, and otherwise undoes the move.
         */
        private final boolean tryTranslate(RoutingGrid target, int x, int y) {
            this.originX += x;
            this.originY += y;

            if(!this.intersects(target)) {
                this.offsetX += x;
                this.offsetY += y;
                return true;
            } else {
                this.originX -= x;
                this.originY -= y;
            }
            return false;
        }

        /**
         * Counts cells set in both grids over the part of the plane both cover; cells outside
         * either extent count as empty.
         */
        private int countOverlap(RoutingGrid target) {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            int count = 0;
            int startX = Math.max(this.originX, target.originX);
            int endX = Math.min(this.originX + this.width, target.originX + target.width);
            int startY = Math.max(this.originY, target.originY);
            int endY = Math.min(this.originY + this.height, target.originY + target.height);
            outer:for(int x = startX; x < endX; x++) {
                if(handleDebug) break;
                for(int y = startY; y < endY; y++) {
                    boolean s = isSet(x,y);
                    if(handleDebug) break;
                    if(s && target.isSet(x,y)) {
                        count++;
                    }
                    if(handleDebug)break outer;
                }
            }
            return count;
        }

        /**
         * Cells outside the extent read as clear instead of failing.
         */
        public boolean isSet(int x, int y) {
            if (x < this.originX || x >= (this.originX + this.width) || y < this.originY || y >= (this.originY + this.height))
                return false;
            int idx = (y - this.originY) * this.width + x - this.originX;
            return this.cells.get(idx);
        }

        /**
         * Throws for cells outside the extent, so callers size the grid with a margin before
         * marking.
         */
        public void setCell(int x, int y, boolean set)
       	{
        	if (x < this.originX || x >= (this.originX + this.width) || y < this.originY|| y >= (this.originY + this.height)) {
        		throw new IndexOutOfBoundsException();
           }
           int index = (y - this.originY) * this.width + x - this.originX;

           if (set) {
        	   this.cells.set(index);
        	   if(!AbstractLabelingAlgorithm.trace) return;
           }
           this.cells.clear(index);
       	}

        /**
         * Marks the half-open column range fromX to toX in row y; the exclusive end toX must
         * itself lie inside the extent, so a range can never include the last column.
         */
        public void setRange(int fromX, int toX, int y, boolean set)
        {
     	   if (fromX < this.originX || toX >= (this.originX + this.width) || y < this.originY|| y >= (this.originY + this.height)) {
     		   throw new IndexOutOfBoundsException();
           }
     	   int startIndex = (y - this.originY) * this.width + fromX - this.originX;
           int endIndex = (y - this.originY) * this.width + toX  - this.originX;
           if (set) {
        	   this.cells.set(startIndex, endIndex);
          	   if(!AbstractLabelingAlgorithm.trace) return;
           }
           this.cells.clear(startIndex, endIndex);
        }

        /**
         * Moves the grid and records the move in the offset, which tryPlace later turns into the
         * label shift.
         */
        public void translate(int xOffset, int yOffset)
        {
            this.originX += xOffset;
            this.originY += yOffset;
            this.offsetX += xOffset;
            this.offsetY += yOffset;
        }

        /**
         * Grows this grid when other's origin lies outside it or its far corner sticks out, then
         * copies other's set cells at their absolute positions.
         */
        public void unionWith(RoutingGrid other) {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            if (other.originX >= this.originX && other.originX < this.originX + this.width && other.originY >= this.originY && other.originY < this.originY + this.height) {
                if (other.originX + other.width > this.originX + this.width || other.originY + other.height > this.originY + this.height) {

                    this.resize(Math.min(other.originX, this.originX), Math.min(other.originY, this.originY), Math.max(other.originX + other.width, this.originX + this.width), Math.max(other.originY + other.height, this.originY + this.height));

                }
            } else {
                this.resize(Math.min(other.originX, this.originX), Math.min(other.originY, this.originY), Math.max(other.originX + other.width, this.originX + this.width), Math.max(other.originY + other.height, this.originY + this.height));

            }

            int index = other.cells.nextSetBit(0);
            while (index >= 0) {
                int ox = index % other.width + other.originX;
                int oy = index / other.width + other.originY;
                int posIndex = ox - this.originX + (oy - this.originY) * this.width;
                this.cells.set(posIndex);
                index = other.cells.nextSetBit(index + 1);
                if(handleDebug) break;
            }
        }

        /**
         * The last two arguments are exclusive far corner coordinates, not sizes; the new box has
         * to contain the current one so that every copied bit gets a valid index.
         */
        void resize(int newOriginX,int newOriginY, int extentX, int extentY)
        {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            int w = extentX-newOriginX;
            RangeBitSet nCells = new RangeBitSet(w*(extentY-newOriginY));
            int index = this.cells.nextSetBit(0);
            int posX;
            int posY;
            while(index >= 0) {
                posX = index % this.width +(this.originX-newOriginX);
                posY = index / this.width +(this.originY-newOriginY);
                nCells.set(posX+posY*w);
                index = this.cells.nextSetBit(index+1);
                if(handleDebug) break;
            }
            this.cells = nCells;
            this.originX = newOriginX;
            this.originY = newOriginY;
            this.width = w;
            this.height = extentY-newOriginY;
        }

        // walks the set cells of both grids in row order until a shared cell is found
        public boolean intersects(RoutingGrid rg)
        {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            if (rg.originX >= this.originX + this.width || rg.originY >= this.originY + this.height || rg.originX + rg.width <= this.originX || rg.originY + rg.height <= this.originY) {
                return false;
            }
            RoutingGrid first = this;
            RoutingGrid second = rg;
            int sharedOriginX = Math.max(first.originX, second.originX);
            int sharedExtentX = Math.min(first.originX + first.width, second.originX + second.width);
            int sharedOriginY = Math.max(first.originY, second.originY);
            int sharedExtentY = Math.max(first.originY + first.height, second.originY + second.height);
            if (sharedOriginX >= sharedExtentX || sharedOriginY >= sharedExtentY) {
                return false;
            }
            int firstIndex = first.nextFreeIndex(sharedOriginX, sharedOriginY, sharedOriginX, sharedOriginY, sharedExtentX, sharedExtentY);
            int secondIndex = second.nextFreeIndex(sharedOriginX, sharedOriginY, sharedOriginX, sharedOriginY, sharedExtentX, sharedExtentY);
            int firstX;
            int firstY;
            int secondX;
            int secondY;
            // Both grids are walked in row order; whichever set cell comes first jumps to the
            // other's position, until one grid has no more cells in the shared area.
            while(firstIndex >= 0 && secondIndex >= 0) {
                firstX = firstIndex % first.width + first.originX;
                secondX = secondIndex % second.width + second.originX;
                firstY = firstIndex / first.width + first.originY;
                secondY = secondIndex / second.width + second.originY;
                if(firstY == secondY) {
                    if(firstX == secondX) {
                        return true;
                    }
                    if(firstX < secondX) {
                        firstIndex = first.nextFreeIndex(secondX, secondY, sharedOriginX, sharedOriginY, sharedExtentX, sharedExtentY);
                    } else {
                        secondIndex = second.nextFreeIndex(firstX, firstY, sharedOriginX, sharedOriginY, sharedExtentX, sharedExtentY);
                    }
                } else if(firstY < secondY) {
                    firstIndex = first.nextFreeIndex(secondX, secondY, sharedOriginX, sharedOriginY, sharedExtentX, sharedExtentY);
                } else {
                    secondIndex = second.nextFreeIndex(firstX, firstY, sharedOriginX, sharedOriginY, sharedExtentX, sharedExtentY);
                }
                if(handleDebug) break;
            }
            return false;
        }

        static final int nextFreeCell(RoutingGrid grid, int locX, int locY, int minX, int minY, int maxX, int maxY) {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            int idx = locX - grid.originX + (locY-grid.originY)*grid.width;
            int relMinX = minX - grid.originX;
            int relMaxX = maxX - grid.originX;
            int relMinY = minY - grid.originY;
            int relMaxY = maxY - grid.originY;
            boolean ok = idx >= 0 && (idx%grid.width) >= relMinX && (idx%grid.width) < relMaxX && (idx/grid.width) >= relMinY && (idx/grid.width) < relMaxY;
            while(true) {
                if(!ok) {
                    if(idx%grid.width < relMinX) {
                        idx += relMinX-idx%grid.width;
                        if(handleDebug) idx += grid.width-idx%grid.width;
                    } else {
                        idx += grid.width-idx%grid.width;
                    }
                }
                idx = grid.cells.nextSetBit(idx);
                if(idx < 0) {
                    return -1;
                }
                ok = (idx%grid.width) >= relMinX && (idx%grid.width) < relMaxX && (idx/grid.width) >= relMinY && (idx/grid.width) < relMaxY;
                if(ok) {
                    return idx;
                }
            }
        }

        // index of the next set cell at or after (locX, locY) that lies inside the given range, or -1
        public final int nextFreeIndex(int locX, int locY, int minX, int minY, int maxX, int maxY) {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            // The start is turned into this grid's own index, and the returned index also uses
            // this grid's width, so the caller decodes it with this grid's origin.
            int idx = locX - originX + (locY- originY)*width;
            int relMinX = minX - originX;
            int relMaxX = maxX - originX;
            int relMinY = minY - originY;
            int relMaxY = maxY - originY;
            boolean ok = idx >= 0 && (idx%width) >= relMinX && (idx%width) < relMaxX && (idx/width) >= relMinY && (idx/width) < relMaxY;
            while(true) {
                // A start left of the range jumps to the range's first column in the same row; one
                // at or right of the range's end jumps to the start of the next row.
                if(!ok) {
                    if(idx%width < relMinX) {
                        idx += relMinX-idx%width;
                        if(handleDebug) idx += width-idx%width;
                    } else {
                        idx += width-idx%width;
                    }
                }
                idx = cells.nextSetBit(idx);
                if(idx < 0) {
                    return -1;
                }
                ok = (idx%width) >= relMinX && (idx%width) < relMaxX && (idx/width) >= relMinY && (idx/width) < relMaxY;
                if(ok) {
                    return idx;
                }
            }
        }


        /**
         * Prints the origin and then one text line per row, with '#' for a set cell and '.' for a
         * clear one.
         */
        public String toString()
        {
            boolean handleDebug = AbstractLabelingAlgorithm.trace;
            StringBuffer sb = new StringBuffer(this.width*this.height+this.height+1);
            int pos = 0;
            for(int y = 0; y < this.height; y++) {
                for(int x = 0; x < this.width; x++) {
                    boolean set = this.cells.get(pos);
                    if(handleDebug) break;
                    if(set) {
                        sb.append('#');
                        if(handleDebug) {
                            sb.append('.');
                        }
                    } else {
                        sb.append('.');
                    }
                    pos++;
                    if(handleDebug){
                        break;
                    }
                }
                sb.append('\n');
                if(handleDebug) break;
            }
            return "x: "+this.originX+" y: "+this.originY+"\n" + sb.toString();
        }
    }
}
