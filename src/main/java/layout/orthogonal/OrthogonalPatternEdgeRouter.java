/*
 * Routes the selected edges of a layout graph as orthogonal polylines. For each edge it tries
 * every pair of source and target port candidates, builds a fixed pattern route for each pair in
 * both directions, and keeps the cheapest by a weighted cost. doLayout first checks node sizes,
 * then fills two sweep event lists from node bounds and from the segments of edges that keep their
 * paths: one list ordered by x, the other holding the same geometry with x and y swapped.
 * computeCost charges node crossings, edge crossings and collinear overlaps by walking these
 * sorted lists backward from each segment's position. Every accepted route is inserted into both
 * lists, so edges routed later pay for crossing it; ordinary edges go in a first pass and self
 * loops in a second. Routes are built in a rotated frame where the source port faces north, with
 * optional grid snapping, and are rotated back at the end.
 */
package layout.orthogonal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import graph.algorithms.Deadline;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import app.geometry.Point2;
import app.geometry.PointPath;
import app.geometry.SegmentIterator;
import app.layout.AbstractLayoutStage;
import app.layout.ArrowEnd;
import app.layout.BoundsBox;
import app.layout.LayoutDataProvider;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.MutableBounds;
import app.layout.PortCandidateSet;
import app.layout.PortConstraint2;
import app.layout.PortConstraintKeys;
import layout.grouping.GroupingKeys;
import app.cursor.ArraySorter2;
import y.util.DataProviders;

/**
 * Instances keep per-run state in horizontalEvents, verticalEvents, sweepStamp, gridOffset and
 * affectedEdges, so one instance cannot route two graphs at the same time; settings changed
 * between runs take effect at the next doLayout.
 */
public class OrthogonalPatternEdgeRouter extends AbstractLayoutStage
{
	/**
	 * Marker data map key: doLayout registers a constant TRUE map under it while routing and
	 * removes it afterwards only if it added it itself, and canLayout skips the node size check
	 * whenever the map is present.
	 */
	private static final String NODE_SIZE_CHECKED_KEY =
			"y.layout.router.ORTHOGONAL_PATTERN_EDGE_ROUTER_NODE_SIZE_CHECKED_DPKEY";
	/**
	 * Key to associate a {@link Boolean} with an edge. If the associated
	 * value evaluates to <code>true</code> this router
	 * reroutes this edge, otherwise the edge is skipped.
	 */
	public static final Object AFFECTED_EDGES_KEY =
			"y.layout.router.OrthogonalPatternEdgeRouter.AFFECTED_EDGES";

	/**
	 * Values for setOrthogonalPattern. PATTERN_BOTH combines the horizontal and vertical tests in
	 * computeCost, while getPortCandidates derives pattern-specific sides only for the two single
	 * patterns.
	 */
	public static final byte PATTERN_NONE = 0;
	public static final byte PATTERN_HORIZONTAL = 1;
	public static final byte PATTERN_VERTICAL = 2;
	public static final byte PATTERN_BOTH = 3;

	/**
	 * Added once to a non-self-loop route that fails the configured pattern test, so a compliant
	 * candidate beats a violating one unless their other cost terms differ by more than 100000.
	 */
	private static final int PATTERN_VIOLATION_COST = 100000;

	/**
	 * Clearance between route segments and node borders: createRoute steps this far beyond node
	 * edges, hasRoomBetween requires it on both sides of a channel, and self-loop port candidates
	 * are inset this far from corners.
	 */
	private double nodeSpacing;

	private static final byte PORT_CODE_0 = 0;
	private static final byte PORT_CODE_1 = 1;
	private static final byte PORT_CODE_2 = 2;
	private static final byte PORT_CODE_3 = 3;
	private static final byte PORT_CODE_4 = 4;
	private static final byte PORT_CODE_5 = 5;
	private static final byte PORT_CODE_6 = 6;
	private static final byte PORT_CODE_7 = 7;
	private static final byte PORT_CODE_8 = 8;
	private static final byte PATH_TYPE_0 = PORT_CODE_0;
	private static final byte PATH_TYPE_1 = PORT_CODE_1;
	private static final byte PATH_TYPE_2 = PORT_CODE_2;

	/**
	 * Cost factor per interior route point in getBendPenalty; it is also part of the penalty
	 * getReuseCost gives a self loop that leaves and enters on the same side.
	 */
	private double bendCost;
	/**
	 * Charged by ChildObject.getCost when a route segment crosses a stored segment;
	 * nodeCrossingCost is charged by NodeObject.getCost when a segment passes through a node other
	 * than the edge's own ends.
	 */
	private double edgeCrossingCost;
	private double nodeCrossingCost;
	/**
	 * Epsilon tolerance for comparison of coordinates.
	 */
	private static final double EPSILON = 0.001;
	/**
	 * Whether to route using a grid.
	 */
	private boolean gridRouting;
	/**
	 * Origin position of the grid.
	 */
	private Point2 gridOrigin;
	/**
	 * Grid width of the grid.
	 */
	private double gridWidth;
	/**
	 * Grid origin in the normalized coordinates of the route being created.
	 */
	private Point2 gridOffset;
	/**
	 * Sweep events ordered by x coordinate.
	 */
	private List horizontalEvents;
	/**
	 * Sweep events ordered by y coordinate.
	 */
	private List verticalEvents;
	/**
	 * A time stamp used to mark already visited graphical objects.
	 */
	private int sweepStamp;
	private static final boolean DEBUG_FLAG = false;
	/**
	 * Sweep load above which long-lived objects are closed and reopened.
	 */
	private int openEventLimit = 50;
	/**
	 * Minimum distance in the event list for an active object to be closed and reopened.
	 */
	private int eventDistanceLimit = 20;
	/**
	 * The default port candidates, one for each side.
	 */
	private final ArrayList defaultPorts;
	/**
	 * Key of the data map that marks the edges to be rerouted.
	 */
	private Object affectedEdgesKey;
	/**
	 * DataMap holding data to associate a {@link Boolean} instance to mark edges to be rerouted.
	 */
	private DataMap affectedEdges;

	/**
	 * Charged by ChildObject.getCost when a route segment runs along a stored segment on the same
	 * line with meeting extents. It defaults to 0, and getCrossingCost skips the sweep completely
	 * when this and both crossing costs are 0.
	 */
	private double overlapCost;

	/**
	 * PATTERN_NONE leaves port choice and cost untouched; any other value makes computeCost
	 * classify each ordinary route with getConnectionType.
	 */
	private byte orthogonalPattern = PATTERN_NONE;

	private static final int ROUTE_MODE_0 = 0;
	private static final int ROUTE_MODE_1 = 1;
	private static final int ROUTE_MODE_2 = 2;
	private static final int ROUTE_MODE_3 = 3;

	/**
	 * Defaults: bend cost 1, edge crossing 5, node crossing 50, overlap 0, grid width 10 at origin
	 * (0,0), grid routing off, node spacing 10, no pattern.
	 */
	public OrthogonalPatternEdgeRouter()
	{
		bendCost = 1;
		edgeCrossingCost = 5;
		nodeCrossingCost = 50;
		gridOrigin = new Point2(0, 0);
		gridWidth = 10;
		affectedEdgesKey = AFFECTED_EDGES_KEY;
		nodeSpacing = 10;
		// side masks: 1 = north, 4 = east, 2 = south, 8 = west
		defaultPorts = new ArrayList();
		// defaultPorts holds one free candidate per side in the order north, east, south, west;
		// filterPortCandidates returns this same list object when nothing else is left, so it is
		// shared by every edge and must not be modified.
		defaultPorts.add(PortConstraint2.of(1));
		defaultPorts.add(PortConstraint2.of(4));
		defaultPorts.add(PortConstraint2.of(2));
		defaultPorts.add(PortConstraint2.of(8));
		horizontalEvents = new ArrayList();
		verticalEvents = new ArrayList();
	}

	public byte getOrthogonalPattern()
	{
		return orthogonalPattern;
	}

	/**
	 * No range check: a value outside 0 to 3 makes hasHorizontalPattern and hasVerticalPattern
	 * both false, so such a value adds no pattern cost even though computeCost still classifies
	 * each route.
	 */
	public void setOrthogonalPattern(byte orthogonalPattern)
	{
		this.orthogonalPattern = orthogonalPattern;
	}

	/**
	 * True for PATTERN_HORIZONTAL and PATTERN_BOTH; computeCost then requires connection type 1 or
	 * 3.
	 */
	private boolean hasHorizontalPattern()
	{
		return orthogonalPattern == PATTERN_HORIZONTAL || orthogonalPattern == PATTERN_BOTH;
	}

	private boolean hasVerticalPattern()
	{
		// True for PATTERN_VERTICAL and PATTERN_BOTH; computeCost then requires connection type 2
		// or 3, so PATTERN_BOTH accepts only type 3.
		return orthogonalPattern == PATTERN_VERTICAL || orthogonalPattern == PATTERN_BOTH;
	}

	/**
	 * Determine whether this stage can layout the given graph.
	 */
	public boolean canLayout(LayoutGraph graph)
	{
		final DataMap dataMap =
				graph.getDataMap(NODE_SIZE_CHECKED_KEY);
		// A present marker means the sizes were already validated during the running doLayout, so
		// the check is not repeated.
		if (dataMap == null)
		{
			try
			{
				// A node or group node with zero width or height makes the graph unroutable; the
				// exception becomes a false result instead of propagating. Unlike doLayout, no
				// marker is stored here, so every call checks again.
				ensureNodeSizesChecked(graph);
			}
			catch (IllegalArgumentException e)
			{
				return false;
			}
		}

		// With a core layouter set, its canLayout decides; otherwise any graph passing the size
		// check is accepted.
		final LayouterKeys keys = getChild();

		if (keys != null)
		{
			return keys.canLayout(graph);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Routes the edges of the given graph.
	 * @param graph the graph that contains the edges to be routed
	 * @see layout.orthogonal.OrthogonalPatternEdgeRouter#canLayout(app.layout.LayoutGraph)
	 */
	public void doLayout(final LayoutGraph graph)
	{
		// The flag is read once, so a change during routing is seen only at the next doLayout;
		// when it is set the method removes the marker and returns before routing any edge.
		final boolean abort = OrthogonalEdgeRouter.abortFlag;

		boolean flag = false;
		// Sizes are checked once per run; an invalid node throws IllegalArgumentException here,
		// before any edge path is changed. flag records that this call owns the marker and must
		// remove it at the end.
		if (graph.getDataMap(NODE_SIZE_CHECKED_KEY) == null)
		{
			ensureNodeSizesChecked(graph);
			graph.setDataMap(NODE_SIZE_CHECKED_KEY, DataProviders.constant(Boolean.TRUE));
			flag = true;
		}
		// Clears the sweep lists and stamp left over from a previous run on this instance.
		initializeRouting(graph);

		// An empty graph has no edges to route, so everything except the marker cleanup is
		// skipped.
		if (graph.getNodeCount() > 0)
		{
			new EdgeBendClamper().clampBendsToNodes(graph);
			// Read on every run with the current key. Without such a map every edge is rerouted
			// and collectEvents adds no existing edge segments to the sweep lists.
			affectedEdges = graph.getDataMap(affectedEdgesKey);

			boolean swapped = false;
			double bestCost;
			boolean isNewBest;
			int edgeTypeFilter;
			Edge edge;
			Node sourceNode, targetNode;
			Collection sourcePorts, targetPorts;
			Config newPath;
			double newCost;

			//create events for node boundaries and report them to the event sorter
			collectEvents(graph);

			final Deadline deadline = Deadline.getOrDefault(graph);
			Config bestPath = new Config();

			// the first pass routes ordinary edges, the second pass special edges
			for (edgeTypeFilter = 0; edgeTypeFilter < 2; ++edgeTypeFilter)
			{
				if (abort)
				{
					graph.removeDataMap(NODE_SIZE_CHECKED_KEY);
					return;
				}
				// Every edge is visited in both passes; the condition below lets pass 0 take only
				// non-loops and pass 1 only self loops, so loops are routed after all ordinary
				// routes and are charged for crossing them.
				for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next())
				{
					deadline.isExpired();
					// bestCost starts at Double.MAX_VALUE, so the first candidate with a finite
					// cost always becomes the best and also sets swapped for this edge.
					bestCost = Double.MAX_VALUE;
					bestPath.clear();
					edge = ec.edge();
					if (((edgeTypeFilter != 0) || !edge.isSelfLoop())
							&& ((edgeTypeFilter != 1) || edge.isSelfLoop()))
					{
						// An edge is rerouted when no affected-edges map exists or its entry is
						// true; otherwise its current path stays and its segments were already
						// entered into the sweep lists by collectEvents.
						if ((affectedEdges == null) || affectedEdges.getBool(edge))
						{
							//determine what objects the edge is connected to.
							sourceNode = edge.source();
							targetNode = edge.target();

							//query PortConstraintKeys and PortCandidateSet
							sourcePorts = getPortCandidates(graph, edge, true);
							targetPorts = getPortCandidates(graph, edge, false);

							// All pairs are tried: with the four default sides at each end that is
							// 16 pairs, each routed in both directions, so 32 routes are built and
							// scored for one edge; a self loop with defaults has up to 12
							// candidates per end.
							for (Iterator sps = sourcePorts.iterator(); sps.hasNext();)
							{
								PortConstraint2 sourceCon = (PortConstraint2) sps.next();
								for (Iterator tps = targetPorts.iterator(); tps.hasNext();)
								{
									PortConstraint2 targetCon = (PortConstraint2) tps.next();

									//find out which port candidate pair lets the router create the best route
									newPath = createRoute(graph, sourceNode, targetNode, sourceCon, targetCon);
									//determine cost of new route
									newCost = computeCost(edge, newPath, sourceCon, targetCon);

									isNewBest = newCost < bestCost;
									if (isNewBest)
									{
										swapped = false;
										bestCost = newCost;
										bestPath = newPath;
									}

									// also try the route from the target to the source
									newPath = createRoute(graph, targetNode, sourceNode, targetCon, sourceCon);
									newCost = computeCost(edge, newPath, sourceCon, targetCon);

									isNewBest = newCost < bestCost;
									if (isNewBest)
									{
										// The winner of the reversed build runs from the target
										// node to the source node; swapped makes doLayout reverse
										// it before storing so the path starts at the source.
										swapped = true;
										bestCost = newCost;
										bestPath = newPath;
									}
								}
							}

							// A route with fewer than two points is not stored, which leaves the
							// edge's existing path unchanged.
							if (bestPath.size() > 1)
							{
								if (swapped)
								{
									bestPath.reverse();
								}
								graph.setPath(edge, bestPath);
								// Enters every segment of the stored route into both sweep lists,
								// so edges routed later in this run are charged for crossing it.
								addPathEvents(bestPath);
							}
						}
					}
				}
			}
		}

		// The marker is removed only when this call created it, so an outer caller that registered
		// its own marker keeps it.
		if (flag)
		{
			graph.removeDataMap(NODE_SIZE_CHECKED_KEY);
		}
	}

	/**
	 * Resets the per-run sweep state before the edges of a new graph are routed.
	 */
	private void initializeRouting(LayoutGraph graph)
	{
		// The event lists are emptied here and again at the start of collectEvents; the stamp
		// restarts because crossing queries compare it with values kept on the graphical objects.
		sweepStamp = 0;
		horizontalEvents.clear();
		verticalEvents.clear();
	}

	/**
	 * Checks whether the bounds of entities in the given <code>graph</code>
	 * have non-zero size.
	 *
	 * @throws IllegalArgumentException if node sizes are not correct.
	 */
	private void ensureNodeSizesChecked(final LayoutGraph graph)
	{
		// The graph serves both as the node collection and as the provider of node bounds.
		checkNodeSizes(graph, graph);
	}

	private void checkNodeSizes(
			Graph graph,
			LayoutDataProvider provider)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		DataMap groupMap =
				graph.getDataMap(GroupingKeys.groupKey);
		// Without a grouping map every node is checked as an ordinary node.
		if (groupMap == null)
		{
			groupMap = DataProviders.constant(Boolean.FALSE);
		}

		for (Iterator it = graph.nodeObjects(); it.hasNext();)
		{
			Object obj = it.next();

			// Ordinary nodes go to checkNodeSize and group nodes to checkGroupNodeSize; both
			// reject zero width or height and differ only in the message. The first failing node
			// ends the loop with IllegalArgumentException.
			if (!groupMap.getBool(obj))
			{
				checkNodeSize(provider, obj);
				if (!abort)
				{
					continue;
				}
			}
			checkGroupNodeSize(provider, obj);

			if (abort)
			{
				break;
			}
		}
	}

