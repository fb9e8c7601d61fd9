package layout.routing;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Point3;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.MutableBounds;
import app.layout.NodeHalo;

class SameLayerEdgeRouter {
    /**
     * Dividing a length by this gives the leg of a 45 degree diagonal with that length.
     */
    private static final double SQRT2 = Math.sqrt(2.0);

    private EdgeList	    edges;
    private ElementResolver dataProvider;

    private GraphOperations edgeStyler;

    /**
     * This is used by computeExtraGap when an edge has no layout state.
     */
    private double defaultGap = 10.0;

    private double defaultThickness = 0.0;

    /**
     * These are the fallbacks of getEndOffset when an edge has no layout state.
     */
    private static final double	largeGap = 15.0;
    private static final double	smallGap = 10.0;

    /**
     * Constructor.
     *
     * @param dataProvider the provider for the associated extra data
     * @param edgeStyler   class to set the actual style of the edges
     */
    public SameLayerEdgeRouter(ElementResolver dataProvider, GraphOperations edgeStyler) {
	edges = new EdgeList();

	this.dataProvider = dataProvider;
	this.edgeStyler   = edgeStyler;
	}

    /**
     * Read values from the config data map.
     *
     * @param config the map with the configuration attributes
     */
    void configure(Map config) {
	// Missing or non-numeric values keep the current defaults.
	Object gap = config.get("SameLayerEdgeSupport.minimumEdgeDistance");

	if (gap instanceof Number) {
	    setDefaultGap(((Number)gap).doubleValue());
	    }

	Object thickness = config.get("SameLayerEdgeSupport.defaultThickness");

	if (thickness instanceof Number) {
	    defaultThickness = ((Number)thickness).doubleValue();
	    }
	}

    /**
     * Extracts the edges between nodes from the same layer and stores them,
     * so they can be routed later.
     *
     * @param graph the graph to work on
     */
    public void routeSameLayerEdges(LayoutGraph graph) {
	EdgeCursor edgeList = graph.getEdgeCursor();

	while (edgeList.valid()) {
	    Edge	edge = edgeList.edge();
	    NodeCursor info = dataProvider.getInfo(edge.getSource());
	    
	    // Ends that share IndexA are registered, self-loops included.
	    if (info.getLayer() == dataProvider.getInfo(
				edge.getTarget()).getLayer()) {
		registerEdge(graph, edge);
		}
	    edgeList.next();
	    }
	}

    /**
     * Removes the bends of an edge, resets its style and stores it,
     * so it can be routed later.
     *
     * @param graph the graph to work on
     * @param edge the edge that will be routed
     */
    public void registerEdge(LayoutGraph graph, Edge edge) {
	// Existing bends are applied before the style is reset.
	if (graph.hasBends(edge)) {
	    graph.applyBends(edge);
	    }

	edgeStyler.resetEdge(edge);

	// schedule the edge to be routed

	edges.add(edge);
	}

    /**
     * Creates the bends of an edge if it has none yet.
     *
     * @param graph the graph to work on
     * @param edge the edge to handle
     */
    public void ensureRouted(LayoutGraph graph, Edge edge) {
	if (! graph.hasBends(edge)) {
	    graph.createBends(edge);
	    }
	}

    /**
     * Removes all stored edges and makes sure they have bends.
     */
    public void routeAllEdges(LayoutGraph graph) {
	ListCell	cell = edges.firstCell();

	while (cell != null) {
	    edges.remove(cell);

	    ensureRouted(graph, (Edge)cell.getInfo());

	    cell = cell.getNext();
	    }
	}

    /**
     * Does nothing.
     */
    public void placeEdge(LayoutGraph graph,
		ElementResolver dataProvider, Point3 bounds, Node node,
		MutableBounds nodeBounds, NodeCursor connectInfo,
		double maxForwardMiddleGap, boolean segmentXOver) {
	}

    /**
     * Adds the bounds of the edges of a layer to the given bounds.
     */
    void routeLayerEdges(LayoutGraph graph,
		Point3 bounds, NodeChain layer,
		ElementResolver dataProvider,
		double maxForwardMiddleGap, Map center) {
	EdgeThickness edgeThickness = EdgeThickness.forGraph(graph);

	for (Edge edge : (Iterable<Edge>) layer.graph()) {
	    LayoutContext edgeInfo = dataProvider.getEdgeContext(edge);
	    LayoutPath	   geometry = graph.getLayoutPath(edge);
	    int 	   count = geometry.getPointCount();

	    // Kind 4 points are listed from the left end to the right end, with the inner points
	    // shifted by the centre node's move. All points are lowered by middleSpacing plus the
	    // spacing; the capacity count + 2 covers the two end points.
	    if (edgeInfo.getKind() == 4) {
		double deltaX = 0;
		double deltaY = 0;

		// The shift is the centre node's current position minus its stored position; it stays 0 if
		// no centre node is mapped.
		if (center.containsKey(edge)) {
		    Node centerNode = (Node)center.get(edge);
		    CoreLayouter.NodeData data = (CoreLayouter.NodeData)dataProvider.getInfo(centerNode);
		    MutableBounds centerBounds = graph.getNodeLayout(centerNode);

		    deltaX = centerBounds.getX() - data.x;
		    deltaY = centerBounds.getY() - data.y;
		    }

		ArrayList   thisPoints = new ArrayList(count + 2);

		Point2 sourcePoint = graph.getSourcePoint(edge);
		Point2 targetPoint = graph.getTargetPoint(edge);

		double srcPointX = sourcePoint.getX();
		double trgPointX = targetPoint.getX();

		double defaultSpacing = maxForwardMiddleGap;

		double[] thicknessData = new double[2];

		if (edgeThickness != null) {
		    edgeThickness.computeThickness(graph, edge,
				    (byte) 0, thicknessData, true,
				    (srcPointX < trgPointX));
		    }

		double middleSpacing = thicknessData[1];

		if (srcPointX < trgPointX) {
		    thisPoints.add(new Point2(sourcePoint.getX(),  sourcePoint.getY() +
				middleSpacing + defaultSpacing));

		    for (int i = 0; i < count; i++) {
				Point2 point = geometry.getPoint(i);

				thisPoints.add(new Point2(deltaX + point.getX(),
						  deltaY + point.getY() + middleSpacing + defaultSpacing));
		            }
		    thisPoints.add(new Point2(targetPoint.getX(), targetPoint.getY() +
				    middleSpacing + defaultSpacing));
		    } else {
			thisPoints.add(new Point2(targetPoint.getX(), targetPoint.getY() +
				middleSpacing + defaultSpacing));

			for (int i = (count - 1); i >= 0; i--) {
			    Point2 point = geometry.getPoint(i);

			    thisPoints.add(new Point2(deltaX + point.getX(),
					      deltaY + point.getY() + middleSpacing + defaultSpacing));
			    }
			thisPoints.add(new Point2(sourcePoint.getX(), sourcePoint.getY() +
					middleSpacing + defaultSpacing));
		    }

		bounds.include(buildPath(thisPoints));

		continue;
		}

	    // Fewer than two points make no segment.
	    if (count < 2) {
		continue;
		}

	    ArrayList   thisPoints = new ArrayList(count);

	    double sourceX = geometry.getPoint(0).getX();
	    double targetX = geometry.getPoint(count - 1).getX();

	    double[] thicknessData = new double[2];

	    if (edgeThickness != null) {
		edgeThickness.computeThickness(graph, edge,
				(byte) 0, thicknessData, true,
				(sourceX < targetX));
		}

	    double middleSpacing = thicknessData[1];

	    // Points are taken from the left end to the right end.
	    if (sourceX < targetX) {
		for (int i = 0; i < count; i++) {
		    Point2  point = geometry.getPoint(i);

		    thisPoints.add(new Point2(point.getX(),
			point.getY() + (middleSpacing)));
		    }
		} else {
		    for (int i = (count - 1); i >= 0; i--) {
			Point2  point = geometry.getPoint(i);

			thisPoints.add(new Point2(point.getX(),
				point.getY() + (middleSpacing)));
			}
		    }

	    bounds.include(buildPath(thisPoints));
	    }
	}

    /**
     * Builds the bounds of a polyline out of its segments;
     * vertical segments are skipped.
     */
    private Point3 buildPath(List geometry) {
	// A list with one point forms no segment and returns the initial bounds unchanged.
	if (geometry.isEmpty()) {
	    return null;
	    }

	Point3 bounds	    = new Point3(-Double.MAX_VALUE);
	Point3 partBounds   = new Point3(-Double.MAX_VALUE);

	Point2 lastPoint = null;

	for (Iterator it = geometry.iterator(); it.hasNext(); ) {
	    Point2 point = (Point2)it.next();

	    //
	    // there is no segment before the first point;
	    // the segment must not be vertical

	    if (lastPoint != null) {
		double leftX  = Math.min(lastPoint.getX(), point.getX());
		double rightX = Math.max(lastPoint.getX(), point.getX());

		// Vertical segments are skipped, so the slope never divides by zero.
		if (leftX != rightX) {
		    // The y is taken at the smaller x, so the slope is measured left to right. Example:
		    // (10,5) to (0,0) gives slope 0.5.
		    double leftY  = (lastPoint.getX() < point.getX()) ?
				    lastPoint.getY() : point.getY();
		    double rightY = (lastPoint.getX() < point.getX()) ?
				    point.getY() : lastPoint.getY();
		    double slope  = rightY == leftY ? 0.0 : (rightY - leftY) / (rightX - leftX);

		    partBounds.setRange(leftX, rightX, leftY, slope);

		    bounds.include(partBounds);

		    // partBounds is reset so that the next segment starts empty.
		    partBounds.reset(-Double.MAX_VALUE, Double.MAX_VALUE,
				    -Double.MAX_VALUE);
		    }
		}
	    lastPoint = point;
	    }

	return bounds;
	}