	/**
	 * Checks whether the bounds of the specified <code>node</code>
	 * have non-zero size.
	 *
	 * @throws IllegalArgumentException if the node size is zero.
	 */
	protected void checkNodeSize(
			LayoutDataProvider graph,
			Object node)
			throws IllegalArgumentException
	{
		MutableBounds nl = graph.getNodeLayout(node);
		// Exact comparison with 0.0: a node 0.0001 wide passes, and negative sizes are not
		// rejected here.
		if (nl.getWidth() == 0.0 || nl.getHeight() == 0.0)
		{
			throw new IllegalArgumentException(
					"Graph contains nodes with zero width/height. Please enlarge those nodes" +
							" manually or by using LayoutStage y.layout.MinNodeSizeStage.");
		}
	}

	/**
	 * Checks whether the bounds of the specified <code>group node</code>
	 * have non-zero size.
	 *
	 * @throws IllegalArgumentException if the node size is zero.
	 */
	protected void checkGroupNodeSize(
			final LayoutDataProvider graph,
			final Object node)
			throws IllegalArgumentException
	{
		final MutableBounds nl = graph.getNodeLayout(node);
		if (nl.getWidth() == 0.0 || nl.getHeight() == 0.0)
		{
			throw new IllegalArgumentException(
					"Graph contains group nodes with zero width/height. Please enlarge those nodes" +
							" manually or by using LayoutStage y.layout.MinNodeSizeStage.");
		}
	}

	private Collection createNodePortCandidates(MutableBounds bounds)
	{
		// Eight fixed candidates relative to the node centre, two per side, inset nodeSpacing from
		// the corners, each weighing 0.1. A 60 by 40 node with spacing 10 gives north (-20,-20)
		// and (20,-20), east (30,-10) and (30,10), south (20,20) and (-20,20), west (-30,10) and
		// (-30,-10).
		Collection pcc = new HashSet();
		pcc.add(PortConstraint2.of(-bounds.getWidth() * 0.5 + nodeSpacing, -bounds.getHeight() * 0.5, 1, 0.1));
		pcc.add(PortConstraint2.of(+bounds.getWidth() * 0.5 - nodeSpacing, -bounds.getHeight() * 0.5, 1, 0.1));
		pcc.add(PortConstraint2.of(+bounds.getWidth() * 0.5, +nodeSpacing - bounds.getHeight() * 0.5, 4, 0.1));
		pcc.add(PortConstraint2.of(+bounds.getWidth() * 0.5, +bounds.getHeight() * 0.5 - nodeSpacing, 4, 0.1));
		pcc.add(PortConstraint2.of(+bounds.getWidth() * 0.5 - nodeSpacing, +bounds.getHeight() * 0.5, 2, 0.1));
		pcc.add(PortConstraint2.of(-bounds.getWidth() * 0.5 + nodeSpacing, +bounds.getHeight() * 0.5, 2, 0.1));
		pcc.add(PortConstraint2.of(-bounds.getWidth() * 0.5, +bounds.getHeight() * 0.5 - nodeSpacing, 8, 0.1));
		pcc.add(PortConstraint2.of(-bounds.getWidth() * 0.5, -bounds.getHeight() * 0.5 + nodeSpacing, 8, 0.1));
		return pcc;
	}