    /**
     * Decides for each edge to an earlier node of the same layer
     * whether it is locked, by counting the edges that the nodes
     * in between have to the outside of the interval.
     *
     * @param graph the graph to work in
     * @param layers the node layers
     * @param dataProvider the provider for the associated extra data
     * @param edgeStyler   class to set the actual style of the edges
     * @return the number of handled edges
     */
    public int assignSlots(
		LayoutGraph graph, NodeLayer layers,
		ElementResolver dataProvider, GraphOperations edgeStyler) {
	int connected = 0;

	List	  nodes = new ArrayList(120);

	for (int layer = 0, maxLayer = layers.size();
		 layer < maxLayer; layer++) {
	    NodeChain chain = layers.getChain(layer);

	    if (chain.getIndexB() == 1) {
		continue;
		}

	    nodes.clear();

	    for (ListCell element = chain.getNodes().firstCell();
		     element != null; element = element.getNext()) {
		Node	      node = (Node)element.getInfo();
		NodeCursor cursor = dataProvider.getInfo(node);

		if (cursor.getCount() > 0) {
		for (ListCell cell = cursor.getCursor(); cell != null; cell =	cell.getNext()) {
		    Edge    edge = (Edge)cell.getInfo();
		    LayoutContext edgeData = dataProvider.getEdgeContext(edge);

		    if (edgeData.getKind() == 4) {
			continue;
			}

		    Node	other = edge.getOpposite(node);
		    NodeCursor otherCursor = dataProvider.getInfo(other);

		    if (! ((otherCursor.getFlag() == 0) ||
			   (otherCursor.getFlag() == 12) ||
			   (otherCursor.getFlag() == 13) ||
			   (otherCursor.getFlag() == 15))) {
			continue;
			}

		    int nodeIndex = dataProvider.getInfo(other).getIndexB();

		    // nodes holds only the cells already passed in this chain, so only edges to earlier
		    // nodes are handled.
		    if (nodeIndex >= nodes.size()) {
			continue;
			}

		    // If end info is present but is none of open, start or end, the edge is left alone.
		    if ((edgeData.getSourceConstraint() != null) &&
			 !edgeData.getSourceConstraint().isAtAnySide() &&
			 !edgeData.getSourceConstraint().isEast() &&
			 !edgeData.getSourceConstraint().isWest()) {
			continue;
			}

		    if ((edgeData.getTargetConstraint() != null) &&
			 !edgeData.getTargetConstraint().isAtAnySide() &&
			 !edgeData.getTargetConstraint().isEast() &&
			 !edgeData.getTargetConstraint().isWest()) {
			continue;
			}

		    connected++;

		    ListCell element2 = (ListCell)nodes.get(nodeIndex);

		    ListCell targetLeft = element2;
		    ListCell targetRight = element;

		    // The interval runs from the earlier node's cell up to, but not including,
		    // targetRight. Each getNext moves one bound by one node, depending on which end
		    // carries the start or end flag.
		    if (edge.getSource() == other) {
			if (! ((edgeData.getSourceConstraint() != null) &&
				edgeData.getSourceConstraint().isWest())) {
			    targetLeft = targetLeft.getNext();
			    }
			if ((edgeData.getTargetConstraint() != null) &&
			    edgeData.getTargetConstraint().isEast()) {
			    targetRight = targetRight.getNext();
			    }
			} else {
			    if (! ((edgeData.getTargetConstraint() != null) &&
				edgeData.getTargetConstraint().isWest())) {
				targetLeft = targetLeft.getNext();
				}
			    if ((edgeData.getSourceConstraint() != null) &&
				edgeData.getSourceConstraint().isEast()) {
				targetRight = targetRight.getNext();
				}
			    }

		    int leftCount = 0;
		    int rightCount = 0;

		    // count the edges of the nodes in the interval
		    // that lead out of the interval

		    for (ListCell entries = targetLeft; entries != targetRight; entries =
				    entries.getNext()) {
			Node    localNode = (Node)entries.getInfo();

			leftCount += localNode.getDegree();
			rightCount += localNode.getOutDegree();

			NodeCursor localEntry = dataProvider.getInfo(localNode);

			if (localEntry.getCount() <= 0) {
			    continue;
			    }

			for (ListCell cell2 = localEntry.getCursor(); cell2 != null; cell2 =
					cell2.getNext()) {
			    Edge    edge2 = (Edge)cell2.getInfo();
			    NodeCursor nextCursor = dataProvider.getInfo(edge2.getOpposite(localNode));

			    // Opposite ends with an index from nodeIndex up to nodes.size(), inclusive, count
			    // as inside the interval and are skipped.
			    if (nextCursor.getIndexB() >= nodeIndex &&
				nextCursor.getIndexB() <= nodes.size()) {
				continue;
				}
			    if (dataProvider.getEdgeContext(edge2).isLocked()) {
				leftCount++;
				} else {
				    rightCount++;
				    }
			    }
			}

		    // Equal counts leave the lock state as it was. Example: a node with degree 3 and
		    // out-degree 1, plus one unlocked outside edge, gives 3 against 2, so the edge is
		    // unlocked.
		    if (leftCount != rightCount) {
			dataProvider.getEdgeContext(edge).setLocked(leftCount <
						    rightCount);
			}
		    }
		    }
		// The node is added after its own edges are handled, so it never pairs with itself.
		nodes.add(element);
		}
	    }

	return connected;
	}

    /**
     * Sets the port styles of the edges that connect a node with an
     * earlier node of the same layer.
     *
     * @param graph the graph to work in
     * @param layers the node layers
     * @param dataProvider the provider for the associated extra data
     * @param edgeStyler   class to set the actual style of the edges
     */
    public void assignPortStyles(
		LayoutGraph graph, NodeLayer layers,
		ElementResolver dataProvider, GraphOperations edgeStyler) {
	for (int layer = 0, maxLayer = layers.size();
		 layer < maxLayer; layer++) {
	    NodeChain chain = layers.getChain(layer);

	    if (chain.getIndexB() == 1) {
		continue;
		}

	    int block = 0;

	    Config sources = chain.getNodes();

	    int lastIndex = -1;

	    for (ListCell element = sources.firstCell();
			 element != null;
			 element = element.getNext(), block++) {
		Node	      node = (Node)element.getInfo();
		NodeCursor cursor = dataProvider.getInfo(node);
		byte       flag = cursor.getFlag();

		boolean modified = false;

		if ((flag == 0) ||
		    (flag == 12) ||
		    (flag == 13) ||
		    (flag == 15)) {
		    for (ListCell cell = cursor.getCursor(); cell != null; cell =
			    cell.getNext()) {
			Edge    edge = (Edge)cell.getInfo();
			NodeCursor other = dataProvider.getInfo(edge.getOpposite(node));

			// Only edges to earlier nodes are styled, and none reaching back past lastIndex.
			if ((other.getIndexB() >= block) ||
			    (lastIndex > other.getIndexB())) {
			    continue;
			    }

			LayoutContext edgeData = dataProvider.getEdgeContext(edge);
			boolean firstIsSource = (edge.getSource() == node);

			ArrowEnd firstInfo = firstIsSource ? edgeData.getSourceConstraint() : edgeData.getTargetConstraint();
			ArrowEnd secondInfo = firstIsSource ? edgeData.getTargetConstraint() : edgeData.getSourceConstraint();

			if (((firstInfo == null) ||
			     (firstInfo.isAtAnySide()) ||
			     (firstInfo.isWest())) &&
			    ((secondInfo == null) ||
			     (secondInfo.isAtAnySide()) ||
			     (secondInfo.isEast()))) {
			    edgeStyler.resetEdge(edge);

			    if (firstIsSource) {
				// The end at the current node gets type 8 and the end at the earlier node type 4,
				// whichever of them is the source. The filled state is carried over from the old
				// info.
				edgeStyler.setPortConstraint(edge, true, ArrowEnd.create(ArrowEnd.WEST, (firstInfo != null) && firstInfo.isStrong()));
				edgeStyler.setPortConstraint(edge, false, ArrowEnd.create(ArrowEnd.EAST, (secondInfo != null) && secondInfo.isStrong()));
			        } else {
				    edgeStyler.setPortConstraint(edge, false, ArrowEnd.create(ArrowEnd.WEST, (firstInfo != null) && firstInfo.isStrong()));
				    edgeStyler.setPortConstraint(edge, true, ArrowEnd.create(ArrowEnd.EAST, (secondInfo != null) && secondInfo.isStrong()));
				    }

			    modified = true;
			    }
			}
		    }

		// Nodes with flag 0, or nodes that got a style, become the new lower bound for later
		// edges.
		if ((flag == 0) || modified) {
		    lastIndex = block;
		    }
		}
	    }
	}

    /**
     * Places the bend points of the edges that start at the nodes of
     * the given block, using the segments of the channel layout.
     *
     * @param graph the graph to work in
     * @param channels the channel layout with the segments of the edges
     * @param block  a list with the nodes to handle
     * @param dataProvider the provider for the associated extra data
     * @param forwards whether to treat forward edges or not
     * @param gap the vertical distance of the end points from the nodes
     */
    public void placeEdgePoints(LayoutGraph graph, ChannelLayout channels,
		NodeChain block, ElementResolver dataProvider,
		boolean forwards, double gap) {
	for (ListCell nodes = block.getNodes().firstCell();
				nodes != null; nodes = nodes.getNext()) {

	    Node	src = (Node)nodes.getInfo();

	    NodeCursor srcInfo = dataProvider.getInfo(src);

	    if (srcInfo.getCount() <= 0) {
		continue;
		}

	    for (ListCell cell = srcInfo.getCursor(); cell != null; cell =
			cell.getNext()) {
		Edge    edge = (Edge)cell.getInfo();

		if ((edge.getSource() != src) ||
		    (forwards != isFlagged(dataProvider, edge))) {
		    continue;
		    }

		graph.createBends(edge);

		LayoutPath   edgeGeometry = graph.getLayoutPath(edge);

		LayoutContext edgeData = dataProvider.getEdgeContext(edge);

		// Bends were already created above, so edges of kind 4 only get them applied and keep
		// their points.
		if (edgeData.getKind() == 4) {
		    graph.applyBends(edge);
		    continue;
		    }

		boolean handle1 = false;
		boolean handle2 = false;

		ArrowEnd start = edgeData.getSourceConstraint();

		handle1 = (start != null) &&
			((start.getType() == 4) ||
			 (start.getType() == 8));

		ArrowEnd stop = edgeData.getTargetConstraint();

		handle2 = (stop != null) &&
			((stop.getType() == 4) ||
			 (stop.getType() == 8));

		if (isEndpointFree(dataProvider, edge)) {
		    double cx;

		    if (handle1) {
			cx = (edgeGeometry.getPoint(0)).x;

			// Only the y of the first point moves, to the port level source y plus gap; its x
			// stays.
			edgeGeometry.setPoint(0, cx, graph.getSourcePoint(edge).y + gap);
			} else {
			    cx = graph.getSourcePoint(edge).x;
			    }

		    if (handle2) {
			double bx = (edgeGeometry.getPoint(edgeGeometry.getPointCount() - 1)).x;

			edgeGeometry.setPoint(edgeGeometry.getPointCount() - 1,
					cx,
					channels.getOffset(edge));
			edgeGeometry.setPosition(bx,
					channels.getOffset(edge));
			edgeGeometry.setPosition(bx,
					graph.getTargetPoint(edge).y + gap);
			} else {
			    double bx = graph.getTargetPoint(edge).x;

			    edgeGeometry.setPosition(cx,
					channels.getOffset(edge));
			    edgeGeometry.setPosition(bx,
					channels.getOffset(edge));
			    }
		    } else {
			double ax = handle1 ? edgeGeometry.getPoint(0).x :
				graph.getSourcePoint(edge).x;
			double bx = handle2 ? edgeGeometry.getPoint(edgeGeometry.getPointCount() - 1).x :
				graph.getTargetPoint(edge).x;
			double cx;
			double dx;

			// This else branch runs only when isEndpointFree returned false, so the layout state
			// is not null here.
			LayoutSettings layoutState = dataProvider.getEdgeContext(edge).getLayoutState();

			double radius = layoutState.getPortSpacing() / SQRT2;

			ChannelLayout.Segment segment = channels.getSegment(edge);
			boolean	      clockwise = (segment.getType() == 0);
			// These are the channel levels of the two ends; the shift goes toward or away from the
			// centre depending on clockwise. Example: centre 100, leftEnd 20 and leftShift 5 give
			// 85 when clockwise, otherwise 115.
			double	      y1 = clockwise ? (segment.center - (segment.leftEnd - segment.leftShift))
				       : (segment.center + (segment.leftEnd - segment.leftShift));
			double	      y2 = clockwise ? (segment.center - (segment.rightShift - segment.rightEnd))
				       : (segment.center + (segment.rightShift - segment.rightEnd));

			edgeGeometry.reset();

			// cx is always the level at the start of travel and dx the level at its end, so the
			// two levels swap when the edge runs right to left.
			if (ax < bx) {
				cx = y1;
				dx = y2;
				} else {
					cx = y2;
					dx = y1;
					}

			//
			// at the start use 45 degree angle if
			// it is small ...

			if (handle1) {
			    double ay = graph.getSourcePoint(edge).y + gap;
			    boolean outArrow = (start.getType() == 4);
			    double  diff = Math.abs(ay - cx);

			    // If the port level is more than a radius from the channel level, a full diagonal
			    // of radius is drawn and then a vertical run. Otherwise the diagonal is shortened
			    // to the distance: with radius 7.07 and diff 3, it spans 3.
			    if (diff > radius) {
				edgeGeometry.setPosition(
					    (outArrow) ? (ax - radius) :
					    (ax + radius),
					    ay);
				edgeGeometry.setPosition(
					    ax, clockwise ? (ay + radius) :
						(ay - radius));
				edgeGeometry.setPosition(ax, cx);
				} else {
				    edgeGeometry.setPosition(
						(outArrow) ? (ax - diff) :
						(ax + diff),
						ay);

				    // The point at channel level is added only when the travel direction differs
				    // from the arrow kind.
				    if ((ax < bx) != outArrow) {
					edgeGeometry.setPosition(ax, cx);
					}
				    }
			    } else {
				edgeGeometry.setPosition(ax, cx);
				}

			//
			// the part along the channel

			double mx = (ax < bx) ? segment.leftEnd : segment.rightEnd;
			double bY = (ax < bx) ? segment.rightEnd : segment.leftEnd;

			edgeGeometry.setPosition(mx, segment.center);
			edgeGeometry.setPosition(bY, segment.center);

			//
			// same but for the end edges

			if (handle2) {
			    double ay2 = graph.getTargetPoint(edge).y + gap;
			    boolean inArrow = (stop.getType() == 8);
			    double  diff2 = Math.abs(ay2 - dx);

			    if (diff2 > radius) {
				edgeGeometry.setPosition(bx,
						dx);
				edgeGeometry.setPosition(bx,
						clockwise ? (ay2 + radius) :
						(ay2 - radius));
				edgeGeometry.setPosition((inArrow) ?
						(bx + radius) : (bx - radius),
						ay2);
				} else {
				    // This is the end-side counterpart of the start case, tested before the
				    // shortened diagonal is added.
				    if ((ax < bx) != inArrow) {
					edgeGeometry.setPosition(bx, dx);
					}
				    edgeGeometry.setPosition((inArrow) ?
					    (bx + diff2) : (bx - diff2), ay2);
				    }
				} else {
				    edgeGeometry.setPosition(bx, dx);
				    }
			}

		graph.applyBends(edge);
		}
	    }
	}