	private boolean isNearlyOrthogonal(PointPath path)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		double epsilon = 0.1;
		double dx, dy;
		Point2 start, target;
		int comparison;
		// Rejects the path as soon as one segment moves more than 0.1 along both axes; a segment
		// with dx 0.05 and dy 30 still counts as vertical, and a path without segments is
		// accepted.
		SegmentIterator sitr = path.segments();
		while (sitr.hasNext())
		{
			start = sitr.current().getStart();
			target = sitr.current().getEnd();
			dx = start.getX() - target.getX();
			dy = start.getY() - target.getY();
			double absDx = Math.abs(dx);
			double absEpsilon = Math.abs(epsilon);
			comparison = absDx > absEpsilon ? 1 : absDx == absEpsilon ? 0 : -1;
			if (abort)
			{
				return (comparison & 1) != 0;
			}
			// a segment that is neither horizontal nor vertical
			if (comparison > 0 && Math.abs(dy) > Math.abs(epsilon))
			{
				return false;
			}
			sitr.next();
			if (abort)
			{
				break;
			}
		}
		comparison = 1;
		return (comparison & 1) != 0;
	}

	//--- START Sweepline Algorithm stuff --------------------------------------
	private void collectEvents(LayoutGraph graph)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		// Both sweep lists are rebuilt from scratch for the current graph and the current
		// affectedEdges map.
		verticalEvents.clear();
		horizontalEvents.clear();

		for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next())
		{
			Node node = nc.node();
			//add boundaries of the node to the list of events
			MutableBounds bounds = ((LayoutGraph) node.getGraph()).getLayout(node);
			// In the x-ordered list a node is an interval from its left to its right edge carrying
			// its y range; its open event sits at the left edge and its close event at the right
			// edge.
			NodeObject nev = new NodeObject(node, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
			Event2 startEvent = new Event2(true, bounds.getX(), bounds.getY(), bounds.getY() + bounds.getHeight(), nev);
			Event2 endEvent = new Event2(false, bounds.getX() + bounds.getWidth(), bounds.getY(), bounds.getY() + bounds.getHeight(), nev);
			horizontalEvents.add(startEvent);
			horizontalEvents.add(endEvent);

			// The y-ordered list stores the same node with x and y exchanged, so the same sweep
			// code handles horizontal query segments by treating y as the sweep axis.
			nev = new NodeObject(node, bounds.getY(), bounds.getX(), bounds.getHeight(), bounds.getWidth());
			startEvent = new Event2(true, bounds.getY(), bounds.getX(), bounds.getX() + bounds.getWidth(), nev);
			endEvent = new Event2(false, bounds.getY() + bounds.getHeight(), bounds.getX(), bounds.getX() + bounds.getWidth(), nev);
			verticalEvents.add(startEvent);
			verticalEvents.add(endEvent);

			if (abort)
			{
				return;
			}

			//add the segments of the edges that are not rerouted
			for (EdgeCursor ec = node.edges(); ec.valid(); ec.next())
			{
				Edge edge = ec.edge();
				// Only edges that keep their path are added, and only when visited from their
				// source node, so each such edge enters once even though node.edges() yields it at
				// both ends.
				if ((affectedEdges != null) && !affectedEdges.getBool(edge) && edge.source() == node)
				{
					Point2 oldPoint = null, point;
					for (Iterator pitr = graph.getPath(edge).iterator(); pitr.hasNext();)
					{
						point = (Point2) pitr.next();
						if (oldPoint != null)
						{
							Point2 start, target;
							// Endpoints are ordered by x for the x-ordered list and separately by
							// y for the swapped entry, so each open event carries the smaller
							// sweep coordinate.
							if (point.getX() <= oldPoint.getX())
							{
								start = point;
								target = oldPoint;
								if (abort)
								{
									start = oldPoint;
									target = point;
								}
							}
							else
							{
								start = oldPoint;
								target = point;
							}

							Point2 startY, targetY;

							if (point.getY() <= oldPoint.getY())
							{
								startY = point;
								targetY = oldPoint;
								if (abort)
								{
									startY = oldPoint;
									targetY = point;
								}
							}
							else
							{
								startY = oldPoint;
								targetY = point;
							}

							addSegmentEvents(horizontalEvents, start.getX(), start.getY(), target.getX(), target.getY());
							// The y-ordered list receives the segment with coordinates swapped,
							// starting at the endpoint with the smaller original y.
							addSegmentEvents(verticalEvents, startY.getY(), startY.getX(), targetY.getY(), targetY.getX());
						}
						oldPoint = point;
					}
				}
			}
		}

		//process the events so that one can search them quickly (compatible with binary search)
		processSweepEvents(horizontalEvents);
		processSweepEvents(verticalEvents);
	}

	/**
	 * Checks whether the x ranges of the source and target node of the edge overlap.
	 */
	private static boolean overlapsInX(LayoutGraph graph, Edge e)
	{
		// Intervals are closed: a source spanning x 0 to 100 and a target starting at x 100 count
		// as overlapping, while a target starting at 100.5 does not.
		return !(graph.getX(e.source()) + graph.getWidth(e.source()) < graph.getX(e.target())) && !(graph.getX(e.target()) + graph.getWidth(e.target()) < graph.getX(e.source()));
	}

	/**
	 * Checks whether the y ranges of the source and target node of the edge overlap.
	 */
	private static boolean overlapsInY(LayoutGraph graph, Edge e)
	{
		// Same closed-interval test as overlapsInX, applied to the y ranges.
		return !(graph.getY(e.source()) + graph.getHeight(e.source()) < graph.getY(e.target())) && !(graph.getY(e.target()) + graph.getHeight(e.target()) < graph.getY(e.source()));
	}

	/**
	 * Returns a Collection of <code>PortConstraint2</code>s with possible
	 * candidates for the given <code>edge</code>.
	 *
	 * @param graph         the given graph
	 * @param edge          the given edge
	 * @param checkSource   whether the candidates of the source end are queried
	 * @return the candidates retrieved
	 */
	private Collection getPortCandidates(final LayoutGraph graph,
	                                     final Edge edge,
	                                     final boolean checkSource)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		DataMap dataMap;
		Collection ports = null;
		// Precedence: an edge-level candidate collection, else the edge's port constraint, else
		// the end node's PortCandidateSet, else sides derived from a single orthogonal pattern,
		// else the defaults; the first source that yields a collection wins.
		if (checkSource)
		{
			dataMap = graph.getDataMap(PortConstraint2.SOURCE_PORT_CANDIDATES_KEY);
			if (abort)
			{
				dataMap = graph.getDataMap(PortConstraint2.TARGET_PORT_CANDIDATES_KEY);
			}
		}
		else
		{
			dataMap = graph.getDataMap(PortConstraint2.TARGET_PORT_CANDIDATES_KEY);
		}

		// Once the candidate map is registered, port constraints are not consulted even if this
		// edge has no entry; a null entry falls through to the node's PortCandidateSet.
		if (dataMap != null)
		{
			ports = (Collection) dataMap.get(edge);
		}
		else
		{
			if (checkSource)
			{
				dataMap = graph.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
				if (abort)
				{
					dataMap = graph.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
				}
			}
			else
			{
				dataMap = graph.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
			}
			if (dataMap != null)
			{
				final ArrowEnd constraint = (ArrowEnd) dataMap.get(edge);
				if (constraint != null)
				{
					ports = new ArrayList();
					PortConstraint2 pc;
					// toPortMask turns side 0 into 15, so a constraint without a side becomes four
					// candidates after filtering.
					final int side = toPortMask(constraint.getSideMask());
					// A strong constraint turns the edge's current endpoint, as returned by the
					// graph, into a fixed candidate with the constraint's side mask; a weak one
					// keeps only the side.
					if (constraint.isStrong())
					{
						Point2 pp;
						if (checkSource)
						{
							pp = graph.getSourcePoint(edge);
							if (abort)
							{
								pp = graph.getTargetPoint(edge);
							}
						}
						else
						{
							pp = graph.getTargetPoint(edge);
						}
						pc = PortConstraint2.of(pp.getX(), pp.getY(), side);
						if (abort)
						{
							pc = PortConstraint2.of(side);
						}
					}
					else
					{
						pc = PortConstraint2.of(side);
					}
					ports.add(pc);
				}
			}
		}
		block1:
		{
			if (ports == null)
			{
				dataMap = graph.getDataMap(PortCandidateSet.DP_KEY);
				if (dataMap != null)
				{
					// The set belongs to the end node, so every edge at that node receives the
					// same candidates.
					final PortCandidateSet portCandidates = (PortCandidateSet) dataMap.get(checkSource ? edge.source() : edge.target());
					if (portCandidates != null)
					{
						ports = new ArrayList();
						for (Iterator ci = portCandidates.iterator(); ci.hasNext();)
						{
							final PortCandidateSet.Candidate c = (PortCandidateSet.Candidate) ci.next();
							ports.add(c.getCandidate());
							if (abort)
							{
								break block1;
							}
						}
					}
				}
			}

			if (ports == null)
			{
				// Pattern-derived sides are used only for the single patterns; PATTERN_BOTH falls
				// through to the defaults and is enforced by the pattern cost alone. The list is
				// created before the position tests, so if a test fails it stays empty and
				// filterPortCandidates replaces it with defaultPorts.
				if (orthogonalPattern == PATTERN_VERTICAL || orthogonalPattern == PATTERN_HORIZONTAL)
				{
					ports = new ArrayList();
					Point2 sCenter = graph.getCenter(edge.source());
					Point2 tCenter = graph.getCenter(edge.target());
					boolean isNorth;

					// Example: source centre (0,0) and target centre (200,-150) with separated x
					// ranges; the target is higher, so the source gets north and the target south,
					// giving vertical first and last segments.
					if (orthogonalPattern == PATTERN_HORIZONTAL && !overlapsInX(graph, edge))
					{
						isNorth = tCenter.getY() < sCenter.getY();
						if ((checkSource && isNorth) || (!checkSource && !isNorth))
						{
							ports.add(PortConstraint2.of(1));
							if (!abort)
							{
								break block1;
							}
						}

						ports.add(PortConstraint2.of(2));
						if (!abort)
						{
							break block1;
						}
					}

					// With separated y ranges, a source centre right of the target centre makes
					// the source leave west and the target enter east; otherwise the source leaves
					// east and the target enters west.
					if (orthogonalPattern == PATTERN_VERTICAL && !overlapsInY(graph, edge))
					{
						boolean isWest = sCenter.getX() > tCenter.getX();

						if ((checkSource && isWest) || (!checkSource && !isWest))
						{
							ports.add(PortConstraint2.of(8));
							if (abort)
							{
								ports.add(PortConstraint2.of(4));
							}
						}
						else
						{
							ports.add(PortConstraint2.of(4));
						}
					}
				}
			}
		}
		if (ports == null)
		{
			// A copy of the defaults is made because self-loop candidates may be appended to it.
			ports = new ArrayList(defaultPorts);

			if (edge.isSelfLoop())
			{
				// Self loops additionally get the eight corner-inset candidates of their node, so
				// a loop can start and end on one side at two different points.
				ports.addAll(createNodePortCandidates(graph.getNodeLayout(checkSource ? edge.source() : edge.target())));
			}

		}

		// Every path, defaults included, is normalised to one side per candidate.
		ports = filterPortCandidates(ports);

		return ports;
	}

	/**
	 * Converts the side of a port constraint into a side mask; no side means all sides.
	 */
	private int toPortMask(byte side)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		int mask;
		// Any value other than 1, 2, 4 or 8, including combined masks such as 5, yields 15, so
		// only single sides are passed through unchanged.
		switch (side)
		{
			case 0:
				mask = 15;
				break;
			case 1:
				mask = 1;
				break;
			case 2:
				mask = 2;
				break;
			case 4:
				mask = 4;
				break;
			case 8:
				mask = 8;
				break;
			default:
				return 15;
		}
		if (abort)
		{
			mask = 15;
		}
		return mask;
	}

	/**
	 * Returns a new <code>Collection</code> of <code>PortConstraint2</code>s
	 * that contains a filtered list of candidates. The given Collection of
	 * <code>PortConstraint2</code>s may be <code>null</code>, in which case a
	 * set of default sides will be returned.
	 */
	private Collection filterPortCandidates(final Collection candidates)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		// The result holds one candidate per side bit: a free candidate with mask 5 becomes a free
		// north and a free east candidate with the same weight, and a fixed one keeps its offset
		// for each side.
		Collection ports = new ArrayList();

		boolean flag;

		block1:
		{
			block2:
			{
				// A null input yields defaultPorts itself.
				if (candidates == null)
				{
					ports = defaultPorts;
					if (!abort)
					{
						break block2;
					}
				}

				for (Iterator ci = candidates.iterator(); ci.hasNext();)
				{
					final PortConstraint2 c = (PortConstraint2) ci.next();

					//store one candidate for each side of the constraint
					if ((c.getSides() & 1) == 1)
					{
						if (c.isFixed())
						{
							ports.add(PortConstraint2.of(c.getX(), c.getY(), 1, c.getWeight()));
							if (abort)
							{
								ports.add(PortConstraint2.of(1, c.getWeight()));
							}
						}
						else
						{
							ports.add(PortConstraint2.of(1, c.getWeight()));
						}
					}

					if ((c.getSides() & 4) == 4)
					{
						if (c.isFixed())
						{
							ports.add(PortConstraint2.of(c.getX(), c.getY(), 4, c.getWeight()));
							if (abort)
							{
								ports.add(PortConstraint2.of(4, c.getWeight()));
							}
						}
						else
						{
							ports.add(PortConstraint2.of(4, c.getWeight()));
						}
					}

					if ((c.getSides() & 2) == 2)
					{
						if (c.isFixed())
						{
							ports.add(PortConstraint2.of(c.getX(), c.getY(), 2, c.getWeight()));
							if (abort)
							{
								ports.add(PortConstraint2.of(2, c.getWeight()));
							}
						}
						else
						{
							ports.add(PortConstraint2.of(2, c.getWeight()));
						}
					}

					if ((c.getSides() & 8) == 8)
					{
						flag = c.isFixed();
						if (abort)
						{
							break block1;
						}
						if (flag)
						{
							ports.add(PortConstraint2.of(c.getX(), c.getY(), 8, c.getWeight()));
							if (!abort)
							{
								continue;
							}
						}
						ports.add(PortConstraint2.of(8, c.getWeight()));
						if (abort)
						{
							break;
						}
					}
				}
			}
			// An empty result, for example from an empty input or from masks without any of bits
			// 1, 2, 4 and 8, is replaced by the shared defaults.
			flag = ports.isEmpty();
		}

		if (flag)
		{
			ports = defaultPorts;
		}

		return ports;
	}

	/**
	 * Creates a route between the given nodes. The coordinates are transformed so that the
	 * source port lies on the north side, the route is built from one of the patterns for the
	 * relative position of the nodes and the target side, and the points are transformed back.
	 */
	private Config createRoute(
			LayoutGraph graph,
			Node source,
			Node target,
			PortConstraint2 constraintS,
			PortConstraint2 constraintT)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		// Two frames are involved: graph coordinates, and a normalised frame rotated so that the
		// source side is north. All pattern code works in the normalised frame, and the result is
		// rotated back at the end.
		PortConstraint2 stemp1 = constraintS, ttemp1 = constraintT;
		Config result = new Config();
		MutableBounds bs = graph.getNodeLayout(source);
		MutableBounds bt = graph.getNodeLayout(target);
		int sSide = stemp1.getSides();
		int tSide = ttemp1.getSides();

		// transformation matrix that turns the source side into the north side
		double[] tmatrix = {1.0, 0.0, 0.0, 1.0};

		// North, and any value not listed, keeps the identity transform and the plain grid origin.
		switch (sSide)
		{
			default:
				gridOffset = gridOrigin;
				if (!abort)
				{
					break;
				}
			// East: points map as (x,y) to (y,-x), which brings the east side to the top; both
			// boxes and the grid origin are mapped the same way, and the target side moves three
			// steps, so north becomes west.
			case 4:
				tmatrix[0] = 0.0;
				tmatrix[1] = -1.0;
				tmatrix[2] = 1.0;
				tmatrix[3] = 0.0;
				bs = new BoundsBox(bs.getY(), -(bs.getX() + bs.getWidth()), bs.getHeight(), bs.getWidth());
				bt = new BoundsBox(bt.getY(), -(bt.getX() + bt.getWidth()), bt.getHeight(), bt.getWidth());
				gridOffset = new Point2(gridOrigin.getY(), -gridOrigin.getX());
				tSide = rotatePortSides(tSide, (byte) 2);
				if (!abort)
				{
					break;
				}
			// South: a half turn, (x,y) to (-x,-y); the target side moves two steps, so east
			// becomes west.
			case 2:
				tmatrix[0] = -1.0;
				tmatrix[1] = 0.0;
				tmatrix[2] = 0.0;
				tmatrix[3] = -1.0;
				bs = new BoundsBox(-(bs.getX() + bs.getWidth()), -(bs.getY() + bs.getHeight()), bs.getWidth(), bs.getHeight());
				bt = new BoundsBox(-(bt.getX() + bt.getWidth()), -(bt.getY() + bt.getHeight()), bt.getWidth(), bt.getHeight());
				gridOffset = new Point2(-gridOrigin.getX(), -gridOrigin.getY());
				tSide = rotatePortSides(tSide, (byte) 1);
				if (!abort)
				{
					break;
				}
			// West: (x,y) to (-y,x); the target side moves one step, so north becomes east.
			case 8:
				tmatrix[0] = 0.0;
				tmatrix[1] = 1.0;
				tmatrix[2] = -1.0;
				tmatrix[3] = 0.0;
				bs = new BoundsBox(-(bs.getY() + bs.getHeight()), bs.getX(), bs.getHeight(), bs.getWidth());
				bt = new BoundsBox(-(bt.getY() + bt.getHeight()), bt.getX(), bt.getHeight(), bt.getWidth());
				gridOffset = new Point2(-gridOrigin.getY(), gridOrigin.getX());
				tSide = rotatePortSides(tSide, (byte) 0);
		}

		sourceOffset:
		{
			// A free source port is placed on the north side of the normalised source box, snapped
			// to the grid when enabled; a fixed one keeps its offset, rotated with the same
			// matrix.
			if (!constraintS.isFixed())
			{
				stemp1 = offsetPort(constraintS, bs, 1);
				if (!abort)
				{
					break sourceOffset;
				}
			}
			stemp1 = PortConstraint2.of(
					stemp1.getX() * tmatrix[0] + stemp1.getY() * tmatrix[2],
					stemp1.getX() * tmatrix[1] + stemp1.getY() * tmatrix[3],
					stemp1.getSides(),
					stemp1.getWeight());
		}

		targetOffset:
		{
			// A free target port uses the rotated tSide, so it lands on the normalised box side
			// that corresponds to its real side.
			if (!constraintT.isFixed())
			{
				ttemp1 = offsetPort(constraintT, bt, tSide);
				if (!abort)
				{
					break targetOffset;
				}
			}
			ttemp1 = PortConstraint2.of(
					ttemp1.getX() * tmatrix[0] + ttemp1.getY() * tmatrix[2],
					ttemp1.getX() * tmatrix[1] + ttemp1.getY() * tmatrix[3],
					ttemp1.getSides(),
					ttemp1.getWeight());
		}

		// relative position of the target to the source, 8 for self loops
		byte relPos;
		// Self loops get code 8 and use their own patterns; other codes come from
		// getRelativePosition on the normalised boxes.
		if (source == target)
		{
			relPos = 8;
			if (abort)
			{
				relPos = getRelativePosition(bs, bt);
			}
		}
		else
		{
			relPos = getRelativePosition(bs, bt);
		}

		// Ports are offsets from box centres, so start and end are centre plus offset; for a free
		// north port startY equals the top of the source box.
		double scx = bs.getX() + 0.5 * bs.getWidth();
		double scy = bs.getY() + 0.5 * bs.getHeight();
		double tcx = bt.getX() + 0.5 * bt.getWidth();
		double tcy = bt.getY() + 0.5 * bt.getHeight();
		double startX = scx + stemp1.getX();
		double startY = scy + stemp1.getY();
		double endX = tcx + ttemp1.getX();
		double endY = tcy + ttemp1.getY();
		result.add(new Point2(startX, startY));

		// Each case appends points whose neighbours differ in one coordinate, and the inner switch
		// on tSide picks the pattern for the target side. extendUp, extendLeft and extendRight
		// move by the given amount in their direction; extendVertically moves down by a signed
		// amount.
		routing:
		switch (relPos)
		{
			case 8:
			{
				// The loop first rises half the smaller box dimension above the box: for a 60 by
				// 40 node the top run lies 20 above the top edge.
				double halfSize = Math.min(bs.getHeight(), bs.getWidth()) / 2.0;
				extendUp(result, startY - bs.getY() + halfSize, true);
				switch (tSide)
				{
					case 1:
					{
						// Target also on north: the loop moves sideways to the target port's x and
						// back down; if both ports share their x, it moves to the x of the box's
						// left edge instead.
						double dx = startX - endX;
						if (dx != 0.0)
						{
							extendLeft(result, dx, false);
							if (abort)
							{
								extendLeft(result, startX - bs.getX(), false);
							}
						}
						else
						{
							extendLeft(result, startX - bs.getX(), false);
						}
						extendVertically(result, endY - getLastY(result), false);
						if (!abort)
						{
							break routing;
						}
					}
					case 4:
						// Target east: right past the box by halfSize, down to the port's y, then
						// left onto the port.
						extendRight(result, bs.getX() + bs.getWidth() - startX + halfSize, true);
						extendVertically(result, endY - getLastY(result), false);
						extendLeft(result, getLastX(result) - endX, false);
						if (!abort)
						{
							break routing;
						}
					case 2:
						// Target south: left past the box, down below it by halfSize, right to the
						// port's x and up into it.
						extendLeft(result, startX - bs.getX() + halfSize, true);
						extendVertically(result, bs.getY() + bs.getHeight() + halfSize - getLastY(result), true);
						extendRight(result, endX - getLastX(result), false);
						extendUp(result, getLastY(result) - endY, false);
						if (!abort)
						{
							break routing;
						}
					case 8:
						// Target west: left past the box by halfSize, down to the port's y, then
						// right onto the port.
						extendLeft(result, startX - bs.getX() + halfSize, true);
						extendVertically(result, endY - getLastY(result), false);
						extendRight(result, endX - getLastX(result), false);
						if (!abort)
						{
							break routing;
						}
					default:
						break;
				}
				if (!abort)
				{
					break routing;
				}
			}
			case 0:
			{
				// the x ranges overlap and the target lies below the source
				double sourceRightGap = bs.getX() + bs.getWidth() - startX;
				// Distances from the start to the right edges of the source and target boxes;
				// toEndX is the signed distance to the target port.
				double targetRightGap = bt.getX() + bt.getWidth() - startX;
				double toEndX = endX - startX;
				double sourceBottom = bs.getY() + bs.getHeight();
				double targetTop = bt.getY();
				double channel;
				// With grid routing the channel line below the source is rounded up to a grid
				// line, so it is never closer than nodeSpacing to the source bottom.
				if (gridRouting)
				{
					channel = snapToPointOnGridDirected(bs.getY() + bs.getHeight() + nodeSpacing, true, true);
					if (abort)
					{
						channel = bs.getY() + bs.getHeight() + nodeSpacing;
					}
				}
				else
				{
					channel = bs.getY() + bs.getHeight() + nodeSpacing;
				}
				switch (tSide)
				{
					case 1:
					{
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						// If the target port lies more than nodeSpacing beyond the source's right
						// edge, the route goes over the source, right and straight down; otherwise
						// it detours around the source's right side.
						if (toEndX > sourceRightGap + nodeSpacing)
						{
							extendRight(result, toEndX, false);
							extendVertically(result, endY - getLastY(result), false);
							if (!abort)
							{
								break routing;
							}
						}
						extendRight(result, sourceRightGap + nodeSpacing, true);
						double gap;
						// Example: source bottom 100, spacing 10, channel 110; a target top of 130
						// leaves room, so the crossing run lies at y 110; a target top of 115 does
						// not, so it lies in the middle of the gap at 107.5.
						if (hasRoomBetween(sourceBottom, targetTop, channel))
						{
							extendVertically(result, bs.getY() + bs.getHeight() + nodeSpacing - getLastY(result), true);
							if (abort)
							{
								gap = bt.getY() - (bs.getY() + bs.getHeight());
								extendVertically(result, bs.getY() + bs.getHeight() + 0.5 * gap - getLastY(result), false);
							}
						}
						else
						{
							gap = bt.getY() - (bs.getY() + bs.getHeight());
							extendVertically(result, bs.getY() + bs.getHeight() + 0.5 * gap - getLastY(result), false);
						}
						extendLeft(result, getLastX(result) - endX, false);
						extendVertically(result, endY - getLastY(result), false);
						if (!abort)
						{
							break routing;
						}
					}
					case 4:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						// Target east: the detour runs right of whichever box extends further
						// right, so it clears both.
						extendRight(result, Math.max(targetRightGap, sourceRightGap) + nodeSpacing, true);
						extendVertically(result, endY - getLastY(result), false);
						extendLeft(result, getLastX(result) - endX, false);
						if (!abort)
						{
							break routing;
						}
					case 2:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						// The detour again clears the box that reaches further right before
						// dropping below the target.
						if (targetRightGap > sourceRightGap)
						{
							extendRight(result, targetRightGap + nodeSpacing, true);
							if (abort)
							{
								extendRight(result, sourceRightGap + nodeSpacing, true);
							}
						}
						else
						{
							extendRight(result, sourceRightGap + nodeSpacing, true);
						}
						// It then drops below the target's bottom, comes back left to the port's x
						// and rises into the south port.
						extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
						extendLeft(result, getLastX(result) - endX, false);
						extendUp(result, getLastY(result) - endY, false);
						if (!abort)
						{
							break routing;
						}
					case 8:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						if (targetRightGap > sourceRightGap)
						{
							extendRight(result, targetRightGap + nodeSpacing, true);
							if (abort)
							{
								extendRight(result, sourceRightGap + nodeSpacing, true);
							}
						}
						else
						{
							extendRight(result, sourceRightGap + nodeSpacing, true);
						}
						extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
						// Target west: after passing below the target it goes left past the
						// target's left edge, up to the port's y and right into the port.
						extendLeft(result, getLastX(result) - bt.getX() + nodeSpacing, true);
						extendUp(result, getLastY(result) - endY, false);
						extendRight(result, endX - getLastX(result), false);
						if (!abort)
						{
							break routing;
						}
					default:
						break;
				}
				if (!abort)
				{
					break routing;
				}
			}
			case 1:
			{
				// the x ranges overlap and the target lies above the source
				boolean startLeftOfTarget = startX < bt.getX();
				boolean startRightOfTarget = startX > bt.getX() + bt.getWidth();
				switch (tSide)
				{
					case 1:
						pattern:
						{
							// Start left or right of the target: rise to nodeSpacing above the
							// target top, move to the port's x, then come down onto the north
							// port.
							if (startLeftOfTarget)
							{
								extendUp(result, startY - bt.getY() + nodeSpacing, true);
								extendRight(result, endX - startX, false);
								if (!abort)
								{
									break pattern;
								}
							}
							if (startRightOfTarget)
							{
								extendUp(result, startY - bt.getY() + nodeSpacing, true);
								extendLeft(result, startX - endX, false);
								if (!abort)
								{
									break pattern;
								}
							}
							// Start lies under the target: rise above the source, go right past
							// the target, rise above the target and come back left over the port.
							extendUp(result, startY - bs.getY() + nodeSpacing, true);
							extendRight(result, bt.getX() + bt.getWidth() - startX + nodeSpacing, true);
							extendUp(result, bs.getY() - bt.getY(), true);
							extendLeft(result, getLastX(result) - endX, false);
						}
						extendVertically(result, endY - getLastY(result), false);
						if (!abort)
						{
							break routing;
						}
					case 4:
						// With the start right of the target, one bend reaches the east port: up
						// to its y, then left.
						if (startRightOfTarget)
						{
							extendUp(result, startY - endY, false);
							extendLeft(result, startX - endX, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						extendRight(result, bt.getX() + bt.getWidth() - startX + nodeSpacing, true);
						extendUp(result, getLastY(result) - endY, false);
						extendLeft(result, getLastX(result) - endX, false);
						if (!abort)
						{
							break routing;
						}
					case 2:
					{
						// Shared x range of both boxes and its middle: source x 0 to 100 and
						// target x 60 to 160 overlap from 60 to 100, middle 80.
						double overlapBegin = bs.getX();
						if (bt.getX() > bs.getX())
						{
							overlapBegin = bt.getX();
						}
						double overlapEnd = bt.getX() + bt.getWidth();
						if (bs.getX() + bs.getWidth() < bt.getX() + bt.getWidth())
						{
							overlapEnd = bs.getX() + bs.getWidth();
						}
						double overlapMiddle = overlapBegin + 0.5 * (overlapEnd - overlapBegin);
						// Both ports fixed: straight up if their x coordinates agree within
						// EPSILON, otherwise over the source top, across to the target port's x
						// and up.
						if (constraintS.isFixed() && constraintT.isFixed())
						{
							if (Math.abs(startX - endX) < EPSILON)
							{
								extendUp(result, startY - endY, false);
								if (!abort)
								{
									break routing;
								}
							}
							extendUp(result, startY - bs.getY() + nodeSpacing, true);
							extendRight(result, endX - startX, false);
							extendUp(result, getLastY(result) - endY, false);
							if (!abort)
							{
								break routing;
							}
						}
						// Only the source fixed: straight up if its x lies in the shared range,
						// which ignores the target port's offset; otherwise jog to overlapMiddle
						// and rise to the target.
						if (constraintS.isFixed())
						{
							if (startX >= overlapBegin && startX <= overlapEnd)
							{
								extendUp(result, startY - endY, false);
								if (!abort)
								{
									break routing;
								}
							}
							extendUp(result, startY - bs.getY() + nodeSpacing, true);
							extendRight(result, overlapMiddle - startX, false);
							extendUp(result, bs.getY() - endY - nodeSpacing, false);
							if (!abort)
							{
								break routing;
							}
						}
						// Only the target fixed and inside the shared range: the route restarts at
						// the target port's x on the source top, giving one vertical segment.
						if (constraintT.isFixed())
						{
							if (endX >= overlapBegin && endX <= overlapEnd)
							{
								result.clear();
								result.add(new Point2(endX, bs.getY()));
								extendUp(result, startY - endY, false);
								if (!abort)
								{
									break routing;
								}
							}
							extendUp(result, startY - bs.getY() + nodeSpacing, true);
							extendRight(result, endX - startX, false);
							extendUp(result, bs.getY() - endY - nodeSpacing, false);
							if (!abort)
							{
								break routing;
							}
						}
						// Neither port fixed: one vertical segment at overlapMiddle from the
						// source top to the target bottom, which moves both ports to that x.
						result.clear();
						result.add(new Point2(overlapMiddle, bs.getY()));
						extendUp(result, bs.getY() - (bt.getY() + bt.getHeight()), false);
						if (!abort)
						{
							break routing;
						}
					}
					case 8:
						// With the start left of the target, one bend reaches the west port;
						// otherwise the route goes around the target's left side.
						if (startLeftOfTarget)
						{
							extendUp(result, startY - endY, false);
							extendRight(result, endX - startX, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						extendLeft(result, startX - bt.getX() + nodeSpacing, true);
						extendUp(result, getLastY(result) - endY, false);
						extendRight(result, endX - getLastX(result), false);
						if (!abort)
						{
							break routing;
						}
					default:
						break;
				}
				if (!abort)
				{
					break routing;
				}
			}
			case 4:
			{
				// the target lies to the right of and below the source
				double sourceRight = bs.getX() + bs.getWidth();
				double targetLeft = bt.getX();
				double channel;
				if (gridRouting)
				{
					channel = snapToPointOnGridDirected(bs.getX() + bs.getWidth() + nodeSpacing, true, true);
					if (abort)
					{
						channel = bs.getX() + bs.getWidth() + nodeSpacing;
					}
				}
				else
				{
					channel = bs.getX() + bs.getWidth() + nodeSpacing;
				}
				switch (tSide)
				{
					// Target north: rise above the source, go right to the port's x, then down.
					case 1:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						extendRight(result, endX - startX, false);
						extendVertically(result, endY - getLastY(result), false);
						if (!abort)
						{
							break routing;
						}
					case 4:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						extendRight(result, bt.getX() + bt.getWidth() - startX + nodeSpacing, true);
						extendVertically(result, endY - getLastY(result), false);
						extendLeft(result, getLastX(result) - endX, false);
						if (!abort)
						{
							break routing;
						}
					case 2:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						// Example: source right 100, target left 140, spacing 10, channel 110: 10
						// and 30 are both at least 10, so the descent runs at x 110 beside the
						// source.
						if (hasRoomBetween(sourceRight, targetLeft, channel))
						{
							extendRight(result, bs.getX() + bs.getWidth() + nodeSpacing - startX, true);
							extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
							extendRight(result, endX - getLastX(result), false);
							if (abort)
							{
								extendRight(result, bt.getX() + bt.getWidth() + nodeSpacing - startX, true);
								extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
								extendLeft(result, getLastX(result) - endX, false);
							}
						}
						else
						{
							extendRight(result, bt.getX() + bt.getWidth() + nodeSpacing - startX, true);
							extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
							extendLeft(result, getLastX(result) - endX, false);
						}
						extendUp(result, getLastY(result) - endY, false);
						if (!abort)
						{
							break routing;
						}
					case 8:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						// Target west: with room, the route turns right into the channel beside
						// the source; otherwise it goes around the source's left side, then down
						// to the port's y and right into it.
						if (hasRoomBetween(sourceRight, targetLeft, channel))
						{
							extendRight(result, bs.getX() + bs.getWidth() + nodeSpacing - startX, true);
							if (abort)
							{
								extendLeft(result, startX - bs.getX() + nodeSpacing, true);
							}
						}
						else
						{
							extendLeft(result, startX - bs.getX() + nodeSpacing, true);
						}
						extendVertically(result, endY - getLastY(result), false);
						extendRight(result, endX - getLastX(result), false);
						if (!abort)
						{
							break routing;
						}
					default:
						break;
				}
				if (!abort)
				{
					break routing;
				}
			}
			case 5:
			{
				// the target lies to the left of and below the source
				double targetRight = bt.getX() + bt.getWidth();
				double sourceLeft = bs.getX();
				double channel;
				if (gridRouting)
				{
					channel = snapToPointOnGridDirected(bs.getX() - nodeSpacing, false, true);
					if (abort)
					{
						channel = bs.getX() - nodeSpacing;
					}
				}
				else
				{
					channel = bs.getX() - nodeSpacing;
				}
				switch (tSide)
				{
					case 1:
						// Target north: rise above the source, go left to the port's x, then down.
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						extendLeft(result, startX - endX, false);
						extendVertically(result, endY - getLastY(result), false);
						if (!abort)
						{
							break routing;
						}
					case 4:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						// With room in the channel left of the source the route passes on that
						// side; otherwise it goes around the source's right side before dropping
						// to the port's y.
						if (hasRoomBetween(targetRight, sourceLeft, channel))
						{
							extendLeft(result, startX - bs.getX() + nodeSpacing, true);
							if (abort)
							{
								extendRight(result, bs.getX() + bs.getWidth() - startX + nodeSpacing, true);
							}
						}
						else
						{
							extendRight(result, bs.getX() + bs.getWidth() - startX + nodeSpacing, true);
						}
						extendVertically(result, endY - getLastY(result), false);
						extendLeft(result, getLastX(result) - endX, false);
						if (!abort)
						{
							break routing;
						}
					case 2:
						// Target south: around the source on the roomy side, below the target,
						// back to the port's x and up into it.
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						if (hasRoomBetween(targetRight, sourceLeft, channel))
						{
							extendLeft(result, startX - bs.getX() + nodeSpacing, true);
							extendVertically(result, nodeSpacing + bt.getY() + bt.getHeight() - getLastY(result), true);
							extendLeft(result, getLastX(result) - endX, false);
							extendUp(result, getLastY(result) - endY, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendRight(result, bs.getX() + bs.getWidth() - startX + nodeSpacing, true);
						extendVertically(result, nodeSpacing + bt.getY() + bt.getHeight() - getLastY(result), true);
						extendLeft(result, getLastX(result) - endX, false);
						extendUp(result, getLastY(result) - endY, false);
						if (!abort)
						{
							break routing;
						}
					case 8:
						// Target west: left past the target's left edge, down to the port's y,
						// then right into it.
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						extendLeft(result, startX - bt.getX() + nodeSpacing, true);
						extendVertically(result, endY - getLastY(result), false);
						extendRight(result, endX - getLastX(result), false);
						if (!abort)
						{
							break routing;
						}
					default:
						break;
				}
				if (!abort)
				{
					break routing;
				}
			}
			case 7:
			{
				// the target lies to the left of and above the source
				double targetBottom = bt.getY() + bt.getHeight();
				double sourceTop = bs.getY();
				double channel;
				if (gridRouting)
				{
					channel = snapToPointOnGridDirected(bs.getY() - nodeSpacing, false, false);
					if (abort)
					{
						channel = bs.getY() - nodeSpacing;
					}
				}
				else
				{
					channel = bs.getY() - nodeSpacing;
				}
				switch (tSide)
				{
					case 1:
						// Target north: rise to nodeSpacing above the target top, go left to the
						// port's x, then down.
						extendUp(result, startY - bt.getY() + nodeSpacing, true);
						extendLeft(result, startX - endX, false);
						extendVertically(result, endY - getLastY(result), false);
						if (!abort)
						{
							break routing;
						}
					case 4:
						// The target lies up and left, so an L reaches the east port: up to its y,
						// then left.
						extendUp(result, startY - endY, false);
						extendLeft(result, startX - endX, false);
						if (!abort)
						{
							break routing;
						}
					case 2:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						// With room above the source, go left to the port's x and up into the
						// south port; otherwise loop around the source's right and bottom first.
						if (hasRoomBetween(targetBottom, sourceTop, channel))
						{
							extendLeft(result, startX - endX, false);
							extendUp(result, getLastY(result) - endY, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendRight(result, bs.getX() + bs.getWidth() + nodeSpacing - getLastX(result), true);
						extendVertically(result, bs.getY() + bs.getHeight() + nodeSpacing - getLastY(result), true);
						extendLeft(result, getLastX(result) - endX, false);
						extendUp(result, getLastY(result) - endY, false);
						if (!abort)
						{
							break routing;
						}
					case 8:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						pattern:
						{
							// With room above the source, go left past the target and up to the
							// port's y; otherwise loop around the source's right and bottom and
							// then left past the target.
							if (hasRoomBetween(targetBottom, sourceTop, channel))
							{
								extendLeft(result, startX - bt.getX() + nodeSpacing, true);
								extendUp(result, getLastY(result) - endY, false);
								if (!abort)
								{
									break pattern;
								}
							}
							extendRight(result, bs.getX() + bs.getWidth() - startX + nodeSpacing, true);
							extendVertically(result, bs.getY() + bs.getHeight() + nodeSpacing - getLastY(result), true);
							extendLeft(result, getLastX(result) - bt.getX() + nodeSpacing, true);
							extendUp(result, getLastY(result) - endY, false);
						}
						extendRight(result, endX - getLastX(result), false);
						if (!abort)
						{
							break routing;
						}
					default:
						break;
				}
				if (!abort)
				{
					break routing;
				}
			}
			case 6:
			{
				// the target lies to the right of and above the source
				double targetBottom = bt.getY() + bt.getHeight();
				double sourceTop = bs.getY();
				double channel;
				if (gridRouting)
				{
					channel = snapToPointOnGridDirected(bs.getY() - nodeSpacing, false, false);
					if (abort)
					{
						channel = bs.getY() - nodeSpacing;
					}
				}
				else
				{
					channel = bs.getY() - nodeSpacing;
				}
				switch (tSide)
				{
					case 1:
						// Target north: rise to nodeSpacing above the target top, go right to the
						// port's x, then down.
						extendUp(result, startY - bt.getY() + nodeSpacing, true);
						extendRight(result, endX - startX, false);
						extendVertically(result, endY - getLastY(result), false);
						if (!abort)
						{
							break routing;
						}
					case 4:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						pattern:
						{
							// With room above the source, go right past the target and up to the
							// port's y; otherwise loop around the source's left and bottom and
							// then right past the target.
							if (hasRoomBetween(targetBottom, sourceTop, channel))
							{
								extendRight(result, bt.getX() + bt.getWidth() - startX + nodeSpacing, true);
								extendUp(result, getLastY(result) - endY, false);
								if (!abort)
								{
									break pattern;
								}
							}
							extendLeft(result, startX - bs.getX() + nodeSpacing, true);
							extendVertically(result, bs.getY() + bs.getHeight() + nodeSpacing - getLastY(result), true);
							extendRight(result, bt.getX() + bt.getWidth() + nodeSpacing - getLastX(result), true);
							extendUp(result, getLastY(result) - endY, false);
						}
						extendLeft(result, getLastX(result) - endX, false);
						if (!abort)
						{
							break routing;
						}
					case 2:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						// With room above the source, go right to the port's x and up into the
						// south port; otherwise loop around the source's left and bottom first.
						if (hasRoomBetween(targetBottom, sourceTop, channel))
						{
							extendRight(result, endX - startX, false);
							extendUp(result, getLastY(result) - endY, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendLeft(result, startX - bs.getX() + nodeSpacing, true);
						extendVertically(result, bs.getY() + bs.getHeight() + nodeSpacing - getLastY(result), true);
						extendRight(result, endX - getLastX(result), false);
						extendUp(result, getLastY(result) - endY, false);
						if (!abort)
						{
							break routing;
						}
					case 8:
						// The target lies up and right, so an L reaches the west port: up to its
						// y, then right.
						extendUp(result, startY - endY, false);
						extendRight(result, endX - startX, false);
						if (!abort)
						{
							break routing;
						}
					default:
						break;
				}
				if (!abort)
				{
					break routing;
				}
			}
			case 2:
			{
				// the y ranges overlap and the target lies to the right of the source
				double sourceAbove = startY - bs.getY();
				// Distances from the start up to each box top; the larger one belongs to the
				// higher top, which the first rise must clear.
				double targetAbove = startY - bt.getY();
				double toEndY = startY - endY;
				double sourceRight = bs.getX() + bs.getWidth();
				double targetLeft = bt.getX();
				double channel;
				if (gridRouting)
				{
					channel = snapToPointOnGridDirected(bs.getX() + bs.getWidth() + nodeSpacing, true, true);
					if (abort)
					{
						channel = bs.getX() + bs.getWidth() + nodeSpacing;
					}
				}
				else
				{
					channel = bs.getX() + bs.getWidth() + nodeSpacing;
				}
				switch (tSide)
				{
					case 1:
						if (sourceAbove > targetAbove)
						{
							extendUp(result, startY - bs.getY() + nodeSpacing, true);
							if (abort)
							{
								extendUp(result, startY - bt.getY() + nodeSpacing, true);
							}
						}
						else
						{
							extendUp(result, startY - bt.getY() + nodeSpacing, true);
						}
						extendRight(result, endX - startX, false);
						extendVertically(result, endY - getLastY(result), false);
						if (!abort)
						{
							break routing;
						}
					case 4:
						if (sourceAbove > targetAbove)
						{
							extendUp(result, startY - bs.getY() + nodeSpacing, true);
							if (abort)
							{
								extendUp(result, startY - bt.getY() + nodeSpacing, true);
							}
						}
						else
						{
							extendUp(result, startY - bt.getY() + nodeSpacing, true);
						}
						extendRight(result, bt.getX() + bt.getWidth() - startX + nodeSpacing, true);
						extendVertically(result, endY - getLastY(result), false);
						extendLeft(result, getLastX(result) - endX, false);
						if (!abort)
						{
							break routing;
						}
					case 2:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						// With room in the channel right of the source, the route descends there
						// below the target; otherwise it goes around the source's left side and
						// below the lower of the two bottoms.
						if (hasRoomBetween(sourceRight, targetLeft, channel))
						{
							extendRight(result, bs.getX() + bs.getWidth() - startX + nodeSpacing, true);
							extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
							extendRight(result, endX - getLastX(result), false);
							extendUp(result, getLastY(result) - endY, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendLeft(result, startX - bs.getX() + nodeSpacing, true);
						if (bs.getY() + bs.getHeight() + nodeSpacing > bt.getY() + bt.getHeight())
						{
							extendVertically(result, bs.getY() + bs.getHeight() + nodeSpacing - getLastY(result), true);
							if (abort)
							{
								extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
							}
						}
						else
						{
							extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
						}
						extendRight(result, endX - getLastX(result), false);
						extendUp(result, getLastY(result) - endY, false);
						if (!abort)
						{
							break routing;
						}
					case 8:
					{
						// A west port at least nodeSpacing above the source top is reached by a
						// direct L: up to its y, then right.
						if (toEndY >= sourceAbove + nodeSpacing)
						{
							extendUp(result, toEndY, false);
							extendRight(result, endX - startX, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendUp(result, sourceAbove + nodeSpacing, true);
						double gap;
						// Without room the vertical run is centred in the gap: source right 100
						// and target left 112 give x 106.
						if (hasRoomBetween(sourceRight, targetLeft, channel))
						{
							extendRight(result, bs.getX() + bs.getWidth() + nodeSpacing - getLastX(result), true);
							if (abort)
							{
								gap = bt.getX() - (bs.getX() + bs.getWidth());
								extendRight(result, bt.getX() - 0.5 * gap - getLastX(result), false);
							}
						}
						else
						{
							gap = bt.getX() - (bs.getX() + bs.getWidth());
							extendRight(result, bt.getX() - 0.5 * gap - getLastX(result), false);
						}
						extendVertically(result, endY - getLastY(result), false);
						extendRight(result, endX - getLastX(result), false);
						if (!abort)
						{
							break routing;
						}
					}
					default:
						break;
				}
				if (!abort)
				{
					break routing;
				}
			}
			case 3:
			{
				// the y ranges overlap and the target lies to the left of the source
				double sourceAbove = startY - bs.getY();
				double targetAbove = startY - bt.getY();
				double toEndY = startY - endY;
				double targetRight = bt.getX() + bt.getWidth();
				double sourceLeft = bs.getX();
				double channel;
				if (gridRouting)
				{
					channel = snapToPointOnGridDirected(bs.getX() - nodeSpacing, false, true);
					if (abort)
					{
						channel = bs.getX() - nodeSpacing;
					}
				}
				else
				{
					channel = bs.getX() - nodeSpacing;
				}
				switch (tSide)
				{
					case 1:
						if (sourceAbove > targetAbove)
						{
							extendUp(result, startY - bs.getY() + nodeSpacing, true);
							if (abort)
							{
								extendUp(result, startY - bt.getY() + nodeSpacing, true);
							}
						}
						else
						{
							extendUp(result, startY - bt.getY() + nodeSpacing, true);
						}
						extendLeft(result, startX - endX, false);
						extendVertically(result, endY - getLastY(result), false);
						if (!abort)
						{
							break routing;
						}
					case 4:
					{
						// An east port at least nodeSpacing above the source top is reached by a
						// direct L: up to its y, then left.
						if (toEndY >= sourceAbove + nodeSpacing)
						{
							extendUp(result, toEndY, false);
							extendLeft(result, startX - endX, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendUp(result, sourceAbove + nodeSpacing, true);
						double gap;
						if (hasRoomBetween(targetRight, sourceLeft, channel))
						{
							extendLeft(result, startX - bs.getX() + nodeSpacing, true);
							if (abort)
							{
								gap = bs.getX() - (bt.getX() + bt.getWidth());
								extendLeft(result, startX - (bt.getX() + bt.getWidth()) - 0.5 * gap, false);
							}
						}
						else
						{
							// Without room the vertical run is centred in the gap: source left 200
							// and target right 188 give x 194.
							gap = bs.getX() - (bt.getX() + bt.getWidth());
							extendLeft(result, startX - (bt.getX() + bt.getWidth()) - 0.5 * gap, false);
						}
						extendVertically(result, endY - getLastY(result), false);
						extendLeft(result, getLastX(result) - endX, false);
						if (!abort)
						{
							break routing;
						}
					}
					case 2:
						extendUp(result, startY - bs.getY() + nodeSpacing, true);
						if (hasRoomBetween(targetRight, sourceLeft, channel))
						{
							extendLeft(result, startX - bs.getX() + nodeSpacing, true);
							extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
							extendLeft(result, getLastX(result) - endX, false);
							extendUp(result, getLastY(result) - endY, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendRight(result, bs.getX() + bs.getWidth() - startX + nodeSpacing, true);
						// The run below the boxes uses the lower of the source bottom plus spacing
						// and the target bottom plus spacing, so it clears both.
						if (bs.getY() + bs.getHeight() + nodeSpacing > bt.getY() + bt.getHeight())
						{
							extendVertically(result, bs.getY() + bs.getHeight() + nodeSpacing - getLastY(result), true);
							extendLeft(result, getLastX(result) - endX, false);
							extendUp(result, getLastY(result) - endY, false);
							if (!abort)
							{
								break routing;
							}
						}
						extendVertically(result, bt.getY() + bt.getHeight() + nodeSpacing - getLastY(result), true);
						extendLeft(result, getLastX(result) - endX, false);
						extendUp(result, getLastY(result) - endY, false);
						if (!abort)
						{
							break routing;
						}
					case 8:
						if (sourceAbove > targetAbove)
						{
							extendUp(result, startY - bs.getY() + nodeSpacing, true);
							if (abort)
							{
								extendUp(result, startY - bt.getY() + nodeSpacing, true);
							}
						}
						else
						{
							extendUp(result, startY - bt.getY() + nodeSpacing, true);
						}
						// Target west: above both boxes, left past the target's left edge, down to
						// the port's y and right into it.
						extendLeft(result, startX - bt.getX() + nodeSpacing, true);
						extendVertically(result, endY - getLastY(result), false);
						extendRight(result, endX - getLastX(result), false);
					default:
						break;
				}
				break;
			}
			default:
				break;
		}

		// denormalize points (i.e. use the inverse of the transformation matrix)
		for (ListCell cell = result.firstCell(); cell != null; cell = cell.next())
		{
			// Applies the transpose of tmatrix, which for these quarter and half turns is the
			// inverse; for an east source a normalised point (u,v) returns to (-v,u).
			Point2 p = (Point2) cell.getInfo();
			cell.setInfo(new Point2(
					p.x * tmatrix[0] + p.y * tmatrix[1],
					p.x * tmatrix[2] + p.y * tmatrix[3]
			));
			if (abort)
			{
				break;
			}
		}
		return result;
	}

	/**
	 * Computes the cost of a possible edge <code>route</code> between the given
	 * port candidates for the given <code>edge</code>.
	 *
	 * @param edge the edge
	 * @param route the route
	 * @param sourceCon the source port candidate
	 * @param targetCon the target port candidate
	 * @return the cost of the given route
	 */
	protected double computeCost(
			Edge edge,
			Config route,
			PortConstraint2 sourceCon,
			PortConstraint2 targetCon)
	{
		// All five terms are computed even for self loops, which ignore distance and pattern cost
		// but add the reuse cost; ordinary routes never receive the reuse cost.
		final double distanceCost = getDistanceCost(edge, route, sourceCon, targetCon);
		final double bendPenalty = getBendPenalty(edge, route, sourceCon, targetCon);
		final double crossingCost = getCrossingCost(edge, route, sourceCon, targetCon);
		final double reuseCost = getReuseCost(edge, route, sourceCon, targetCon);
		final double portCost = getPortCost(edge, route, sourceCon, targetCon);

		if (edge.isSelfLoop())
		{
			return bendPenalty + crossingCost + reuseCost + portCost;
		}

		double patternCost = 0.0;
		if (orthogonalPattern != PATTERN_NONE)
		{
			// Under PATTERN_BOTH a horizontal violation returns at once, so the penalty is added
			// only once even if the vertical test would also fail.
			final byte type = getConnectionType(route, sourceCon, targetCon);
			if (hasHorizontalPattern() && (type != 1 && type != 3))
			{
				patternCost = PATTERN_VIOLATION_COST;
				if (!OrthogonalEdgeRouter.abortFlag)
				{
					return distanceCost + bendPenalty + crossingCost + portCost + patternCost;
				}
			}

			if (hasVerticalPattern() && (type != 2 && type != 3))
			{
				patternCost = PATTERN_VIOLATION_COST;
			}
		}

		return distanceCost + bendPenalty + crossingCost + portCost + patternCost;
	}

	/**
	 * Classifies the route: 1 if it does not run both upward and downward,
	 * 2 if it does not run both left and right, 3 if both hold, 0 otherwise.
	 * Ports with side mask 255 additionally require a matching first or last segment.
	 */
	private byte getConnectionType(final Config route,
	                               final PortConstraint2 sc,
	                               final PortConstraint2 tc)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		// counts holds the segments per Segment.getDirectionIndex: up, down, left, and a last
		// bucket for rightward and zero-length segments.
		int[] counts = new int[4];
		Point2 last = null;
		Segment first = null, lastSegment = null;
		for (NodeIterator nit = route.cursor(); nit.hasNext();)
		{
			Point2 pi = (Point2) nit.current();
			if (last != null)
			{
				Segment s = new Segment(last, pi);
				counts[s.getDirectionIndex()]++;
				if (first == null)
				{
					first = s;
				}
				lastSegment = s;
			}
			last = pi;
			nit.advance();
			if (abort)
			{
				break;
			}
		}

		// Example: (0,0) to (0,-20) to (50,-20) to (50,10) runs up, right and down; it has both up
		// and down, so it is not type 1, but no left, so it is type 2.
		int type = 0;
		// A route that passes the tests for both 1 and 2 is type 3.
		if ((counts[0] == 0 || counts[1] == 0)
				&& (sc.getSides() != 255 || first.isVertical())
				&& (tc.getSides() != 255 || lastSegment.isVertical()))
		{
			type = 1;
		}
		if ((counts[2] == 0 || counts[3] == 0)
				&& (sc.getSides() != 255 || !first.isVertical())
				&& (tc.getSides() != 255 || !lastSegment.isVertical()))
		{
			type = type == 1 ? 3 : 2;
			if (!abort)
			{
				return (byte) type;
			}
		}
		if ((counts[2] == 0 || counts[3] == 0) && (counts[0] == 0 || counts[1] == 0))
		{
			type = 3;
		}
		return (byte) type;
	}

	/**
	 * Returns the port cost for the route, source port constraint, and target
	 * port constraint.
	 */
	protected double getPortCost(
			Edge edge,
			Config route,
			PortConstraint2 sourceCon,
			PortConstraint2 targetCon)
	{
		// Sum of the candidates' weights as copied through filterPortCandidates; a self-loop
		// corner candidate adds 0.1.
		return sourceCon.getWeight() + targetCon.getWeight();
	}

	/**
	 * Returns the bend penalty for the route, source port constraint, and target
	 * port constraint.
	 */
	protected double getBendPenalty(
			Edge edge,
			Config route,
			PortConstraint2 sourceCon,
			PortConstraint2 targetCon)
	{
		// Every interior point counts as a bend, even a collinear one: a straight route of three
		// points costs one bend.
		return bendCost * (route.size() - 2);
	}

	/**
	 * Returns the cost for a self loop that starts and ends at the same side.
	 */
	protected double getReuseCost(
			Edge edge,
			Config route,
			PortConstraint2 sourceCon,
			PortConstraint2 targetCon)
	{
		// With bend cost 1 a self loop that starts and ends on one side gets 2; the whole side
		// masks are compared.
		return sourceCon.getSides() == targetCon.getSides()
				&& edge.source() == edge.target() ? bendCost + 1 : 0;
	}

	/**
	 * Returns the distance cost for the route, source port constraint, and target
	 * port constraint.
	 */
	protected double getDistanceCost(
			Edge edge,
			Config route,
			PortConstraint2 sourceCon,
			PortConstraint2 targetCon)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;

		double dist = 0.0;

		Point2 last = null;
		for (Iterator cits = route.iterator(); cits.hasNext();)
		{
			Point2 current = (Point2) cits.next();
			if (abort)
			{
				return 0.0;
			}
			if (last != null)
			{
				dist += last.distanceTo(current);
			}
			last = current;
			if (abort)
			{
				break;
			}
		}

		// Maps the route length L to 1 - 1/L: 4 gives 0.75 and 100 gives 0.99, so the term stays
		// below 1 and is small next to one bend at the default cost; lengths under 1 give negative
		// values, 0.5 gives -1.
		return dist > 0.0 ? 1.0 - 1.0 / dist : 0.0;
	}

	protected double getCrossingCost(
			Edge edge,
			Config route,
			PortConstraint2 sourceCon,
			PortConstraint2 targetCon)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;

		double cost = 0.0;
		// With all three factors 0 nothing can be charged, so the sweep and its orthogonality
		// check are skipped.
		if (getEdgeCrossingCost() == 0.0
				&& getOverlapCost() == 0.0
				&& getNodeCrossingCost() == 0.0)
		{
			return cost;
		}
		Point2 last = null;
		for (Iterator cits = route.iterator(); cits.hasNext();)
		{
			Point2 current = (Point2) cits.next();
			segment:
			{
				if (last != null)
				{
					// A fresh stamp per segment lets sumCrossingCosts mark objects settled for
					// this query without clearing marks left by earlier queries.
					sweepStamp++;

					// vertical segment: query the events ordered by x
					if (Math.abs(current.getX() - last.getX()) <= EPSILON)
					{
						cost = sumCrossingCosts(edge, cost, horizontalEvents, current.getX(), Math.min(current.getY(), last.getY()), Math.max(current.getY(), last.getY()));
						if (!abort)
						{
							break segment;
						}
					}
					// horizontal segment: query the events ordered by y
					if (Math.abs(current.getY() - last.getY()) <= EPSILON)
					{
						cost = sumCrossingCosts(edge, cost, verticalEvents, current.getY(), Math.min(current.getX(), last.getX()), Math.max(current.getX(), last.getX()));
						if (!abort)
						{
							break segment;
						}
					}
					// Reached only for a segment that moves more than EPSILON on both axes.
					throw new IllegalStateException("Edge is not routed orthogonally!");
				}
			}
			last = current;
			if (abort)
			{
				break;
			}
		}
		return cost;
	}

	private double sumCrossingCosts(
			Edge edge,
			double cost,
			List events,
			double x,
			double yBegin,
			double yEnd)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		// find index of nearest event
		int index = findIndexByX(x, events) - 1;

		if (index >= 0)
		{
			Event2 ev = (Event2) events.get(index);
			int specialEventsToLookFor = ev.openEventCount;

			// Walking backward, a close event means its object ended before x, so it is stamped
			// and its open event further left is ignored; an unstamped open event means the object
			// spans x and is charged. The walk stops once as many objects were charged as were
			// open, or at the list start.
			do
			{
				if (specialEventsToLookFor == 0 || ev == null)
				{
					return cost;
				}
				check:
				{
					if (!ev.isOpen)
					{
						// objects that are already closed before x are skipped
						ev.graphicalObject.sweepIndex = sweepStamp;
						if (!abort)
						{
							break check;
						}
					}
					if (ev.isOpen)
					{
						if (ev.graphicalObject.sweepIndex == sweepStamp)
						{
							break check;
						}
						cost += ev.graphicalObject.getCost(
								edge,
								x,
								yBegin,
								yEnd,
								this
						);
						specialEventsToLookFor--;
						if (!abort)
						{
							break check;
						}
					}
					throw new InternalError("Event Type undefined!");
				}
				Event2 previous;
				if (index > 0)
				{
					index--;
					previous = (Event2) events.get(index);
				}
				else
				{
					previous = null;
				}
				ev = previous;
			}
			while (!abort);
		}
		return cost;
	}

	private int findIndexByX(double x, List events)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;

		// Binary search for the number of events before x, where an open event at exactly x counts
		// as before and a close event at exactly x does not; it relies on the order kept by
		// processSweepEvents and addEdgeEvents. Empty lists and lists starting right of x give 0.
		if (events.isEmpty())
		{
			return 0;
		}
		if (((Event2) events.get(0)).x > x)
		{
			return 0;
		}

		int low = 0;
		// low starts at 0 because the first event is known not to lie right of x; the search
		// narrows until low and high are adjacent and returns high.
		int high = events.size();
		while (true)
		{
			int middle = (low + high) / 2;
			Event2 sweepEvent = (Event2) events.get(middle);
			int comparison = 0;
			boolean narrowed;
			if (sweepEvent.x < x)
			{
				low = middle;
				if (!abort)
				{
					narrowed = true;
				}
				else
				{
					comparison = sweepEvent.x > x ? 1 : sweepEvent.x == x ? 0 : -1;
					narrowed = false;
				}
			}
			else
			{
				comparison = sweepEvent.x > x ? 1 : sweepEvent.x == x ? 0 : -1;
				narrowed = false;
			}

			while (true)
			{
				if (narrowed)
				{
					if (high - low <= 1)
					{
						comparison = high;
						if (!abort)
						{
							return comparison;
						}
						narrowed = false;
						continue;
					}
					break;
				}
				if (comparison > 0)
				{
					high = middle;
					if (!abort)
					{
						narrowed = true;
						continue;
					}
				}
				if (sweepEvent.isOpen)
				{
					low = middle;
					if (!abort)
					{
						narrowed = true;
						continue;
					}
				}
				high = middle;
				narrowed = true;
			}
		}
	}

	private int findIndexByEvent(Event2 event, List events)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;

		// Returns the position after the last event that compares less than or equal to the given
		// one, so an inserted event goes behind equal events; both ends are answered directly with
		// 0 and size().
		if (events.isEmpty())
		{
			return 0;
		}
		if (((Event2) events.get(0)).compareTo(event) > 0)
		{
			return 0;
		}
		if (((Event2) events.get(events.size() - 1)).compareTo(event) < 0)
		{
			return events.size();
		}

		int low = 0;
		int high = events.size();
		while (true)
		{
			int middle = (low + high) / 2;
			int next = 0;
			boolean narrowed;
			if (((Event2) events.get(middle)).compareTo(event) <= 0)
			{
				low = middle;
				if (!abort)
				{
					narrowed = true;
				}
				else
				{
					next = middle;
					narrowed = false;
				}
			}
			else
			{
				next = middle;
				narrowed = false;
			}
			while (true)
			{
				if (narrowed)
				{
					if (high - low <= 1)
					{
						next = high;
						if (!abort)
						{
							return next;
						}
						narrowed = false;
						continue;
					}
					break;
				}
				high = next;
				narrowed = true;
			}
		}
	}

	private boolean hasRoomBetween(double a, double b, double c)
	{
		// True when c lies between a and b with at least nodeSpacing to each: a 100, b 140, c 110
		// with spacing 10 gives true, while b 115 gives false.
		return (c - a >= nodeSpacing && b - c >= nodeSpacing);
	}

	/**
	 * Returns x coordinate of the last point of the route.
	 */
	private double getLastX(Config route)
	{
		// The route must hold at least one point; createRoute adds its start point before any
		// extend call.
		return ((Point2) route.last()).getX();
	}

	/**
	 * Returns y coordinate of the last point of the route.
	 */
	private double getLastY(Config route)
	{
		return ((Point2) route.last()).getY();
	}

	/**
	 * Returns a port on the given <code>side</code> of the given bounds, relative to
	 * the center of the bounds. With grid routing the free coordinate is snapped to the grid.
	 */
	private PortConstraint2 offsetPort(
			PortConstraint2 constraint,
			MutableBounds bnds,
			int side)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		double x, y;

		// Offsets are relative to the centre of bnds: north (0,-h/2), east (w/2,0), south (0,h/2),
		// west (-w/2,0), with the free coordinate moved to the nearest grid line under grid
		// routing. A 60 by 40 box gives (0,-20) for north.
		switch (side)
		{
			default:
				if (gridRouting)
				{
					x = snapToPointOnGridAxis(bnds.getX() + 0.5 * bnds.getWidth(), true);
					if (abort)
					{
						x = 0;
					}
				}
				else
				{
					x = 0;
				}
				y = -bnds.getHeight() * 0.5;
				if (!abort)
				{
					return PortConstraint2.of(x, y, constraint.getSides(), constraint.getWeight());
				}
			case 4:
				x = bnds.getWidth() * 0.5;
				if (gridRouting)
				{
					y = snapToPointOnGridAxis(bnds.getY() + 0.5 * bnds.getHeight(), false);
					if (!abort)
					{
						return PortConstraint2.of(x, y, constraint.getSides(), constraint.getWeight());
					}
				}
				y = 0;
				if (!abort)
				{
					return PortConstraint2.of(x, y, constraint.getSides(), constraint.getWeight());
				}
			case 2:
				if (gridRouting)
				{
					x = snapToPointOnGridAxis(bnds.getX() + 0.5 * bnds.getWidth(), true);
					if (abort)
					{
						x = 0;
					}
				}
				else
				{
					x = 0;
				}
				y = bnds.getHeight() * 0.5;
				if (!abort)
				{
					return PortConstraint2.of(x, y, constraint.getSides(), constraint.getWeight());
				}
			case 8:
				x = -bnds.getWidth() * 0.5;
				if (gridRouting)
				{
					y = snapToPointOnGridAxis(bnds.getY() + 0.5 * bnds.getHeight(), false);
					if (abort)
					{
						y = 0;
					}
				}
				else
				{
					y = 0;
				}
				return PortConstraint2.of(x, y, constraint.getSides(), constraint.getWeight());
		}
	}

	/**
	 * Returns the offset from the given coordinate to the nearest grid line on the given axis.
	 */
	private double snapToPointOnGridAxis(double value, boolean xAxis)
	{
		// A non-positive grid width turns snapping off by returning a zero offset.
		if (!gridRouting || gridWidth <= 0)
		{
			return 0.0;
		}
		else
		{
			double origin = xAxis ? gridOrigin.getX() : gridOrigin.getY();
			final double c1 = Math.floor(((value - origin)) / gridWidth) * gridWidth + origin - value;
			final double c2 = Math.ceil(((value - origin)) / gridWidth) * gridWidth + origin - value;
			// Example: origin 0, width 10, value 37 gives -7 and 3, so 3; at value 35 both are 5
			// apart and the tie goes to the upper line, +5.
			return Math.abs(c1) < Math.abs(c2) ? c1 : c2;
		}
	}

	/**
	 * Returns the position of <code>t</code> relative to <code>p</code>:
	 * 0 below, 1 above, 2 right, 3 left (overlapping ranges), 4 right below,
	 * 5 left below, 6 right above, 7 left above.
	 */
	private byte getRelativePosition(
			MutableBounds p,
			MutableBounds t)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;

		int position = 0;
		double px = p.getX(), py = p.getY(), pw = p.getWidth(), ph = p.getHeight();
		double tx = t.getX(), ty = t.getY(), tw = t.getWidth(), th = t.getHeight();

		// Separation tests are strict: boxes that touch at an edge count as overlapping on that
		// axis.
		boolean leftOfTarget = (px < tx) && (px + pw < tx);
		boolean rightOfTarget = (px > tx) && (px > tx + tw);
		boolean aboveTarget = (py < ty) && (py + ph < ty);
		boolean belowTarget = (py > ty) && (py > ty + th);

		// the x ranges overlap
		if (!leftOfTarget && !rightOfTarget)
		{
			// With overlapping x ranges, a target fully below gives 0 and fully above gives 1;
			// when the boxes also overlap vertically the tops decide, and equal tops give 1.
			if (py + ph < ty)
			{
				position = 0;
				if (!abort)
				{
					return (byte) position;
				}
			}
			if (py > ty + th)
			{
				position = 1;
				if (!abort)
				{
					return (byte) position;
				}
			}
			if (py < ty)
			{
				position = 0;
				if (!abort)
				{
					return (byte) position;
				}
			}
			position = 1;
			if (!abort)
			{
				return (byte) position;
			}
		}

		// the y ranges overlap
		if (!aboveTarget && !belowTarget)
		{
			if (px + pw < tx)
			{
				position = 2;
				if (!abort)
				{
					return (byte) position;
				}
			}
			if (px > tx + tw)
			{
				position = 3;
				if (!abort)
				{
					return (byte) position;
				}
			}
			if (px < tx)
			{
				position = 2;
				if (!abort)
				{
					return (byte) position;
				}
			}
			position = 3;
			if (!abort)
			{
				return (byte) position;
			}
		}

		// Boxes separated on both axes: target right and below gives 4, right and above 6, left
		// and below 5, left and above 7.
		if (px < tx)
		{
			if (py < ty)
			{
				position = 4;
				if (!abort)
				{
					return (byte) position;
				}
			}
			if (!(py > ty))
			{
				return (byte) position;
			}
			position = 6;
			if (!abort)
			{
				return (byte) position;
			}
		}
		if (px > tx)
		{
			if (py < ty)
			{
				position = 5;
				if (!abort)
				{
					return (byte) position;
				}
			}
			if (py > ty)
			{
				position = 7;
			}
		}
		return (byte) position;
	}

	/**
	 * Converts a side mask into flags ordered north, east, south, west.
	 * Only the first side found is set.
	 *
	 * @param sides the side mask
	 * @return the side flags
	 */
	private static boolean[] toSideFlags(int sides)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		boolean[] status = new boolean[4];
		// Only the first side in the order north (1), east (4), south (2), west (8) is set: mask
		// 12 yields only east.
		if ((sides & 1) != 0)
		{
			status[0] = true;
			if (!abort)
			{
				return status;
			}
		}

		if ((sides & 4) != 0)
		{
			status[1] = true;
			if (!abort)
			{
				return status;
			}
		}

		if ((sides & 2) != 0)
		{
			status[2] = true;
			if (!abort)
			{
				return status;
			}
		}

		if ((sides & 8) != 0)
		{
			status[3] = true;
		}
		return status;
	}

	/**
	 * Returns the side mask of the first flag that is set.
	 *
	 * @param status the side flags ordered north, east, south, west
	 * @return the encoded port side for the given <code>status</code>.
	 */
	private static int fromSideFlags(boolean[] status)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		int i = 0;
		// Inverse of toSideFlags for a single flag; all flags false gives 0.
		if (status[0])
		{
			i |= 1;
			if (!abort)
			{
				return i;
			}
		}
		if (status[1])
		{
			i |= 4;
			if (!abort)
			{
				return i;
			}
		}
		if (status[2])
		{
			i |= 2;
			if (!abort)
			{
				return i;
			}
		}
		if (status[3])
		{
			i |= 8;
		}
		return i;
	}

	/**
	 * Returns the side mask that results from shifting the first side of the given mask
	 * by one (<code>angle</code> 0), two (1) or three (2) positions in the order
	 * north, east, south, west.
	 */
	private int rotatePortSides(int originalSides, byte angle)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;

		// Example: angle 0 moves north to east, so mask 1 returns 4; angle 2 moves north to west,
		// returning 8. A mask without side bits returns 0, and an angle other than 0, 1 or 2
		// throws IllegalArgumentException.
		boolean[] status = toSideFlags(originalSides);
		int s = 0;
		int s2;
		while (s < status.length)
		{
			s2 = status[s] ? 1 : 0;
			if (abort)
			{
				return s2;
			}
			if (s2 != 0)
			{
				int rotated;
				switch (angle)
				{
					case 0:
						rotated = (s + 1) % status.length;
						if (!abort)
						{
							break;
						}
					case 1:
						rotated = (s + 2) % status.length;
						if (!abort)
						{
							break;
						}
					case 2:
						rotated = (s + 3) % status.length;
						if (!abort)
						{
							break;
						}
					default:
						throw new IllegalArgumentException("Undefined angle given: " + angle);
				}
				status[rotated] = true;
				status[s] = false;
				if (!abort)
				{
					break;
				}
			}
			s++;
			if (abort)
			{
				break;
			}
		}
		return fromSideFlags(status);
	}

	private double snapToPointOnGridDirected(double value, boolean roundUp, boolean xAxis)
	{
		// Uses gridOffset, the grid origin in the normalised frame set by createRoute, so the
		// result is only meaningful while a route is being built. Example: offset 5, width 10,
		// value 37 gives 45 rounding up and 35 rounding down.
		if (gridRouting)
		{
			if (roundUp)
			{
				if (xAxis)
				{
					return Math.ceil((value - gridOffset.getX()) / gridWidth) * gridWidth + gridOffset.getX();
				}
				else
				{
					return Math.ceil((value - gridOffset.getY()) / gridWidth) * gridWidth + gridOffset.getY();
				}
			}
			else
			{
				if (xAxis)
				{
					return Math.floor(((value - gridOffset.getX())) / gridWidth) * gridWidth + gridOffset.getX();
				}
				else
				{
					return Math.floor(((value - gridOffset.getY())) / gridWidth) * gridWidth + gridOffset.getY();
				}
			}
		}
		return value;
	}

	/**
	 * Extends the given Config <code>route</code> downward by
	 * <code>length</code>.
	 */
	private void extendVertically(Config route, double length, boolean vGrid)
	{
		double x = getLastX(route);
		double y = getLastY(route);

		// Snapping rounds the new y up, further down the page: from y 37 moving 12 on a grid of 10
		// at offset 0, 49 becomes 50.
		if (vGrid && gridRouting)
		{
			y = snapToPointOnGridDirected(y + length, true, false);
			if (OrthogonalEdgeRouter.abortFlag)
			{
				y = getLastY(route) + length;
			}
		}
		else
		{
			y = y + length;
		}
		route.add(new Point2(x, y));
	}

	/**
	 * Extends the given Config <code>route</code> to the left by
	 * <code>length</code>.
	 */
	private void extendLeft(Config route, double length, boolean snap)
	{
		double x = getLastX(route);
		double y = getLastY(route);

		// Snapping rounds down, so the point moves at least length to the left: x 37 with length
		// 12 gives 25, snapped to 20.
		if (snap && gridRouting)
		{
			x = snapToPointOnGridDirected(x - length, false, true);
			if (OrthogonalEdgeRouter.abortFlag)
			{
				x = getLastX(route) - length;
			}
		}
		else
		{
			x = x - length;
		}
		route.add(new Point2(x, y));
	}

	/**
	 * Extends the given Config <code>route</code> to the right by
	 * <code>length</code>.
	 */
	private void extendRight(Config route, double length, boolean snap)
	{
		double x = getLastX(route);
		double y = getLastY(route);

		// Snapping rounds up, so the point moves at least length to the right: x 37 with length 12
		// gives 49, snapped to 50.
		if (snap && gridRouting)
		{
			x = snapToPointOnGridDirected(x + length, true, true);
			if (OrthogonalEdgeRouter.abortFlag)
			{
				x = getLastX(route) + length;
			}
		}
		else
		{
			x = x + length;
		}
		route.add(new Point2(x, y));
	}

	/**
	 * Extends the given Config <code>route</code> upward by
	 * <code>length</code>.
	 */
	private void extendUp(Config route, double length, boolean snap)
	{
		double x = getLastX(route);
		double y = getLastY(route);

		// Snapping rounds down, so the point moves at least length upward: y 37 with length 12
		// gives 25, snapped to 20.
		if (snap && gridRouting)
		{
			y = snapToPointOnGridDirected(y - length, false, false);
			if (OrthogonalEdgeRouter.abortFlag)
			{
				y = getLastY(route) - length;
			}
		}
		else
		{
			y = y - length;
		}
		route.add(new Point2(x, y));
	}

	/**
	 * Creates the start and end events of a segment and appends them to the event list.
	 */
	private void addSegmentEvents(List events, double x1, double y1, double x2, double y2)
	{
		// Used by collectEvents before sorting: the events are appended unsorted, and their open
		// counts are filled in later by processSweepEvents. The first coordinate is the sweep
		// axis, and the caller passes the smaller one first.
		ChildObject l = new ChildObject(
				x1, y1, x2, y2
		);
		Event2 start = new Event2(true, x1, Math.min(y1, y2), Math.max(y1, y2), l);
		Event2 end = new Event2(false, x2, Math.min(y1, y2), Math.max(y1, y2), l);
		events.add(start);
		events.add(end);
	}

	/**
	 * Prepares the list of sweep events for rapid search.
	 */
	private void processSweepEvents(final List events)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		// sort events so that there is left-to-right-order
		ArraySorter2.sort(events, null);

		// One pass over the sorted list tracks the open objects, their number, and sweepLoad, a
		// running measure of how far sumCrossingCosts would have to walk back; while an object is
		// open its sweepIndex holds the index of its open event.
		ActiveEventSet activeEvents = new ActiveEventSet();
		int activeEventCount = 0;
		int sweepLoad = 0;
		double lastX = -Double.MAX_VALUE;
		int eventIndex = 0;
		while (eventIndex < events.size())
		{
			Event2 ev = (Event2) events.get(eventIndex);
			splitting:
			{
				// At a new x with sweepLoad above openEventLimit (50), objects opened more than
				// eventDistanceLimit (20) events earlier get a close and a new open event at this
				// x, so a later backward walk meets their open event nearby instead of far to the
				// left.
				if (ev.x > lastX && sweepLoad > openEventLimit)
				{
					// close long-lived active objects at the current x position and reopen them
					List pendingObjects = new ArrayList();
					for (Iterator it = activeEvents.iterator(); it.hasNext();)
					{
						GraphicalObject obj = (GraphicalObject) it.next();
						if (eventIndex - obj.sweepIndex <= eventDistanceLimit)
						{
							continue;
						}
						pendingObjects.add(obj);
						Event2 closeEvent = obj.createEvent(false, ev.x);
						activeEventCount--;
						closeEvent.openEventCount = activeEventCount;
						// Inserting before the current event shifts it right, so eventIndex
						// advances with every insertion to keep pointing at ev.
						events.add(eventIndex, closeEvent);
						sweepLoad -= eventIndex - ev.graphicalObject.sweepIndex;
						eventIndex++;
						if (abort)
						{
							break splitting;
						}
					}
					// reopen in reverse order, so that left-to-right-order is preserved
					for (int i = pendingObjects.size() - 1; i >= 0; i--)
					{
						GraphicalObject obj = (GraphicalObject) pendingObjects.get(i);
						Event2 openEvent = obj.createEvent(true, ev.x);
						activeEventCount++;
						openEvent.openEventCount = activeEventCount;
						events.add(eventIndex, openEvent);
						obj.sweepIndex = eventIndex;
						eventIndex++;
						sweepLoad += activeEventCount;
						if (abort)
						{
							break splitting;
						}
					}
				}
				lastX = ev.x;
			}

			opening:
			{
				if (ev.isOpen)
				{
					activeEvents.add(ev.graphicalObject);
					ev.graphicalObject.sweepIndex = eventIndex;
					activeEventCount++;
					if (!abort)
					{
						break opening;
					}
				}
				// Closing removes the object, takes its share out of sweepLoad, and resets its
				// sweepIndex to 0, below every stamp getCrossingCost uses.
				activeEvents.remove(ev.graphicalObject);
				sweepLoad -= eventIndex - ev.graphicalObject.sweepIndex;
				ev.graphicalObject.sweepIndex = 0;
				activeEventCount--;
			}
			sweepLoad += activeEventCount;
			// Each event records how many objects are open right after it; sumCrossingCosts uses
			// this as the number of objects to find.
			ev.openEventCount = activeEventCount;
			eventIndex++;
			if (abort)
			{
				break;
			}
		}
	}

	/**
	 * Adds events for the given <code>route</code> to the internal
	 * event lists.
	 */
	private void addPathEvents(Config route)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;

		// Enters a freshly stored route into both sorted lists while keeping their order and open
		// counts valid, without a full re-sort.
		Point2 last = null;
		for (Iterator cits = route.iterator(); cits.hasNext();)
		{
			Point2 current = (Point2) cits.next();
			if (last != null)
			{
				// the events ordered by y use swapped coordinates
				addEdgeEvents(
						new Point2(current.y, current.x),
						new Point2(last.y, last.x),
						verticalEvents
				);
				addEdgeEvents(
						current,
						last,
						horizontalEvents
				);
			}
			last = current;
			if (abort)
			{
				break;
			}
		}
	}

	/**
	 * Inserts the events of a segment into the sorted event list and updates the open event counts.
	 */
	private void addEdgeEvents(Point2 c, Point2 o, List events)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;

		Point2 start, target;
		// Endpoints are ordered by the sweep coordinate so the open event comes first.
		if (c.getX() <= o.getX())
		{
			start = c;
			target = o;
			if (abort)
			{
				start = o;
				target = c;
			}
		}
		else
		{
			start = o;
			target = c;
		}
		Event2 startEvent, endEvent;
		ChildObject l = new ChildObject(
				start.getX(), start.getY(), target.getX(), target.getY()
		);
		startEvent = new Event2(true, start.getX(), start.getY(), target.getY(), l);
		endEvent = new Event2(false, target.getX(), target.getY(), start.getY(), l);

		// find insert position for rightmost and leftmost events
		int rightmostIndex = findIndexByEvent(endEvent, events);
		int leftmostIndex = findIndexByEvent(startEvent, events);
		// The close event takes the count of the event just before its position, read before the
		// increments below, which equals the count after this segment closes.
		endEvent.openEventCount = events.size() > (rightmostIndex - 1) && rightmostIndex > 0 ? ((Event2) events.get(rightmostIndex - 1)).openEventCount : 0;
		int i = leftmostIndex;
		int eventCount;
		while (true)
		{
			// Every event inside the segment's span gets one more open object.
			if (i < rightmostIndex)
			{
				((Event2) events.get(i)).openEventCount++;
				i++;
				if (!abort)
				{
					continue;
				}
			}
			else if (events.size() > leftmostIndex - 1 && leftmostIndex > 0)
			{
				eventCount = ((Event2) events.get(leftmostIndex - 1)).openEventCount;
				break;
			}
			eventCount = 0;
			break;
		}
		// The open event has one more open object than its predecessor.
		startEvent.openEventCount = eventCount + 1;
		// The close event is inserted first because its position is at or after leftmostIndex;
		// inserting the open event first would shift that position by one.
		events.add(rightmostIndex, endEvent);
		events.add(leftmostIndex, startEvent);
	}

	private void validateEventOrder(List events)
	{
		boolean abort = OrthogonalEdgeRouter.abortFlag;
		// Consistency check for a sweep list: x must never decrease, and each event's
		// openEventCount must equal the running number of opens minus closes; either failure
		// throws InternalError.
		int openEvents = 1;
		int compareResult;
		// check correctness:
		while (true)
		{
			if (openEvents < events.size())
			{
				Event2 last = (Event2) events.get(openEvents - 1);
				Event2 current = (Event2) events.get(openEvents);
				compareResult = last.x > current.x ? 1
						: last.x == current.x ? 0 : -1;
				if (abort)
				{
					break;
				}
				if (compareResult > 0)
				{
					throw new InternalError("Ah!");
				}
				if (last.compareTo(current) > 0)
				{
				}
				openEvents++;
				if (!abort)
				{
					continue;
				}
			}
			openEvents = 0;
			compareResult = 0;
			break;
		}
		for (int index = compareResult; index < events.size(); index++)
		{
			Event2 dbg = (Event2) events.get(index);

			if (dbg.isOpen)
			{
				++openEvents;
				if (abort)
				{
					--openEvents;
				}
			}
			else
			{
				--openEvents;
			}
			if (dbg.openEventCount != openEvents)
			{
				throw new InternalError("Uh!");
			}

			if (abort)
			{
				break;
			}
		}
	}

	//--- END Sweepline Algorithm stuff ----------------------------------------

	public void setAffectedEdgesKey(final Object key)
	{
		// Takes effect at the next doLayout, which looks up the affected-edges map under this key.
		this.affectedEdgesKey = key;
	}

	public Object getAffectedEdgesKey()
	{
		return affectedEdgesKey;
	}

	/**
	 * Sets spacing between path and node boundaries.
	 */
	public void setNodeSpacing(double spacing)
	{
		// No validation; createRoute, hasRoomBetween and createNodePortCandidates read the value
		// as given.
		nodeSpacing = spacing;
	}

	public double getNodeSpacing()
	{
		return nodeSpacing;
	}

	/**
	 * Sets the width of the grid.
	 *  @param width The width of the grid.
	 *  @throws IllegalArgumentException If <code>width</code> is less than 2.
	 */
	public void setGridWidth(double width)
	{
		// Widths below 2 are rejected, which also keeps the grid snapping from dividing by zero.
		if (width < 2)
		{
			throw new IllegalArgumentException("Grid width may not be less than 2 but is " + width + ".");
		}
		else
		{
			this.gridWidth = width;
		}
	}

	/**
	 * Returns the grid width.
	 * @return the grid width.
	 */
	public double getGridWidth()
	{
		return gridWidth;
	}

	/**
	 * Sets the origin of the grid.
	 * @param origin the grid origin
	 */
	public void setGridOrigin(Point2 origin)
	{
		// Read whenever createRoute sets up gridOffset and whenever a port is snapped.
		this.gridOrigin = origin;
	}

	/**
	 * Returns the coordinates of the origin.
	 * @return the coordinates of the origin.
	 */
	public Point2 getGridOrigin()
	{
		return gridOrigin;
	}

	/**
	 * Sets a value indicating whether this router uses the grid.
	 */
	public void setGridRouting(boolean value)
	{
		// Affects port placement in offsetPort, the channel positions in createRoute and every
		// extend call that asks for snapping.
		gridRouting = value;
	}

	/**
	 * Returns a value indicating whether this router uses the grid.
	 * @return a value indicating whether this router uses the grid.
	 */
	public boolean isGridRouting()
	{
		return gridRouting;
	}

	/**
	 * Sets the edge crossing cost.
	 */
	public void setEdgeCrossingCost(double cost)
	{
		edgeCrossingCost = cost;
	}

	/**
	 * Returns the edge crossing cost.
	 * @return the edge crossing cost.
	 */
	public double getEdgeCrossingCost()
	{
		return edgeCrossingCost;
	}

	/**
	 * Returns the node crossing cost.
	 * @return the node crossing cost.
	 */
	public double getNodeCrossingCost()
	{
		return nodeCrossingCost;
	}

	/**
	 * Sets the node crossing cost.
	 */
	public void setNodeCrossingCost(double cost)
	{
		nodeCrossingCost = cost;
	}

	/**
	 * Sets the bend cost.
	 */
	public void setBendCost(double cost)
	{
		bendCost = cost;
	}

	/**
	 * Returns the bend cost.
	 * @return the bend cost.
	 */
	public double getBendCost()
	{
		return bendCost;
	}

	/**
	 * Returns the overlap cost.
	 */
	public double getOverlapCost()
	{
		return overlapCost;
	}

	/**
	 * Sets the overlap cost.
	 */
	public void setOverlapCost(double overlapCost)
	{
		this.overlapCost = overlapCost;
	}

	/**
	 * Helper class. This class serves as a line-segment data storage instance.
	 */
	static class ChildObject extends GraphicalObject
	{
		/**
		 * Endpoints in the frame of the list holding this object; for the y-ordered list they are
		 * swapped, so the sweep axis is always the first coordinate.
		 */
		private final double startX;
		private final double startY;
		private final double endX;
		private final double endY;

		ChildObject(final double sourceX, final double sourceY, final double targetX, final double targetY)
		{
			this.startX = sourceX;
			this.startY = sourceY;
			this.endX = targetX;
			this.endY = targetY;
		}

		public String toString()
		{
			return "EdgeObject{}";
		}

		/**
		 * Used when processSweepEvents splits a long-lived segment: the new event carries the
		 * given x and the segment's full y range.
		 */
		Event2 createEvent(boolean isOpen, double x)
		{
			return new Event2(isOpen, x, Math.min(startY, endY), Math.max(startY, endY), this);
		}

		double getCost(final Edge edge, final double sweepX, final double sweepSegmentYBegin,
		               final double sweepSegmentYEnd, final OrthogonalPatternEdgeRouter router)
		{
			// Skips stored segments whose y range lies entirely above or below the query segment.
			if (!(sweepSegmentYEnd < startY && sweepSegmentYEnd < endY))
			{
				if (!(sweepSegmentYBegin > startY && sweepSegmentYBegin > endY))
				{
					double ec = router.getEdgeCrossingCost();
					// position of the segment at the sweep line via linear interpolation
					if (endX != startX)
					{
						final double p = (endY - startY) / (endX - startX);
						// Example: stored (0,50) to (100,50) and a query at x 30 from 20 to 80
						// give m 50, inside the range, so the edge crossing cost is charged.
						double m = startY + p * (sweepX - startX);
						return m <= sweepSegmentYEnd && m >= sweepSegmentYBegin ? ec : 0.0;
					}
					else
					{
						// respect overlap
						double oc = router.getOverlapCost();
						// A stored segment parallel to the query on the same sweep line: the
						// overlap cost is charged when the two ranges meet, touching ends
						// included.
						if (endY > startY)
						{
							return sweepSegmentYBegin <= endY && sweepSegmentYEnd >= startY ? oc : 0.0;
						}
						else
						{
							return sweepSegmentYBegin <= startY && sweepSegmentYEnd >= endY ? oc : 0.0;
						}
					}
				}
			}
			return 0;
		}
	}

	static class NodeObject extends GraphicalObject
	{
		private final Node node;
		private final double minX;
		private final double minY;
		private final double maxX;
		private final double maxY;

		NodeObject(Node node, double minX, double minY, double width, double height)
		{
			this.node = node;
			this.minX = minX;
			this.minY = minY;
			this.maxX = width + minX;
			this.maxY = height + minY;
		}

		double getCost(Edge edge, double x, double ymin, double ymax, OrthogonalPatternEdgeRouter router)
		{
			// The group exemption needs all three grouping maps and applies only when this node is
			// a group whose id equals the parent id of the source or of the target.
			DataMap nodeToGroupMap = edge.getGraph().getDataMap(GroupingKeys.groupKey);
			DataMap groupNodeToId = edge.getGraph().getDataMap(GroupingKeys.nodeIdKey);
			DataMap groupParentIds = edge.getGraph().getDataMap(GroupingKeys.parentNodeIdKey);
			if (groupNodeToId != null && groupParentIds != null && nodeToGroupMap != null && nodeToGroupMap.getBool(node))
			{
				// crossing the group node that contains an end node is free
				Object myId = groupNodeToId.get(node);
				Object sourceParentId = groupParentIds.get(edge.source());
				Object targetParentId = groupParentIds.get(edge.target());
				if ((sourceParentId != null && sourceParentId.equals(myId)) ||
						(targetParentId != null && targetParentId.equals(myId)))
				{
					return 0;
				}
			}
			// The edge's own end nodes are never charged, since routes start and end on their
			// borders.
			if (node == edge.source() || node == edge.target())
			{
				return 0;
			}

			// Closed range tests: a segment running exactly along the node border still counts as
			// crossing.
			if (x >= minX && x <= maxX && ymin <= maxY && ymax >= minY)
			{
				return router.getNodeCrossingCost();
			}

			return 0;
		}

		Event2 createEvent(boolean isOpen, double x)
		{
			return new Event2(isOpen, x, minY, maxY, this);
		}

		public String toString()
		{
			return "NodeObject{node=" + node + '}';
		}
	}

	/**
	 * Helper class. This class provides an interface for polymorphic operations.
	 */
	abstract static class GraphicalObject
	{
		/**
		 * Holds the index of the object's open event during processSweepEvents, and the stamp of
		 * the crossing query that last settled it during getCrossingCost.
		 */
		int sweepIndex;

		abstract double getCost(Edge edge, double x, double ymin, double ymax, OrthogonalPatternEdgeRouter router);

		abstract Event2 createEvent(boolean isOpen, double x);
	}

	/**
	 * Helper class. A sweep event marks where the interval of a graphical object starts or ends.
	 * Events are ordered by x coordinate; at equal x, open events come first.
	 */
	static class Event2 implements Comparable
	{
		final boolean isOpen;
		final double x;
		final double yBegin;
		final double yEnd;
		/**
		 * Number of objects open right after this event in list order, kept current by
		 * processSweepEvents and addEdgeEvents.
		 */
		int openEventCount;
		final GraphicalObject graphicalObject;

		Event2(boolean isOpen, GraphicalObject graphicalObject)
		{
			this(isOpen, 0.0, 0.0, 0.0, graphicalObject);
		}

		Event2(boolean isOpen, double x, double yBegin, double yEnd, GraphicalObject graphicalObject)
		{
			this.isOpen = isOpen;
			this.graphicalObject = graphicalObject;
			this.x = x;
			// yBegin ends up as the smaller bound whatever order the caller passes.
			if (yBegin < yEnd)
			{
				this.yBegin = yBegin;
				this.yEnd = yEnd;
			}
			else
			{
				this.yBegin = yEnd;
				this.yEnd = yBegin;
			}
		}

		public int compareTo(final Object o)
		{
			final Event2 otherEvent = (Event2) o;

			// At equal x opens come before closes, so at a shared position the open count first
			// rises for the opening object before it falls for the closing one.
			final int result = ArraySorter2.compare(this.x, otherEvent.x);
			if (result != 0)
			{
				return result;
			}
			if (this.isOpen)
			{
				return otherEvent.isOpen ? 0 : -1;
			}
			else
			{
				return otherEvent.isOpen ? 1 : 0;
			}
		}

		public String toString()
		{
			return "Event{" +
					"open=" + isOpen +
					", x=" + x +
					", yBegin=" + yBegin +
					", yEnd=" + yEnd +
					", openEventCount=" + openEventCount +
					", graphicalObject=" + graphicalObject +
					'}';
		}
	}

	/**
	 * Linked list of open objects in opening order plus a map from each object to its list cell,
	 * so removal needs no search; adding an object already present does nothing.
	 */
	private static class ActiveEventSet
	{

		final Map eventNodes;
		final Config activeEvents;

		ActiveEventSet()
		{
			eventNodes = new HashMap();
			activeEvents = new Config();
		}

		void clear()
		{
			eventNodes.clear();
			activeEvents.clear();
		}

		void add(final Object node)
		{
			if (!eventNodes.containsKey(node))
			{
				final ListCell e = activeEvents.addLast(node);
				eventNodes.put(node, e);
			}
		}

		void remove(final Object node)
		{
			if (eventNodes.containsKey(node))
			{
				final ListCell e = (ListCell) eventNodes.remove(node);
				activeEvents.removeCell(e);
			}
		}

		/*
		 * Iterates over the active objects in insertion order
		 */
		Iterator iterator()
		{
			return activeEvents.iterator();
		}

	}

	private static class Segment
	{
		private Point2 start;
		private Point2 end;

		/**
		 * Creates a new instance of Segment
		 */
		Segment(Point2 start, Point2 end)
		{
			this.start = start;
			this.end = end;
		}

		/**
		 * Returns whether the segment is vertical.
		 */
		private boolean isVertical()
		{
			// Exact comparison; a zero-length segment counts as vertical, and getDirectionIndex
			// then puts it in the last bucket.
			return start.getX() == end.getX();
		}

		/**
		 * Returns whether the segment is vertical and its end has a smaller y than its start.
		 */
		boolean isUpward()
		{
			return isVertical() && start.getY() > end.getY();
		}

		/**
		 * Returns whether the segment is vertical and its end has a greater y than its start.
		 */
		boolean isDownward()
		{
			return isVertical() && start.getY() < end.getY();
		}

		/**
		 * Returns whether the segment is not vertical and its end has a greater x than its start.
		 */
		boolean isRightward()
		{
			return !isVertical() && start.getX() < end.getX();
		}

		/**
		 * Returns whether the segment is not vertical and its end has a smaller x than its start.
		 */
		boolean isLeftward()
		{
			return !isVertical() && start.getX() > end.getX();
		}

		/**
		 * {@link #isUpward()} -&gt; 0, {@link #isDownward()} -&gt; 1, {@link #isLeftward()} -&gt; 2,
		 * otherwise 3
		 */
		int getDirectionIndex()
		{
			if (isUpward())
			{
				return 0;
			}
			if (isDownward())
			{
				return 1;
			}
			if (isLeftward())
			{
				return 2;
			}
			return 3;
		}
	}

}