    /**
     * Adds a segment with its limits to the channel layout for each edge
     * that starts at the nodes of the given block.
     *
     * @param graph the graph to work in
     * @param channels the channel layout to add the segments to
     * @param block  a list with the nodes to handle
     * @param dataProvider the provider for the associated extra data
     * @param forwards whether to treat forward edges or not
     * @param gap the vertical distance of the end points from the nodes
     */
    public void setSegmentLimits(LayoutGraph graph, ChannelLayout channels,
		NodeChain block, ElementResolver dataProvider,
		boolean forwards, double gap) {
	EdgeThickness edgeThickness = EdgeThickness.forGraph(graph);

	for (ListCell nodes = block.getNodes().firstCell();
				nodes != null; nodes = nodes.getNext()) {

	    Node	src = (Node)nodes.getInfo();

	    NodeCursor srcInfo = dataProvider.getInfo(src);

	    if (srcInfo.getCount() <= 0) {
		continue;
		}

	    for (ListCell cell = srcInfo.getCursor(); cell != null; cell =
			cell.getNext()) {
		Edge    edge = (Edge)cell.getInfo();

		if ((edge.getSource() != src) ||
		    (forwards !=
		     isFlagged(dataProvider, edge))) {
		    continue;
		    }

		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;

		LayoutContext edgeData = dataProvider.getEdgeContext(edge);

		if (edgeData.getKind() == 4) {
		    continue;
		    }

		Point2 ax1;

		ArrowEnd start = edgeData.getSourceConstraint();

		if ((start != null) && ((start.getType() == 4) ||
					(start.getType() == 8))) {
		    ax1 = (graph.getLayoutPath(edge)).getPoint(0);
		    } else {
			ax1 = graph.getSourcePoint(edge);
			if (forwards) {
			    if (isFreeNode(dataProvider.getInfo(edge.getSource()))) {
				// Example: source y 100, gap 10, end offset 15 and left margin 5 give 90.
				minY = ax1.y + gap -
					getEndOffset(dataProvider, edge, true) -
					NodeHalo.getHalo(graph, edge.getSource()).left;
				}
			    } else if (isFreeNode(dataProvider.getInfo(edge.getSource()))) {
				maxY = ax1.y + getEndOffset(dataProvider, edge, true) +
					NodeHalo.getHalo(graph, edge.getSource()).right;
				}
			}

		Point2 bx1;

		ArrowEnd end = edgeData.getTargetConstraint();

		if ((end != null) && ((end.getType() == 4) ||
				      (end.getType() == 8))) {
		    LayoutPath edgeGeometry = graph.getLayoutPath(edge);

		    bx1 = (edgeGeometry.getPoint(edgeGeometry.getPointCount() -
						1));
		    } else {
			bx1 = graph.getTargetPoint(edge);
			if (forwards) {
			    if (isFreeNode(dataProvider.getInfo(edge.getTarget()))) {
				minY = Math.min(minY, bx1.y + gap -
					getEndOffset(dataProvider, edge, false) -
					NodeHalo.getHalo(graph, edge.getTarget()).left);
				}
			    } else if (isFreeNode(dataProvider.getInfo(edge.getTarget()))) {
				maxY = Math.max(maxY, bx1.y + getEndOffset(dataProvider, edge, false) +
					NodeHalo.getHalo(graph, edge.getTarget()).right);
				}
			}

		double minYBack = computeExtraGap(graph, dataProvider, edge);

		double[] thicknessData = new double[2];

		if (edgeThickness != null) {
		    edgeThickness.computeThickness(graph, edge, (byte) 0, thicknessData,
					  true, (ax1.x < bx1.x));
		    }

		LayoutSettings layoutState = dataProvider.getEdgeContext(edge).getLayoutState();

		// Fixed end points are passed as not free, so the layout may reserve port spacing for
		// them.
		ChannelLayout.Segment segment = channels.addSegment(edge, defaultThickness,
					minYBack, minYBack,
					thicknessData[0], thicknessData[1], ax1.x, !forwards,
					bx1.x, !forwards,
					!isEndpointFree(dataProvider, edge),
					layoutState != null ? layoutState.getPortSpacing() : 0);

		// Forward edges set only a lower limit and backward edges only an upper one. If no end
		// qualifies, the limit stays at Double.MAX_VALUE or -Double.MAX_VALUE.
		if (forwards) {
		    segment.intervalMin = minY;
		    } else {
			segment.intervalMax = maxY;
			}
		}
	    }
	}

    /**
     * Checks whether the node cursor has one of the flags 0 and 5.
     *
     * @param node the node cursor to check
     */
    private static final boolean isFreeNode(NodeCursor node) {
	return ((node.getFlag() == 0) ||
		(node.getFlag() == 5));
	}

    /**
     * Compute the required space at one end of the edge.
     *
     * @param dataProvider the provider for the associated extra data
     * @param edge the edge to get the data from
     * @param cameFromBase whether the space at the source end is requested
     */
    private final double getEndOffset(ElementResolver dataProvider,
	      Edge edge, boolean cameFromBase) {
	LayoutContext edgeData = dataProvider.getEdgeContext(edge);
	LayoutSettings layoutState = edgeData.getLayoutState();

	if (layoutState != null) {
	    if (cameFromBase) {
		// Directed edges use edge spacing at the source and node spacing at the target; undirected
		// edges swap them.
		return (edgeData.isDirected() ? layoutState.getEdgeSpacing() :
					     layoutState.getNodeSpacing());
		}

	    return (edgeData.isDirected() ? layoutState.getNodeSpacing() :
				     layoutState.getEdgeSpacing());
	    }

	// Without settings, the fallback is a directed source 15 and target 10, or the reverse for
	// undirected edges.
	if (cameFromBase) {
	    return (edgeData.isDirected() ? largeGap : smallGap);
	    }

	return (edgeData.isDirected() ? smallGap : largeGap);
	}

    /**
     * Get the size info that is stored on the graph.
     *
     * @param graph the graph to get the info from
     * @return the info stored for that graph
     */
    private NodeSize getNodeSize(Graph graph) {
	DataMap sizeInfo = graph.getDataMap(Flags.SPACING_KEY);

	if (sizeInfo == null) {
	    return null;
	    }

	return (NodeSize)sizeInfo.get(graph);
	}

    /**
     * Compute the gap of an edge to its layer.
     *
     * @param graph the graph to work in
     * @param dataProvider the provider for the associated extra data
     * @param edge the edge to get the data about
     */
    protected double computeExtraGap(LayoutGraph graph,
	      ElementResolver dataProvider, Edge edge) {
	NodeSize   nodeSize = getNodeSize(graph);

	double extraGap = 0;

	if (nodeSize != null) {
	    byte sourceType = dataProvider.getInfo(edge.getSource()).getFlag();
	    byte targetType = dataProvider.getInfo(edge.getTarget()).getFlag();

	    // Half the node width is added when either end has flag 15. Example: width 40 and
	    // defaultGap 10 give 30.
	    if ((sourceType == 15) ||
	        (targetType == 15)) {
		extraGap = nodeSize.width * 0.5;
		}
	    }

	LayoutSettings layoutState = dataProvider.getEdgeContext(edge).getLayoutState();

	// defaultGap applies only when the edge has no layout state.
	double defaultSpacing = layoutState != null ?
		layoutState.getBendSpacing() :
		defaultGap;

	return extraGap + defaultSpacing;
	}

    /**
     * Routes the given edges between two nodes of the same layer
     * through a common channel.
     *
     * @return the bounds of the routed edges, or null if there are no edges
     */
    public Rectangle2D.Double computeLayerBounds(LayoutGraph graph, ElementResolver dataProvider,
		Node source, Node target, List edges) {
	if (edges.size() <= 0) {
	    return null;
	    }

	MutableBounds object1  = graph.getNodeLayout(source);
	MutableBounds object2  = graph.getNodeLayout(target);

	ChannelLayout channels = new ChannelLayout();

	double maxYChannel = 0;

	channels.setBaseOffset(0);
	channels.setVertical(true);
	// Segments left at this NaN default are skipped when the points are placed and are kept out of
	// the segment extent.
	channels.setDefault(Double.NaN);

	double minX = Double.MAX_VALUE;
	double maxX = -Double.MAX_VALUE;

	EdgeThickness edgeThickness = EdgeThickness.forGraph(graph);

	for (int i = 0; i < edges.size(); i++) {
	    Edge    edge = (Edge)edges.get(i);
	    LayoutPath edgeGeometry = graph.getLayoutPath(edge);

	    edgeGeometry.reset();

	    double minYBack = computeExtraGap(graph, dataProvider, edge);

	    double thickness = defaultThickness;

	    double[] thicknessSource = new double[2];
	    NodeSize   thicknessDataSource = new NodeSize(0, 0);

	    double[] thicknessTarget = new double[2];
	    NodeSize   thicknessDataTarget = new NodeSize(0, 0);

	    if (edge.getSource() == source) {
		if (edgeThickness != null) {
		    thicknessDataSource = edgeThickness.computeEndThickness(graph, edge,
				    (byte) 0, thicknessSource,
				    true, true, (byte) 2);
		    thicknessDataTarget = edgeThickness.computeEndThickness(graph, edge,
				    (byte) 0, thicknessTarget,
				    true, true, (byte) 1);
		    }

		double sourceY = object1.getY() + object1.getHeight() * 0.5 +
					      edgeGeometry.getFirstPoint().y;
		double targetY = object2.getY() + object2.getHeight() * 0.5 +
					      edgeGeometry.getLastPoint().y;

		double fromOffset; 
		double toOffset;

		if (sourceY >= targetY) {
		    // When the source end lies lower, the offset below it must also clear the target's
		    // thickness, reduced by the height difference. Example: source thickness 4, target
		    // thickness 10, sourceY 20 and targetY 14 give max(4, 10 - 6) = 4. With sourceY 16 the
		    // result is max(4, 10 - 2) = 8.
		    fromOffset = Math.max(thicknessSource[1], thicknessTarget[1] - sourceY + targetY);
		    toOffset = -Math.max(thicknessTarget[0], thicknessSource[0] - sourceY + targetY);
		    } else {
			fromOffset = -Math.max(thicknessSource[0], thicknessTarget[0] - targetY + sourceY);
			toOffset = Math.max(thicknessTarget[1], thicknessSource[1] - targetY + sourceY);
			}

		minX = Math.min(minX, Math.min(sourceY + fromOffset, targetY + toOffset));
		maxX = Math.max(maxX, Math.max(sourceY + fromOffset, targetY + toOffset));

		LayoutSettings layoutState = dataProvider.getEdgeContext(edge).getLayoutState();

		double portSpacing = layoutState != null ? layoutState.getPortSpacing() / SQRT2 : 0;

		// Free end points get no diagonal bends, so they need no extra port room in the gaps.
		if (isEndpointFree(dataProvider, edge)) {
		    portSpacing = 0;
		    }

		channels.addFixedSegment(edge, thickness,
					Math.max(minYBack, thicknessDataSource.height) +
					portSpacing,
					Math.max(minYBack, thicknessDataTarget.height) +
					portSpacing,
					sourceY + fromOffset, true,
					targetY + toOffset, false, false, 0);

		if (layoutState != null) {
		    // Example: layer spacing 50 with ends 20 apart gives 30. Negative results lose against
		    // the start value 0.
		    maxYChannel = Math.max(maxYChannel, layoutState.getLayerSpacing() - Math.abs(sourceY - targetY));
		    }
		continue;
		}

	    if (edgeThickness != null) {
		thicknessDataSource = edgeThickness.computeEndThickness(graph, edge,
				(byte) 0, thicknessSource,
				true, false, (byte) 2);
		thicknessDataTarget = edgeThickness.computeEndThickness(graph, edge,
				(byte) 0, thicknessTarget,
				true, false, (byte) 1);
		}

	    // The edge ends at the source node in this branch, so its last point is used. Points are
	    // relative to the node centre: y 100, height 40 and point y -5 give 115.
	    double sourceY = object1.getY() + object1.getHeight() * 0.5 +
		edgeGeometry.getLastPoint().y;
	    double targetY = object2.getY() + object2.getHeight() * 0.5 +
		edgeGeometry.getFirstPoint().y;

	    double fromOffset; 
	    double toOffset;

	    if (targetY < sourceY) {
		fromOffset = -Math.max(thicknessSource[0], thicknessTarget[0] - sourceY + targetY);
		toOffset = Math.max(thicknessTarget[1], thicknessSource[1] - sourceY + targetY);
		} else {
		    fromOffset = Math.max(thicknessSource[1], thicknessTarget[1] - targetY + sourceY);
		    toOffset = -Math.max(thicknessTarget[0], thicknessSource[0] - targetY + sourceY);
		    }

	    minX = Math.min(minX, Math.min(targetY + fromOffset, sourceY + toOffset));
	    maxX = Math.max(maxX, Math.max(targetY + fromOffset, sourceY + toOffset));


	    LayoutSettings layoutState = dataProvider.getEdgeContext(edge).getLayoutState();

	    double portSpacing = layoutState != null ? layoutState.getPortSpacing() / SQRT2 : 0;

	    if (isEndpointFree(dataProvider, edge)) {
		portSpacing = 0;
		}

	    // Here the edge runs from target to source, so its target-end data belongs to the source
	    // node. The values are passed so that the first limit always lies at the source node, as
	    // in the branch above.
	    channels.addFixedSegment(edge, thickness,
					Math.max(minYBack, thicknessDataTarget.height) +
					portSpacing,
					Math.max(minYBack, thicknessDataSource.height) +
					portSpacing,
					sourceY + toOffset, true,
					targetY + fromOffset, false, false, 0);

	    if (layoutState != null) {
		maxYChannel = Math.max(maxYChannel, layoutState.getLayerSpacing() - Math.abs(sourceY - targetY));
		}
	    }

	channels.layout();

	double segmentMinX = Double.MAX_VALUE;
	double segmentMaxX = -Double.MAX_VALUE;

	for (int i = 0; i < edges.size(); i++) {
	    Edge    edge = (Edge)edges.get(i);
	    LayoutPath edgeGeometry = graph.getLayoutPath(edge);
	    ChannelLayout.Segment segment = channels.getSegment(edge);

	    if ((segment != null) && (! Double.isNaN(segment.center))) {
		segmentMinX = Math.min(segmentMinX, segment.center -
				    segment.lower);
		segmentMaxX = Math.max(segmentMaxX,
				    segment.center + segment.upper);

		double offset = segment.center;

		Point2 point0 = edgeGeometry.getFirstPoint();
		Point2 pointN = edgeGeometry.getLastPoint();

		if (isEndpointFree(dataProvider, edge)) {
		    if (edge.getSource() == source) {
			edgeGeometry.setPosition(offset, object1.getY() +
					    object1.getHeight() * 0.5 +
					point0.y);
			edgeGeometry.setPosition(offset, object2.getY() +
					    object2.getHeight() * 0.5 +
					pointN.y);
			} else {
			    edgeGeometry.setPosition(offset, object2.getY() +
					    object2.getHeight() * 0.5 +
					point0.y);
			    edgeGeometry.setPosition(offset, object1.getY() +
					    object1.getHeight() * 0.5 +
					pointN.y);
			    }
		    continue;
		    }

		if (edge.getSource() == source) {
		    double sourceY = object1.getY() +
					object1.getHeight() * 0.5 +
				    point0.y;
		    double targetY = object2.getY() +
					object2.getHeight() * 0.5 +
				    pointN.y;
		    // This line is reached only when isEndpointFree returned false, and that requires a
		    // non-null layout state. A diagonal of length portSpacing covers portSpacing / SQRT2
		    // on each axis: spacing 10 gives about 7.07.
		    double radius = dataProvider.getEdgeContext(edge).getLayoutState().getPortSpacing() / SQRT2;

		    if (segment.getType() == 2) {
			// If the ends are at most two radii apart, the two diagonals meet and the vertical run
			// is dropped. Example: sourceY 0, targetY 6 and radius 5 give points at offset - 3 and
			// offset + 3. With targetY 30 the points are offset - 5 at 0, offset at 5, offset at
			// 25 and offset + 5 at 30.
			if (targetY - sourceY <= 2.0 * radius) {
			    // 45 degree angle for both ends
			    edgeGeometry.setPosition(offset - (targetY - sourceY) * 0.5, sourceY);
			    edgeGeometry.setPosition(offset + (targetY - sourceY) * 0.5, targetY);
			    } else {
				// 45 degree angle for both ends
				edgeGeometry.setPosition(offset - radius, sourceY);
				edgeGeometry.setPosition(offset, sourceY + radius);
				edgeGeometry.setPosition(offset, targetY - radius);
				edgeGeometry.setPosition(offset + radius, targetY);
				}
			} else {
			    if (sourceY - targetY <= 2.0 * radius) {
				// 45 degree angle for both ends
				edgeGeometry.setPosition(offset - (sourceY - targetY) * 0.5, sourceY);
				edgeGeometry.setPosition(offset + (sourceY - targetY) * 0.5, targetY);
				} else {
				    // 45 degree angle for both ends
				    edgeGeometry.setPosition(offset - radius, sourceY);
				    edgeGeometry.setPosition(offset, sourceY - radius);
				    edgeGeometry.setPosition(offset, targetY + radius);
				    edgeGeometry.setPosition(offset + radius, targetY);
				    }
			    }
		    continue;
		    }

		double sourceY = object2.getY() +
				    object2.getHeight() * 0.5 +
				point0.y;
		double targetY = object1.getY() +
				    object1.getHeight() * 0.5 +
				pointN.y;

		double radius = dataProvider.getEdgeContext(edge).getLayoutState().getPortSpacing() / SQRT2;

		// This mirrors the block above with the x offsets negated, because the edge leaves from
		// the target node.
		if (2 != segment.getType()) {
		    if (targetY - sourceY <= 2.0 * radius) {
			// 45 degree angle for both ends
			edgeGeometry.setPosition(offset + (targetY - sourceY) * 0.5, sourceY);
			edgeGeometry.setPosition(offset - (targetY - sourceY) * 0.5, targetY);
			} else {
			    // 45 degree angle for both ends
			    edgeGeometry.setPosition(offset + radius, sourceY);
			    edgeGeometry.setPosition(offset, sourceY + radius);
			    edgeGeometry.setPosition(offset, targetY - radius);
			    edgeGeometry.setPosition(offset - radius, targetY);
			    }
		    continue;
		    }

		if (sourceY - targetY <= 2.0 * radius) {
		    // 45 degree angle for both ends
		    edgeGeometry.setPosition(offset + (sourceY - targetY) * 0.5, sourceY);
		    edgeGeometry.setPosition(offset - (sourceY - targetY) * 0.5, targetY);
		    } else {
			// 45 degree angle for both ends
			edgeGeometry.setPosition(offset + radius, sourceY);
			edgeGeometry.setPosition(offset, sourceY - radius);
			edgeGeometry.setPosition(offset, targetY + radius);
			edgeGeometry.setPosition(offset - radius, targetY);
			}
		}
	    }

	// No segment got a centre, because every centre is still the NaN default. The width then falls
	// back to maxYChannel and x to 0.
	if (segmentMinX > segmentMaxX) {
	    return new Rectangle2D.Double(0, minX, maxYChannel, maxX - minX);
	    }

	return new Rectangle2D.Double(segmentMinX, minX, Math.max(maxYChannel,
				    segmentMaxX - segmentMinX),
				    maxX - minX);
	}

    /**
     * Determines whether the end points of the edge may be placed freely.
     *
     * @param dataProvider the provider for the associated extra data
     * @param forEdge the edge to check
     * @return true if there are no settings for the edge or the alignment
     *         that applies to the edge is 0
     */
    private boolean isEndpointFree(ElementResolver dataProvider, Edge forEdge) {

	// Missing data makes the end points free.
	if ((dataProvider == null) ||
	    (dataProvider.getEdgeContext(forEdge) == null) ||
	    (dataProvider.getEdgeContext(forEdge).getLayoutState() ==
				null)) {
	    return true;
	    }

	Alignment config = dataProvider.getEdgeContext(forEdge).getLayoutState().getConfig();

	// The order matters: the tail setting wins over the outer one, and the outer one over the
	// middle one.
	if (hasBlockingNeighbour(forEdge, dataProvider)) {

	    return config.getTail() == 0;
	    }

	if (isParallelFree(forEdge, dataProvider)) {

	    return config.getOuter() == 0;
	    }

	return config.getMiddle() == 0;
	}

    /**
     * Determines whether the end nodes of the edge, or of its
     * neighbour edge if there is one, have the same index.
     *
     * @param e the edge to check
     * @param dataProvider the provider for the associated extra data
     * @return whether the end nodes are in line and none of them is a dummy node
     */
    private static boolean isParallelFree(Edge e,
		ElementResolver dataProvider) {
	Edge neighbour = dataProvider.getEdgeContext(e).getOriginalEdge();

	NodeCursor sourceData = dataProvider.getInfo(e.getSource());
	NodeCursor targetData = dataProvider.getInfo(e.getTarget());

	// Without a neighbour edge, only the edge's own ends are compared and dummy nodes are not
	// checked.
	if (neighbour == null) {
	    return sourceData.getLayer() == targetData.getLayer();
	    }

	NodeCursor source1Data = dataProvider.getInfo(neighbour.getSource());
	NodeCursor target1Data = dataProvider.getInfo(neighbour.getTarget());

	return ! (isDummyNode(sourceData) || isDummyNode(targetData) ||
	    isDummyNode(source1Data) || isDummyNode(target1Data)) &&
	    (source1Data.getLayer() == target1Data.getLayer());
	}

    /**
     * Determines whether the node cursor seems to be a temporary dummy node.
     */
    private static boolean isDummyNode(NodeCursor node) {
	// A null cursor counts as not dummy, so a missing neighbour edge does not block.
	if (node == null) {
	    return false;
	    }

	return node.getFlag() == 15;
	}

    /**
     * Determines whether one of the end nodes of the edge has the flag 8 or 9,
     * or one of the end nodes of the edge or its neighbour edge is a dummy node.
     *
     * @param e the edge to check
     * @param dataProvider the provider for the associated extra data
     */
    private static boolean hasBlockingNeighbour(Edge e,
		ElementResolver dataProvider) {

	NodeCursor sourceData = dataProvider.getInfo(e.getSource());
	NodeCursor targetData = dataProvider.getInfo(e.getTarget());

	Edge neighbour = dataProvider.getEdgeContext(e).getOriginalEdge();

	// These stay null when there is no neighbour; isDummyNode accepts null.
	NodeCursor source1Data = (neighbour == null) ? null : dataProvider.getInfo(neighbour.getSource());
	NodeCursor target1Data = (neighbour == null) ? null : dataProvider.getInfo(neighbour.getTarget());

	return (sourceData.getFlag() == 8) ||
	    (sourceData.getFlag() == 9) ||
	    (targetData.getFlag() == 8) ||
	    (targetData.getFlag() == 9) ||
	    isDummyNode(sourceData) || isDummyNode(targetData) ||
	    isDummyNode(source1Data) || isDummyNode(target1Data);
	}

    /**
     * Tells whether the edge is locked.
     *
     * @param dataProvider the provider for the associated extra data
     * @param edgeOnParent the edge to get the info from
     */
    public boolean isFlagged(ElementResolver dataProvider, Edge edgeOnParent) {
	return (dataProvider.getEdgeContext(edgeOnParent).isLocked());
	}

    /**
     * Get the list of stored edges between same layer nodes.
     *
     * @return the list of edges
     */
    public EdgeList getEdges() {
	return edges;
	}

    /**
     * Return the default gap of an edge to its layer.
     *
     * @return the default value
     */
    public double getDefaultGap() {
	return defaultGap;
	}

    /**
     * Set the default gap of an edge to its layer.
     *
     * @param newDefaultGap the new value
     */
    public void setDefaultGap(double newDefaultGap) {
	defaultGap = newDefaultGap;
	}
    }
