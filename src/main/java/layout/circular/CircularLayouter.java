/*
 * Arranges a graph's nodes on circles. A CircularGraph groups the nodes into sibling sets joined
 * by a spanning tree, and the core layouter draws each set as a circle around the origin. A
 * RadialLayout then places the tree's meta-nodes, each sized to its circle's bounding box.
 * layoutCore turns each circle by angles derived from its connecting edges (assignEdgeAngles,
 * spreadEdgeAngles, propagateAngles) and shifts members onto their meta-node's center. The fields
 * graph, nodeBoxes and coreLayouter are shared by all steps, and nodeBoxes must be filled by
 * applyLabelBoxes before restoreNodeBounds reads it.
 */
package layout.circular;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;

import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.NodeMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.geometry.BoundsProvider;
import app.geometry.GeometryUtils;
import app.geometry.IntervalSweep;
import app.geometry.NodeSize;
import app.geometry.Offset;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.AbstractLayouter;
import app.layout.ChainedLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.PortSource;
import y.layout.NodeBoxPolicy;
import y.layout.RoutingLayouter;
import app.layout.SelfLoopLayouter;
import layout.grouping.GroupingLayouter;
import layout.radial.RadialLayouter;
import app.layout.tree.TreeLayout;
import app.cursor.ArraySorter2;
import y.util.CircleIdHolder;
import app.cursor.Logger2;
import y.util.Maps;

/**
 *	Layouter that arranges the nodes of a graph on one or more circles.
 *	Each sibling set of a spanning tree is laid out by the core layouter,
 *	the resulting circles are then placed by a radial node placer.
 */
public class CircularLayouter extends AbstractLayouter
{
	/**
	 * Added before flooring in resizeNode, so a half-extent computed as 9.999999 by rounding
	 * becomes 10 instead of 9.
	 */
	private static final double EPSILON = 1.0E-5;
	/**
	 * Key of an optional data provider that assignCircleIds fills with each node's circle index,
	 * either as an int when it is a NodeMap or through CircleIdHolder values.
	 */
	public final static Object CIRCLE_ID_KEY = "y.layout.circular.CircularLayouter.CIRCLE_ID_HOLDER_DPKEY";

    /**
     * setLayoutMode maps MODE_DEFAULT to a BaseLayouter, MODE_CHILD_AWARE to an unseeded
     * CircularLayouter2 and MODE_ORIENTED to a seeded one; MODE_PARTITIONED has no branch there,
     * so it keeps the current core layouter.
     */
    public static final byte MODE_DEFAULT = 0;
    public static final byte MODE_CHILD_AWARE = 1;
    public static final byte MODE_ORIENTED = 2;
	public static final byte MODE_PARTITIONED = 3;

    public final static Object GROUPING_KEY = CircularGraph.GROUPING_KEY;

    public final static byte ORIENTATION_NONE = 0;
    public final static byte ORIENTATION_CLOCKWISE = 1;
    public final static byte ORIENTATION_COUNTER_CLOCKWISE = 2;

    private final static int ADJUST_INITIAL_ITERATIONS = 5;
    /**
     * Upper bound on the second, finer shrinking pass in placeChildGroups.
     */
    private final static int ADJUST_REFINE_ITERATIONS  = 10;

    /**
     * Upper bound on the first shrinking pass in placeChildGroups; the pass stops earlier at the
     * first collision.
     */
    private final static int PLACE_ITERATIONS = 20;
    /**
     * Scale applied per step to each member's offset from the circumcenter in the first pass, so a
     * member 100 units away moves to 90, then 81.
     */
    private final static double CHILD_SPACING_FACTOR = 0.9;

	/* the layout style of the whole graph */
	private byte layoutStyle = 0;

	/**
	 * Set at the start of doLayoutCore; every helper reads and writes node geometry through it, so
	 * they only work during a layout run.
	 */
	private LayoutGraph graph;

	/* in LayoutMode=MODE_DEFAULT, this is BaseLayouter
	   otherwise its a CircularLayouter2. */
	private BaseLayouter coreLayouter;

    /**
     * Lays out the sibling tree; its radius doubles as the node distance, and its spacing and
     * padding are copied into the CircularPlacer in configurePlacer.
     */
    private RadialLayout nodePlacer;

	private byte layoutMode = MODE_DEFAULT;

	private boolean useOrientation = false;
	private boolean sequentialEdges = true;
	private boolean usePartitions = false;



	/**
	 * Holds each node's size from before applyLabelBoxes enlarged it; created and disposed in
	 * doLayoutCore and read back by restoreNodeBounds.
	 */
	private NodeMap nodeBoxes;
	/**
	 * resizeNode scales a square of side s by this, so the node's side becomes the diameter of the
	 * circle through the square's corners.
	 */
	private static final double SQRT2 = Math.sqrt(2.0);



	public boolean getUsePartitions()
	{
		return usePartitions;
	}

	/**
	 * When true, hasGroupedNodes always reports true and a label map of labels outside their node
	 * boxes is built and used in collision checks.
	 */
	public void setUsePartitions(boolean usePartitions)
	{
		this.usePartitions = usePartitions;
	}

	public boolean getSequentialEdges()
	{
		return(sequentialEdges);
	}

	/**
	 *  If this property is set to false, then the edges get routed
	 *  with additional information about the circles.
	 *
	 * @param seqMode the default is true
	 */
	public void setSequentialEdges(boolean seqMode)
	{
		// False makes layoutCore run the extra CircularPlacer pass with multi-edge routes and
		// label offsets.
		sequentialEdges = seqMode;
	}

	public boolean getUseOrientation()
	{
		return(useOrientation);
	}

	/**
	 *  If this property is set to true, then the layout takes
	 *  the direction of the connecting edges into account.
	 *
	 * @param useOrientation the default is false
	 */
	public void setUseOrientation(boolean useOrientation)
	{
		// Forwarded to the core layouter and node placer at the start of every doLayoutCore; it
		// also enables the edge angle computation and the final back-rotation in layoutCore.
		this.useOrientation = useOrientation;
	}

    /**
     * Creates a new CircularLayouter instance.
     *
     */
    public CircularLayouter()
    {
		super();
		// The field initializer has already set layoutMode to MODE_DEFAULT here, so only the
		// BaseLayouter branch runs at construction.
		if(layoutMode == MODE_DEFAULT)
		  coreLayouter = new BaseLayouter();
		if(layoutMode == MODE_CHILD_AWARE)
		{
		  coreLayouter = new CircularLayouter2();
		  ((CircularLayouter2)coreLayouter).setSeeded(false);
		}
		if(layoutMode == MODE_ORIENTED)
		{
		  coreLayouter = new CircularLayouter2();
		  ((CircularLayouter2)coreLayouter).setSeeded(true);
		}
        nodePlacer = new RadialLayout();

   	    ((SelfLoopLayouter) getSelfLoopLayouter()).setLoopMode((byte) 1);

   	    // Grouping is switched off on the layout stage, but only when that stage is a
   	    // GroupingLayouter.
   	    ChainedLayouter plManager = getLayoutStage();
   		if (plManager instanceof GroupingLayouter)
   		((GroupingLayouter)plManager).setGrouping(false);
	}

    //////////////////////////////////////////////////////////////////
    //              Layout parameters
    //////////////////////////////////////////////////////////////////

    /**
     * Sets the radius used by the node placer.
     *
     * @param dist the distance of the nodes.
     */
    public void setNodeDistance (int dist)
    {
		nodePlacer.setRadius (dist);
    }

    /**
     * Gets the radius used by the node placer.
     *
     * @return The distance value previously set by setNodeDistance.
     * @see #setNodeDistance(int)
     */
    public int getNodeDistance()
    {
		// The radius is a double and the cast truncates it, so a radius of 12.7 is reported as 12.
		return((int) nodePlacer.getRadius());
    }

    /**
     * Sets the layout style used to build the spanning tree.
     */
    public void setLayoutStyle(byte layoutStyle)
    {
		this.layoutStyle = layoutStyle;
    }

    /**
     * Returns the layout style used to run the algorithm.
     *
     * @see #setLayoutStyle(byte)
     */
    public byte getLayoutStyle()
    {
    	return layoutStyle;
    }

	/**
	 *   BaseLayouter returns this, if layoutMode is MODE_DEFAULT.
	 *   CircularLayouter2 returns this in all remaining cases.
	 */
	public BaseLayouter getCoreLayouter()
	{
		return coreLayouter;
	}

	public TreeLayout getNodePlacer()
	{
		return(nodePlacer);
	}

	public byte getLayoutMode()
	{
		return(layoutMode);
	}

	/** select the layout mode (MODE_DEFAULT, MODE_CHILD_AWARE or MODE_ORIENTED) */
	public void setLayoutMode(byte layoutMode)
	{
		// A new core layouter is built even when the mode does not change.
		this.layoutMode = layoutMode;

		if(layoutMode == MODE_DEFAULT)
		{
		  coreLayouter = new BaseLayouter();
		}
		if(layoutMode == MODE_CHILD_AWARE)
		{
		  coreLayouter = new CircularLayouter2();
		  ((CircularLayouter2)coreLayouter).setSeeded(false);
		}
		if(layoutMode == MODE_ORIENTED)
		{
		  coreLayouter = new CircularLayouter2();
		  ((CircularLayouter2)coreLayouter).setSeeded(true);
		}
	}

    //////////////////////////////////////////////////////////////////
    //                   LAYOUT
    //////////////////////////////////////////////////////////////////


    /**
     * Whether this layouter is able to draw the specified configuration of the
     * graph.
     *
     * @param graph the graph to be drawn.
     * @return true since this layouter can draw all graphs.
     */
    public boolean canLayoutCore(LayoutGraph graph){return true;}

	/**
	 * With a tree, all graph nodes are hidden and one sibling set is shown at a time, so
	 * graph.nodes() yields just that set and its nodes get IDs 0, 1, 2 and so on in tree-node
	 * order. Without a tree every node gets 0. Values of a non-NodeMap provider that are not
	 * CircleIdHolder objects are left alone, and unhideAll restores the graph at the end.
	 */
	private void assignCircleIds(LayoutGraph graph, CircularGraph cgraph)
	{
		DataMap circleIdMap = graph.getDataProvider(CIRCLE_ID_KEY);
		if(circleIdMap != null)
		{
			int ID = 0;
			boolean isIndexed = circleIdMap instanceof NodeMap;
			Object o;
			if(cgraph != null)
			{
				// get a circleID for each group of siblings
				cgraph.hideAll();

				NodeCursor nc = cgraph.nodes();
				for(; nc.ok(); nc.next(),ID++)
				{
					Node rep = nc.node();
					cgraph.showMembers(rep);
					// assign the circleID to the nodes of the graph
					NodeCursor nc2 = graph.nodes();
					for(; nc2.ok(); nc2.next())
					{
						Node v = nc2.node();
						if(isIndexed)
							((NodeMap)circleIdMap).setInt(v, ID);
						else{
							o = circleIdMap.get(v);
							if(o instanceof CircleIdHolder)
							((CircleIdHolder)o).setCircleId(ID);
						}
					}
					cgraph.hideMembers(rep);
				}
				cgraph.unhideAll();
			}
			else
			{
				NodeCursor nc = graph.nodes();
				for(; nc.ok(); nc.next())
				{
					Node v = nc.node();
					if(isIndexed)
						((NodeMap)circleIdMap).setInt(v, ID);
					else{
						o = circleIdMap.get(v);
						if(o instanceof CircleIdHolder)
							((CircleIdHolder)o).setCircleId(ID);
					}
				}
			}
		}
	}


	/**
	 * True when partitions are enabled or any node has a NodeBoxPolicy other than NONE; with no
	 * policy provider the answer is false.
	 */
	private boolean hasGroupedNodes(LayoutGraph graph)
	{
		if(usePartitions)
		  return(true);
		DataMap gmap = graph.getDataProvider(NodeBoxPolicy.DPKEY);
		if(gmap != null)
		{
			NodeCursor nc = graph.nodes();
			for(; nc.ok(); nc.next())
			{
				NodeBoxPolicy policy = (NodeBoxPolicy)gmap.get(nc.node());
				if(policy != null && !policy.equals(NodeBoxPolicy.NONE))
					return(true); // we have found a node with a flag
			}
		}
		return(false);
	}



    public void doLayoutCore(LayoutGraph originalGraph)
    {
		// Graphs with fewer than two nodes are left untouched, and nodeBoxes is not even created
		// for them.
		if(originalGraph.nodeCount()<2)
		  return;
		this.graph = originalGraph;

		coreLayouter.setUseOrientation(useOrientation);
		nodePlacer.setUseOrientation(useOrientation);

   		// Created for both branches below so that applyLabelBoxes can record original sizes; it is
   		// disposed at the end of this method.
   		this.nodeBoxes = originalGraph.createNodeMap();
   		// Style 3 lays out the whole graph as one circle with no sibling tree, so every node later
   		// receives circle ID 0.
   		if (getLayoutStyle() == 3){
			// With partitions off the map is empty, so collision checks see node boxes only.
			NodeMap labelMap = usePartitions ? createLabelMap() : Maps.createNodeMap();
			// Nodes are enlarged to cover their policy boxes and outside labels before the core
			// layout, and are shrunk back to their saved sizes right after it, before the groups
			// are tightened.
			if(hasGroupedNodes(originalGraph))
				applyLabelBoxes(labelMap, true);
			coreLayouter.doLayout(originalGraph);
			if(hasGroupedNodes(originalGraph))
			{
				restoreNodeBounds();
				NodeList nodes = new NodeList(originalGraph.nodes());
				NodeList results = nodes;
				// A CircularLayouter2 reports which nodes to move as a group; otherwise all nodes
				// are moved.
				if(coreLayouter instanceof CircularLayouter2)
					results = ((CircularLayouter2)coreLayouter).getResultNodes();

				placeChildGroups(results, nodes, labelMap);
			}

			assignCircleIds(originalGraph, null);

    		if(BaseLayouter.flowFlag)
    			layoutCore();
   		}
   		else layoutCore();
   		originalGraph.disposeNodeMap(nodeBoxes);
    }

	/**
	 * Each node gets a Config holding the labels whose bounds reach outside its rectangle, wrapped
	 * as NodeLabel so they are stored relative to the node center and follow the node. Labels
	 * fully inside the node are skipped, since the node box already covers them.
	 */
	private NodeMap createLabelMap()
	{
		NodeMap labelMap = Maps.createNodeMap();
		NodeCursor nodes = graph.nodes();
		for(; nodes.ok(); nodes.next())
		{
			Node v = nodes.node();
			Rectangle2 nodebox = graph.getRectangle(v);
			PortSource[] boxes = graph.getNodeLabels(v);
			Config cfg = new Config();
			for(int i=0; i<boxes.length;i++)
			{
				Rectangle2 box = boxes[i].getBounds();
				if(!nodebox.containsRectangle(box))
					cfg.add(new NodeLabel(null, v, box));
			}
			labelMap.set(v, cfg);
		}
		return(labelMap);
	}

	private void placeChildGroups(NodeList group, NodeList all, NodeMap labelMap)
	{
		// Fewer than two nodes means nothing to shrink; it also guarantees that
		// computeCircumcenter gets at least two nodes and returns a point.
		if(group.size()<2) return;

		// Marks the nodes that may move; every other node in all serves only as a fixed obstacle.
		NodeMap nodeMap = Maps.createNodeMap();
		for(NodeCursor nc = group.nodes();nc.ok();nc.next())
			nodeMap.setBool(nc.node(), true);

		Point2 start = computeCircumcenter(group.nodes(), graph);

		Point2 firstChild = graph.getCenter(group.firstNode());
		// The first node's distance from the circumcenter sets the step of the second pass below.
		double radius = Point2.distance(start, firstChild);

		// shrink the group until it collides, then restore the last positions
		NodeMap translate = Maps.createNodeMap();
		// Each trial saves the current centers in translate and then moves the nodes, so after a
		// collision the saved centers are the last positions that did not collide. With start at
		// the origin and factor 0.9, a node at 100 moves to 90, then 81; if 81 collides, 90 is
		// restored. After the full number of trials without a collision, the last move is undone
		// too.
		for(int i=0; i<PLACE_ITERATIONS; i++)
		{
			if(tryPlaceChildren(all, nodeMap, labelMap, start,
				CHILD_SPACING_FACTOR, translate))
				break;
		}

		applyCenters(group, translate);

		// Factor that shortens the first node's distance by about 5 units: a radius of 100 gives
		// 0.95. Later steps reuse the factor, so they shrink by 5 percent rather than by 5 units.
		double radiusFactor = 1.0 - 5.0/radius;
		for(int i=0; i<ADJUST_REFINE_ITERATIONS; i++)
		{
			if(tryPlaceChildren(all, nodeMap, labelMap, start, radiusFactor, translate))
				break;
		}
		applyCenters(group, translate);
	}


	/**
	 * Moves each node to the center saved in translate; it relies on tryPlaceChildren having
	 * stored a center for every node in the list.
	 */
	private void applyCenters(NodeList all, NodeMap translate)
	{
		NodeCursor nc = all.nodes();
		for(; nc.ok(); nc.next())
		{
			Node v = nc.node();
			Point2 center = (Point2)translate.get(v);
			graph.setCenter(v,center);
		}
	}


	/**
	 * Grows the rectangle by offset on every side: (0,0,10,20) with offset 3 becomes
	 * (-3,-3,16,26).
	 */
	private static Rectangle2 inflateRect(Rectangle2 rect,	double offset)
	{
		return new Rectangle2(
			rect.getX() - offset,
			rect.getY() - offset,
			rect.getWidth() + 2 * offset,
			rect.getHeight() + 2 * offset);
	}

	/**
	 *  moves the nodes of <code>nodeMap</code> and returns whether
	 *  any of them collides with another node or label.
	 */
	private boolean tryPlaceChildren(NodeList all, NodeMap nodeMap,
		NodeMap labelMap, Point2 start, double sizeFactor, NodeMap translate)
	{
		// Labels use the node spacing capped at 2: a spacing of 10 gives 2, while a spacing of 1
		// stays 1.
		double nodeSpacing = coreLayouter.getNodeSpacing();
		double minSpacing = Math.min(nodeSpacing, 2.0);
		Config items = new Config();
		Rectangle2 bounds;
		for(NodeCursor nc = all.nodes(); nc.ok(); nc.next())
		{
			Node v = nc.node();

			// Only movable nodes are moved, to (center - start) * sizeFactor, after their current
			// center is saved in translate.
			if(nodeMap.getBool(v))
			{
				Point2 center = graph.getCenter(v);
				translate.set(v,center);
				Point2 off = new Point2((center.getX() - start.getX()) * sizeFactor,
					(center.getY()- start.getY()) * sizeFactor);
				graph.setCenter(v, off);
			}
			// Every node's box is added, movable or not, so moved nodes are checked against fixed
			// ones as well.
			bounds = NodeBoxPolicy.boxOf(graph, v);
			// The inflated box is passed as the item's bounds, which the sweep uses to find
			// candidate pairs. The plain box is passed as the expanded box, which
			// CollisionDetector measures.
			items.add(new BoxItem(inflateRect(bounds, nodeSpacing * 0.5), bounds, v, BoxItem.KIND_NODE));

			Config cfg = (Config)labelMap.get(v);
			if(cfg != null)
			{
				for(NodeIterator nit = cfg.cursor(); nit.ok(); nit.next())
				{
					bounds = ((NodeLabel)nit.current()).getAbsoluteBox();
					items.add(new BoxItem(
						inflateRect(bounds, minSpacing*0.5), bounds, v, BoxItem.KIND_EDGE));
				}
			}
		}
		// Node pairs must stay nodeSpacing apart, and pairs involving a label minSpacing apart.
		CollisionDetector cd = new CollisionDetector(nodeSpacing, minSpacing, nodeMap);
		IntervalSweep.sweepIntervals(items, cd);
		return(cd.hasCollision());
	}

	/**
	 *  compute the circumcenter of the (up to three) first nodes
	 *  in <code>order</code>
	 */
	private static Point2 computeCircumcenter(NodeCursor order, LayoutGraph graph)
	{
		// Two nodes give their midpoint. Three or more give the intersection of the perpendicular
		// bisectors of AB and BC, which is equally far from a, b and c. For a=(0,0), b=(2,0),
		// c=(0,2) the bisectors meet at (1,1), at distance √2 from each point. The cursor is
		// advanced, so the caller must pass a fresh one.
		if(order.size()<2)
			return(null);
		if(order.size()==2) // just compute the center point
		{
			 Point2 a = graph.getCenter(order.node());
			 order.next();
			 Point2 b = graph.getCenter(order.node());
			 return(Point2.midpoint(a,b));
		}
		Point2 a = graph.getCenter(order.node());
		order.next();
		Point2 b = graph.getCenter(order.node());
		order.next();
		Point2 c = graph.getCenter(order.node());
		Point2 midAB = Point2.midpoint(a,b);
		Point2 midBC = Point2.midpoint(b,c);
		Offset offsAB = Offset.orthogonal(new Offset(a,b));
		Offset offsBC = Offset.orthogonal(new Offset(b,c));
		return(
		  GeometryUtils.rayIntersection(midAB, offsAB, midBC, offsBC));
	}


    /**
    The core algorithm.
    */
	    void layoutCore()
	    {
	    	EdgeRouteUtils.resetEdges(graph);
	    	EdgeRouteUtils.resetEdgeBends(graph, true);

	    	CircularGraph tree = new CircularGraph(graph);
			/* get spanning tree. */
	    	tree.buildTree(layoutStyle);

			// Circle IDs are assigned per sibling set right after the tree is built.
			assignCircleIds(graph, tree);

			NodeMap labelMap = usePartitions ? createLabelMap() : Maps.createNodeMap();
			if(hasGroupedNodes(graph))
				applyLabelBoxes(labelMap, true);


	    	/* the root of the sibling tree */
	    	Node rootSibling = tree.getRoot();

			// Per tree edge, the direction of the edge from its source's barycenter in radians;
			// filled only when orientation is used.
			EdgeSet large1 = tree.createEdgeMap();
			if(useOrientation)
				computeEdgeAngles(tree, large1);

			// For tree nodes laid out by a CircularLayouter2, holds the node list it reported,
			// used later as the group to shrink.
			NodeMap group2collapsed = tree.createNodeMap();
			// With everything hidden, showMembers makes graph contain just one sibling set, so
			// coreLayouter.doLayout(graph) lays out only that set around the origin.
			tree.hideAll();
	    	/* for each node in the tree, lay out the members of its sibling
	    	set and give the tree node the size of the result. */
			NodeCursor s2 = tree.nodes();
	    	for(; s2.ok(); s2.next())
	    	{
				Node rep = s2.node();
				tree.showMembers(rep);
				if(graph.numberOfNodes()>1)
				{
					if(coreLayouter instanceof CircularLayouter2)
						((CircularLayouter2)coreLayouter).setFixedNodes(tree.getFixedNodes(rep));
					if(useOrientation)
					{
						if(rep == rootSibling)
						{
							coreLayouter.setStartAngle(0.0);
						}
						else
						{
							// The start angle is derived from the incoming tree edge's angle,
							// normalized to [0, 2π). An angle of π/2 gives π - π/2 = π/2, and an
							// angle of exactly 0 takes the else branch and gives -π.
							double angle = large1.getDouble(rep.firstInEdge());
							angle = normalizeAngle(angle);

							double sAngle;
							if(angle > 0.0)
							{
								sAngle = Math.PI - angle;
								if(BaseLayouter.flowFlag)
								  sAngle = -Math.PI - angle;
							}
							else{
								sAngle = - Math.PI - angle;
							}
							coreLayouter.setStartAngle(sAngle);
						}
					}
					// The step shrinks as the set grows: four members give π/4.
					coreLayouter.setAngleIncrement(Math.PI / graph.numberOfNodes());
					coreLayouter.doLayout(graph);
					// The meta-node takes the bounding box of its laid-out set, so the radial
					// placer reserves that much room.
					Rectangle box = graph.getBoundingBox();
					tree.setSize(rep, box.width, box.height);
					if(coreLayouter instanceof CircularLayouter2)
					{
						NodeList rl = ((CircularLayouter2)coreLayouter).getResultNodes();
						group2collapsed.set(rep, rl);
					}
				}
				else if(graph.numberOfNodes() == 1)
				{
					Node child = graph.firstNode();
					NodeSize ns = graph.getSize(child);
					tree.setSizeFrom(rep, ns);
					graph.setCenterCoords(child, 0.0, 0.0);
					if(BaseLayouter.flowFlag)
					  tree.setSize(rep, 1, 1);
				}
				else tree.setSize(rep, 1, 1); // leaf found...
				tree.hideMembers(rep);
	    	}
	    	tree.unhideAll();

	    	// Despite its name, this holds each tree node's entry angle in degrees, written by
	    	// assignEdgeAngles.
	    	NodeMap sibling2members = tree.createNodeMap();
			EdgeSet large2 = tree.createEdgeMap();
			assignOwners(tree, large2, sibling2members);

			/* compute the new angular order for each of the nodes */
			setAngleComparators(tree, large2, large1, rootSibling);

	    	// The returned angle is the rotation applied to the root's edges; it is undone after
	    	// placement when orientation is used.
	    	double rotationAngle = spreadEdgeAngles(tree, rootSibling, large2, large1);
	    	/* perform the actual placement of the sibling nodes*/
	    	nodePlacer.initialize(large2, sibling2members);
	    	if( useOrientation )
	    	{
				nodePlacer.setNodeValues(large1);
	    	}
	    	nodePlacer.doLayout(tree);

	    	/* rotate the children around the center of each node
	    	according to the computed angles */
	    	propagateAngles(tree, rootSibling, sibling2members);

	    	/* rotate the whole drawing back around the center of the root's members */
	    	if( useOrientation && rotationAngle != 0.0)
	    	{
				// The drawing is moved so the root members' center is at the origin, graph and
				// tree are both rotated by -rotationAngle, and then everything is moved back.
				Rectangle2D bb =	EdgeRouteUtils.nodesBounds(graph,
					tree.getMembers(rootSibling).nodes());
				double cx = bb.getCenterX();
				double cy = bb.getCenterY();
				RadialLayouter rl = new RadialLayouter();

				RadialLayouter.translateGraph(graph, -cx, -cy);
				RadialLayouter.translateGraph(tree, -cx, -cy);
				rl.setMode(2);
				rl.setRotationAngle(-rotationAngle);
				rl.doLayout(graph);
				rl.doLayout(tree);
				RadialLayouter.translateGraph(graph, cx, cy);
				RadialLayouter.translateGraph(tree, cx, cy);
			}


			// Sizes enlarged for grouping are restored first, then every sibling set with more
			// than one member is pulled together, and adjustChildren refits each meta-node around
			// its members.
			if(hasGroupedNodes(graph))
			{
				restoreNodeBounds();
		   		NodeCursor nc = tree.nodes();
		   		for(; nc.ok(); nc.next())
		   		{
					Node rep = nc.node();
					NodeList members = tree.getMembers(rep);
					int s = members.size();
					if(s>1){
						NodeList all;
						if(group2collapsed.get(rep) != null)
							all = (NodeList)group2collapsed.get(rep);
						else
							all = members;
						placeChildGroups(all, members, labelMap);
					}
				}
				adjustChildren(tree);
			}
			tree.disposeNodeMap(group2collapsed);

			/* now translate all nodes of each expanded sibling set to the center of
			 the corresponding meta-node in the sibling graph. */

			NodeCursor nc = tree.nodes();
			// Members are still relative to the origin here, so adding the meta-node center makes
			// them absolute: a member at (10,-5) in a set centered at (200,50) lands at (210,45).
			for(; nc.ok(); nc.next())
			{
				Node rep = nc.node();
				Point2 center = tree.getCenter(rep);
				for(NodeCursor nc2 = tree.getMembers(rep).nodes(); nc2.ok(); nc2.next())
				{
					Node v = nc2.node();
					graph.setCenterCoords(v, center.getX() + graph.getCenterX(v), center.getY() + graph.getCenterY(v));
				}
			}

    		if(!sequentialEdges)
    		{
				// Custom node boxes are applied without labels and are undone at the end of this
				// block.
				boolean restore = NodeBoxPolicy.hasCustomBoxes(graph);
				if(restore)
				  applyLabelBoxes(null, false);
	    		/* remember the centers of the tree nodes, the members are
	    		moved along with them afterwards */
				NodeMap nodeCenters = tree.createNodeMap();
				for(NodeCursor nc2 = tree.nodes(); nc2.ok(); nc2.next())
				{
					Node v = nc2.node();
					nodeCenters.set(v, tree.getCenter(v));
				}
				NodeMap nodeShapes = tree.createNodeMap();
				// These maps are attached under string keys for the duration of configurePlacer
				// and are removed and disposed at the end of the block.
				tree.addDataProvider("NODE_SHAPE_DP", nodeShapes);

				NodeMap node2labels = tree.createNodeMap();
				tree.addDataProvider("NODE_TO_LABEL_BOXES", node2labels);
				for(nc = tree.nodes(); nc.ok(); nc.next())
				{
					Node v = nc.node();
					if(BaseLayouter.flowFlag) break;
		    	 	// Meta-nodes with custom boxes or several members are enlarged to enclose
		    	 	// their members and get shape 1; all others get shape 0.
		    	 	if(restore || tree.getMembers(v).size()>1)
					{
						updateNodeSize(v, tree, graph);
						nodeShapes.setInt(v, 1);
	    	    		if(BaseLayouter.flowFlag)
						  nodeShapes.setInt(v, 0);
					}
					else
					  nodeShapes.setInt(v, 0);
					node2labels.set(v, new Config());
				}
				EdgeSet multiEdges = tree.createEdgeMap();
				tree.addDataProvider("EDGE_TO_MULTI_EDGES", multiEdges);
				// For each tree edge, the first represented edge picks the endpoints: the original
				// end whose representative is the tree edge's source becomes the source point, and
				// the other end the target point. Each represented edge then adds a MultiEdgeRoute
				// between its own endpoint centers, chosen the same way; the for(;;) body runs
				// once.
				for(EdgeCursor ec = tree.edges();ec.ok(); ec.next())
				{
					Edge e = ec.edge();
					EdgeList m = tree.getRepresentedEdges(e);
					if(m == null || m.isEmpty())
						continue;
					Edge represented = m.firstEdge();
					Node s = e.source();
					Node t = tree.getRepresentative(represented.source());
					for(;;)
					{
						Node u1 = s == t ? represented.source(): represented.target();
						Node v1 = e.target() == tree.getRepresentative(represented.
							target()) ? represented.target() : represented.source();
						tree.setSourcePoint(e,graph.getCenter(u1));
						tree.setTargetPoint(e,graph.getCenter(v1));

						Config edges = new Config();
						for(EdgeCursor ec2 = m.edges(); ec2.ok(); ec2.next())
						{
							Edge represented2 = ec2.edge();
							s = e.source();
							t = tree.getRepresentative(represented2.source());
							if(BaseLayouter.flowFlag) break;
							Node u2 = s == t ? represented2.source(): represented2.target();
							Node v2 = e.target() == tree.getRepresentative(represented2.
								target()) ? represented2.target() : represented2.source();
							edges.add(new CircularPlacer.MultiEdgeRoute(e,graph.getCenter(u2),graph.getCenter(v2)));
						}
						multiEdges.set(e, edges);
						break;
					}
				}

				// Label boxes are stored relative to the representative meta-node's center: a
				// label at (120,80) under a center of (100,100) is stored at (20,-20).
				if(usePartitions)
				{
	   		 		NodeCursor nc3 = graph.nodes();
		   			for(; nc3.ok(); nc3.next())
		   			{
			   				Node v = nc3.node();
			   				Config children = (Config)labelMap.get(v);
			   				if(children == null)
								continue;
			   				Node coreNode = tree.getRepresentative(v);
			   				Point2 parentCenter = tree.getCenter(coreNode);
							for(NodeIterator nit = children.cursor();nit.ok();nit.next())
							{
								NodeLabel nl = (NodeLabel)nit.current();
								Rectangle2 r = nl.getAbsoluteBox();
								Rectangle2 offs = new Rectangle2(
									r.getX()-parentCenter.getX(),
									r.getY()-parentCenter.getY(),
									r.getWidth(),
									r.getHeight());
								Config cfg = (Config)node2labels.get(coreNode);
								cfg.add(offs);
							}
						}
					}
				configurePlacer(tree,nodePlacer);

				NodeCursor nc3 = tree.nodes();
				Node representative = null;
				Object o1 = null;
					// Each member moves by the same amount as its meta-node: a saved center of
					// (100,100) now at (130,90) shifts every member by (30,-10).
					while(nc3.ok())
					{
						Node v = nc3.node();
						o1 = nodeCenters.get(v);
						representative = v;
						{
							/* move the members along with their tree node */
							Point2 translate = (Point2)o1;
							double transX = tree.getCenterX(representative) - translate.getX();
							double transY = tree.getCenterY(representative) - translate.getY();
							NodeList member = tree.getMembers(representative);
							NodeCursor nc2 = member.nodes();
							for(; nc2.ok(); nc2.next())
							{
								Node v2 = nc2.node();
								graph.setCenterCoords(v2, transX + graph.getCenterX(v2), transY + graph.getCenterY(v2));
							}
						}
						nc3.next();
					}

				if(restore)
				  restoreNodeBounds();
				tree.disposeNodeMap(nodeCenters);
				tree.removeDataProvider("NODE_SHAPE_DP");
				tree.disposeNodeMap(nodeShapes);
				tree.removeDataProvider("NODE_TO_LABEL_BOXES");
				tree.disposeNodeMap(node2labels);
				tree.removeDataProvider("EDGE_TO_MULTI_EDGES");
				tree.disposeEdgeMap(multiEdges);
    		}
    		tree.dispose();
	    }



		/**
		 * Grows the meta-node to a square of side twice the largest distance from its center to
		 * any member corner. It never shrinks below the current width or height, and resetting the
		 * saved center keeps the node centered whichever corner setSize keeps fixed.
		 */
		private static void updateNodeSize(Node v, CircularGraph tree, LayoutGraph graph)
		{
			Point2 center = tree.getCenter(v);
			double maxDist = 0.0;
			NodeList member = tree.getMembers(v);
			NodeCursor nc2 = member.nodes();
			for(; nc2.ok(); nc2.next())
			{
				Node v2 = nc2.node();
				Rectangle2 box = graph.getRectangle(v2);
				maxDist = Math.max(maxDist, maxCornerDistance(box, center));
	  		 		if(BaseLayouter.flowFlag) break;
			}
			tree.setSize(v, Math.max(tree.getWidth(v),2.0 * maxDist),
				Math.max(tree.getHeight(v),2.0 * maxDist));
			tree.setCenter(v,center);
		}

		/**
		 * Largest distance from p to the four corners: for box (0,0,6,8) and p at (0,0), the
		 * bottom-right corner gives 10.
		 */
		private static double maxCornerDistance(Rectangle2 box, Point2 p)
		{
			Point2 tl = box.getLocation();
			Point2 br = new Point2(
				box.getX()+box.getWidth(),
				box.getY()+box.getHeight());
			Point2 bl = new Point2(
				box.getX(),
				box.getY()+box.getHeight());
			Point2 tr = new Point2(
				box.getX()+box.getWidth(),
				box.getY());
			return Math.max(Math.max(Math.max(Point2.distance(p, tl), Point2.distance(p, br)),
			 Point2.distance(p, bl)), Point2.distance(p, tr));
		}

	/**
	 * Grows each node to cover its NodeBoxPolicy box plus, when labelMap is given, its outside
	 * labels. Every node's original size is saved in nodeBoxes, resized or not, so
	 * restoreNodeBounds can reset all of them; only nodes whose union differs in width or height
	 * are resized.
	 */
	private void applyLabelBoxes(NodeMap labelMap, boolean resize)
	{
		NodeCursor nc = graph.nodes();
		for(; nc.ok(); nc.next())
		{
			Node graphNode = nc.node();
			Rectangle2 union = NodeBoxPolicy.boxOf(graph, graphNode);
			if(labelMap != null && labelMap.get(graphNode) != null)
			{
				for(Iterator it = ((Config)labelMap.get(graphNode)).iterator();it.hasNext();)
				{
					if(BaseLayouter.flowFlag) break;
					NodeLabel nl = (NodeLabel)it.next();
					union =
						BoundingBoxes.union(union, nl.getAbsoluteBox());
				}
			}
			NodeSize size = graph.getSize(graphNode);
			nodeBoxes.set(graphNode, size);
			if(union.getWidth() != size.getWidth() ||
				union.getHeight() != size.getHeight())
			{
				resizeNode(graphNode, union, graph, resize);
			}
		}
	}

	/**
	 * Half-extents are measured from the unchanged center to the farthest side, so the node covers
	 * the box even when the box is off-center. With center (10,10) and box (0,5,30,10), dx is 20
	 * and dy is 5. setCorrect gives a square of 40·√2 ≈ 56.57; otherwise the size is 40×10.
	 */
	private static void resizeNode(Node graphNode,Rectangle2 box, LayoutGraph graph, boolean setCorrect)
	{
		Point2 center = graph.getCenter(graphNode);
		double dx = Math.floor(Math.max(center.getX()-box.getX(),
			box.getX()+box.getWidth()-center.getX())+EPSILON);
		double dy = Math.floor(Math.max(center.getY()-box.getY(),
			box.getY()+box.getHeight()-center.getY())+EPSILON);
		if(setCorrect)
		{
			double actualSize = Math.max(dx,dy)*2.0;
			graph.setSize(graphNode, SQRT2*actualSize, SQRT2*actualSize);
			if(BaseLayouter.flowFlag)
    			graph.setSize(graphNode, dx*2.0, dy*2.0);
		}
		else graph.setSize(graphNode, dx*2.0, dy*2.0);
		graph.setCenter(graphNode,center);
	}

	/**
	 * Resets each node to its saved size while keeping its center; nodeBoxes must already hold an
	 * entry per node.
	 */
	private void restoreNodeBounds()
	{
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
  	 	{
  	 		if(BaseLayouter.flowFlag) break;
	  		Node n2 = nc.node();
	  		Point2 center = graph.getCenter(n2);
	  		graph.setSizeFrom(n2, (NodeSize)nodeBoxes.get(n2));
	  		graph.setCenter(n2,center);
  	 	}
	}

	/**
	 * Members are still relative to their meta-node, so their boxes are shifted by the parent
	 * center before the union. The meta-node is fitted to that union, and members are shifted by
	 * the old center minus the new one. Once the new center is added later, members end up where
	 * they were under the old center: an old center (100,100) and a new one (110,95) shift members
	 * by (-10,5).
	 */
	private void adjustChildren(CircularGraph tree)
	{
		for(NodeCursor nc = tree.nodes(); nc.ok(); nc.next())
		{
			Node parent = nc.node();
			Point2 parentCenter = tree.getCenter(parent);
			NodeList children = tree.getMembers(parent);
			Rectangle2 bbox = null;
			for(NodeCursor nc2 = children.nodes(); nc2.ok(); nc2.next())
			{
				Node child = nc2.node();
				bbox = BoundingBoxes.union(bbox,
				 translatedLabelBox(child, parentCenter));
			}
			tree.setSizeFrom(parent, bbox);
			tree.setLocation(parent,bbox.getLocation());
			double dx = parentCenter.getX() - tree.getCenterX(parent);
			double dy = parentCenter.getY() - tree.getCenterY(parent);
			for(NodeCursor nc2 = children.nodes(); nc2.ok(); nc2.next())
			{
				Node child = nc2.node();
				Point2 center = graph.getCenter(child);
				double x = center.getX() + dx;
				double y = center.getY() + dy;
				graph.setCenterCoords(child,x,y);
			}
		}
	}

	private Rectangle2 translatedLabelBox(Node v, Point2 parentCenter)
	{
		Rectangle2 relbox = graph.getRectangle(v);
		return new Rectangle2(
			parentCenter.getX()+relbox.getX(),
			parentCenter.getY()+relbox.getY(),
			relbox.getWidth(),
			relbox.getHeight());
	}

	/**
	 * The second apply starts from the tree positions left by the first.
	 */
	private void configurePlacer(CircularGraph tree, RadialLayout nodePlacer)
	{
		CircularPlacer placer = new CircularPlacer();
		placer.setSpacing(nodePlacer.getSpacing());
		placer.setPadding(nodePlacer.getPadding());
		placer.apply(tree);
		placer.apply(tree);
	}


	/**
	 * First pass: each tree node's position is the barycenter of its members; a tree node without
	 * members gets the mean of its neighbours' barycenters, computed on demand. Second pass: each
	 * outgoing edge gets the direction from the node's position to the target's position. The
	 * angle is lifted by 2π when below the direction to the parent (π for the root), so angles
	 * grow from the parent side: a reference of π/2 and a target at -π/2 give 3π/2.
	 */
	private void computeEdgeAngles(CircularGraph graph, EdgeSet large1)
	{
	   	/* compute the barycenter of the members of each tree node; tree nodes
	   	without members get the mean of the barycenters of their neighbours */
   		Point2[] pos = new Point2[graph.numberOfNodes()];
   		NodeCursor s1 = graph.nodes();
   		Point2 p_v = null;
   		Node v = null;
   		for(; s1.ok(); s1.next())
   		{
	  		v = s1.node();
	  		NodeList m_v = graph.getMembers(v);
	  		p_v = pos[v.index()];
	  		if(p_v == null)
	  		{
	  			if(m_v.size()>0)
	  				pos[v.index()] = computeBarycenter(m_v);
	  			else{
	  				int degree = 0;
					double epvx = 0.0;
					double epvy = 0.0;
	  				EdgeCursor ec = v.edges();
					for(;ec.ok();ec.next(),++degree)
					{
						Edge e = ec.edge();
						Node u = e.opposite(v);
						p_v = pos[u.index()];
						if(BaseLayouter.flowFlag) break;
						if(p_v == null)
						  pos[u.index()] = computeBarycenter(graph.getMembers(u));
						epvx += pos[u.index()].getX();
						epvy += pos[u.index()].getY();
	  				}
	  				pos[v.index()]= new Point2(epvx/degree, epvy/degree);
	  			}
	  		}
   		}

   		for(s1 = graph.nodes(); s1.ok(); s1.next())
   		{
   			v = s1.node();
    		p_v = pos[v.index()];

   			double circleCenterX = p_v.getX();
   			double circleCenterY = pos[v.index()].getY();

			// traverse the outgoing edges
			for(Edge e = v.firstOutEdge();e != null;e = e.nextOutEdge())
			{
				EdgeList edgeGroup = graph.getRepresentedEdges(e);

				NodeList edgeGroupNodes = new NodeList();
				Node u = null;
				for(EdgeCursor ec = edgeGroup.edges();ec.ok();ec.next())
				{
					Edge o = ec.edge();
					Node u1 = o.source();
					Node u2 = o.target();
					u = graph.getRepresentative(u1);
					if(u == v)
					{
						edgeGroupNodes.add(u1);
					}
					else{
						edgeGroupNodes.add(u2);
					}
				}
				/* the direction to the parent is the reference angle */
				Point2 parentCenter = v.inDegree()>0 ? pos[v.firstInEdge().source().index()] : null;
				double angle = parentCenter == null ? Math.PI :
					Math.atan2(parentCenter.getY() - circleCenterY,
					parentCenter.getX() - circleCenterX);

				double targetX = pos[e.target().index()].getX();

				double angle2 =
					Math.atan2(pos[e.target().index()].getY() - circleCenterY, targetX - circleCenterX);

				if(angle2 < angle)
					angle2 += 2.0 * Math.PI;

				large1.setDouble(e, angle2);
			}
		}
	}

	/**
	 * Keeps a box relative to the center its node had at construction; getAbsoluteBox adds the
	 * node's current center, so the box follows every later move of the node. It reads the outer
	 * class's graph field.
	 */
	class NodeLabel
	{
		private Rectangle2 relativeBox;
		private Node parentNode;
		private Node node;

		public NodeLabel(Node parent, Node node, Rectangle2 bounds)
		{
			this.parentNode = parent;
			this.node = node;
			Point2 parentCenter = graph.getCenter(node);
			this.relativeBox = new Rectangle2(
				bounds.getX()-parentCenter.getX(),
				bounds.getY()-parentCenter.getY(),
				bounds.getWidth(),
				bounds.getHeight());
		}

		public Node getNode()
		{
			return node;
		}

		public Rectangle2 getRelativeBox()
		{
			return(relativeBox);
		}

		public Rectangle2 getAbsoluteBox()
		{
			Point2 parentCenter = graph.getCenter(node);
			return new Rectangle2(
				parentCenter.getX()+relativeBox.getX(),
				parentCenter.getY()+relativeBox.getY(),
				relativeBox.getWidth(),
				relativeBox.getHeight());
		}

		public Node getParentNode()
		{
			return parentNode;
		}
	}

	/**
	 * Orders edges by their inAngles value. On a tie, when orientation is used, it orders by
	 * outAngles; for edges leaving node, both values are first normalized and lifted by 2π when
	 * below the reversed in-angle. For example, 0.5 with a reference of 1.0 becomes 0.5 + 2π.
	 * Otherwise ties compare as equal.
	 */
	class AngleComparator implements Comparator
	{

		EdgeSet inAngles, outAngles;
		Node node;

		AngleComparator(EdgeSet inAngles, EdgeSet outAngles, Node node)
		{
			this.inAngles = inAngles;
			this.outAngles = outAngles;
			this.node = node;
		}


		public int compare(Object arg0, Object arg1)
		{
			Edge a = (Edge)arg0;
			Edge b = (Edge)arg1;

	  		int c1 = ArraySorter2.compare(inAngles.getDouble(a),inAngles.getDouble(b));
			if(c1 != 0)
				return(c1);
	  		if(useOrientation) {
				double angleA = outAngles.getDouble(a);
				double angleB = outAngles.getDouble(b);

				if(a.source() == node) /*outgoing*/
				{
					double refAngle = normalizeAngle(GeometryUtils.toRadians(inAngles.getDouble(a))+Math.PI);
					angleA = normalizeAngle(angleA);
					angleB = normalizeAngle(angleB);
					if(angleA < refAngle)
						angleA += 2*Math.PI;

					if(angleB < refAngle)
						angleB += 2*Math.PI;
				}
				c1 = 0;
				if(angleA > angleB)
					c1 = 1;
				else if(angleB > angleA)
					c1 = -1;
				return(c1);
			}
			return 0;
		}
	}

	/**
	 * Receives candidate pairs from IntervalSweep and sets a flag that stays set once any pair is
	 * too close. Pairs from the same node (a node and its own labels) and pairs with no movable
	 * node are ignored.
	 */
	static class CollisionDetector implements IntervalSweep.PairAction
	{
		private boolean collided = false;
		private double primarySeparation;
		private double separation;
		private NodeMap movableNodes;

		CollisionDetector(double primarySeparation, double separation, NodeMap movableNodes)
		{
			this.primarySeparation = primarySeparation;
			this.separation = separation;
			this.movableNodes = movableNodes;
		}

		public boolean hasCollision()
		{
			return(collided);
		}

		public void accept(Object a, Object b)
		{
			BoxItem ba = (BoxItem)a;
			BoxItem bb = (BoxItem)b;

			Node va = ba.getNode(); Node vb = bb.getNode();
			if(va == vb) return;
			if(movableNodes.getBool(va) || movableNodes.getBool(vb))
			{
				double dist = BoundingBoxes.distance(
					ba.getExpandedBox(), bb.getExpandedBox());
				// Two node items must be primarySeparation apart; any pair involving a label only
				// needs separation.
				if(ba.isNode() && bb.isNode()) {
					if(dist < primarySeparation)
						collided = true;
					return;
				}
				if(dist < separation)
					collided = true;
			}
		}

	}

	/**
	 * One node box or label box in the sweep, tagged with its owning node so collisions within one
	 * node can be skipped.
	 */
	static class BoxItem implements BoundsProvider
	{
		static final byte KIND_NODE = 0;
		static final byte KIND_EDGE = 1;
		private Rectangle2 box, expandedBox;
		private Node node;
		private byte kind;

		BoxItem(Rectangle2 box, Rectangle2 expandedBox , Node node, byte kind)
		{
			this.box = box;
			this.expandedBox = expandedBox;
			this.node = node;
			this.kind = kind;
		}


		public boolean isNode()
		{
			return kind == KIND_NODE;
		}

		public Node getNode()
		{
			return node;
		}


		public Rectangle2 getExpandedBox()
		{
			return(expandedBox);
		}


		public Rectangle2 getBounds()
		{
			return(box);
		}
	}

	/**
	 * Builds an array from each graph node index to the index of the tree node that owns it, then
	 * fills the edge and entry angles recursively from the root.
	 */
	void assignOwners(CircularGraph tree, EdgeSet large2, NodeMap sibling2members)
	{
		int[] members = new int[graph.nodeCount()];
		{
			NodeCursor nc = tree.nodes();
			for(; nc.ok(); nc.next())
			{
	  		 	Node sibling = nc.node();
	  		    if(BaseLayouter.flowFlag) break;
				NodeList ml = tree.getMembers(sibling);
				for(NodeCursor nc2 = ml.nodes(); nc2.ok(); nc2.next())
				{
					Node mn = nc2.node();
					members[mn.index()] = sibling.index();
				}
			}
		}
		assignEdgeAngles(tree, tree.getRoot(), members, large2, sibling2members);
	}

	/**
	 * <code>members</code> maps the index of each graph node to the index
	 * of the tree node it belongs to. */
	void assignEdgeAngles(CircularGraph tree, Node parent,
		int[] members, EdgeSet large2, NodeMap sibling2members)
	{
		int parentIndex = parent.index();
		double parentAngle = sibling2members.getDouble(parent);
		EdgeCursor ec = parent.outEdges();
		for(; ec.ok(); ec.next())
		{
			double inx = 0.0; double iny = 0.0;
			double outx = 0.0; double outy = 0.0;
			Edge e = ec.edge();
			EdgeList edges = tree.getRepresentedEdges(e);
			int degree = tree.getMembers(e.target()).size();

  		    if(BaseLayouter.flowFlag) break;
			// Removes at most one edge, because the size no longer equals degree after the first
			// removal: a child with 7 members and 7 represented edges keeps 6.
			for(int s=degree; s>5 && edges.size()==degree; s--)
				edges.remove(0);
			EdgeCursor ec2 = edges.edges();
			for(; ec2.ok(); ec2.next())
			{
		   		Edge origEdge = ec2.edge();
				int start = members[origEdge.source().index()];
		    	Node u,v;
				if(start == parentIndex)
				{
					u = origEdge.source();
					v = origEdge.target();
				}
				else{
					u = origEdge.target();
					v = origEdge.source();
				}
				outx -= graph.getCenterX(u);
				outy += graph.getCenterY(u);
				inx -= graph.getCenterX(v);
				iny += graph.getCenterY(v);
			}

			if(outx != 0.0 || outy != 0.0)
			{
				double angle = GeometryUtils.toDegrees(Math.atan2(outy, outx)) -
					parentAngle;
				while(angle < 0)
					angle += 360.0;
				large2.setDouble(e, angle);
			}
			if(inx != 0.0 || iny != 0.0)
			{
				double angle = GeometryUtils.toDegrees(Math.atan2(iny, inx));
				if(angle < 0)
					angle += 360.0;
				sibling2members.setDouble(e.target(), angle);
			}
			assignEdgeAngles(tree, e.target(), members, large2, sibling2members);
		}
	}

	void setAngleComparators(Graph graph,EdgeSet inAngles, EdgeSet outAngles, Node root)
	{

		// The same comparator, fixed on root, sorts every node's edges, so the outgoing-edge
		// adjustment applies only to edges leaving root.
		AngleComparator ac = new AngleComparator(inAngles, outAngles, root);
		NodeCursor nc = graph.nodes();
		for(; nc.ok(); nc.next())
		{
			nc.node().sortEdges(ac);
			if(BaseLayouter.flowFlag) break;
		}
	}

	/**
	 * Expects root's edges sorted by large2 ascending. It finds the widest gap between consecutive
	 * angles, counting from 0 and wrapping to 360, and rotates by that gap's midpoint. For angles
	 * 30, 100 and 120 the wrap gap of 240 wins with midpoint 240, and the angles become 150, 220
	 * and 240. Only roots with more than one member are rotated; the returned angle is 0
	 * otherwise.
	 */
	double spreadEdgeAngles(CircularGraph tree, Node root, EdgeSet large2, EdgeSet large1)
	{
		// the outgoing angles of the root are rotated so that the largest gap
		// between them is centered at zero
		double rotationAngle = 0;

		{
			if(tree.getMembers(root).size()>1)
			{
	    		double angle = 0.0;
				double maxAngle = 0.0; double maxAngleLocation = 0.0;
				for(EdgeCursor ec = root.outEdges(); ec.ok(); ec.next())
				{
					Edge ec_e = ec.edge();
					double angle2 = large2.getDouble(ec_e);
	    			if(angle2 - angle > maxAngle)
	    			{
	    				maxAngle = angle2 - angle;
	    				maxAngleLocation = (angle + angle2)/2.0;
	    			}
	    			angle = angle2;
				}
	    		if(360.0 - angle > maxAngle)
	    			maxAngleLocation = (360.0 + angle)/2.0;

				rotateChildren(tree, root, maxAngleLocation);

				for(EdgeCursor ec = root.outEdges(); ec.ok(); ec.next())
				{
					Edge ec_e = ec.edge();
					angle = large2.getDouble(ec_e) - maxAngleLocation;
					if(BaseLayouter.flowFlag) return angle;
					while(angle < 0)
					  angle += 360.0;
					large2.setDouble(ec_e, angle);
					if(useOrientation)
					  large1.setDouble(ec_e, large1.getDouble(ec_e) - maxAngleLocation);
				}
				rotationAngle = maxAngleLocation;
				root.sortEdges(new AngleComparator(large2, large1, root));
			}
		}
		return rotationAngle;
	}

	/**
	 * traverse the sibling tree recursively and rotate the siblings around the
	 * origin of their parent according to the computed edge angle for their
	 * incoming edge
	 */
	void propagateAngles(CircularGraph tree, Node root,	NodeMap sibling2members)
	{
		Point2 center = tree.getCenter(root);
		EdgeCursor ec = root.outEdges();
		for(; ec.ok(); ec.next())
		{
			Edge ec_e = ec.edge();
			Node child = ec_e.target();
			Point2 childCenter = tree.getCenter(child);
			double x = childCenter.getX() - center.getX();
			double y = childCenter.getY() - center.getY();
			double angle = Math.atan2(y,x);
			angle = GeometryUtils.toDegrees(angle);
			if(sibling2members.get(child) != null)
					angle += sibling2members.getDouble(child);
			rotateChildren(tree, child, angle);
			propagateAngles(tree, child, sibling2members);
	  		if(BaseLayouter.flowFlag) break;
		}
	}

	/* rotate the children of parent by <CODE>angle</CODE> degrees */
	void rotateChildren(CircularGraph tree, Node parent, double angle)
	{
		angle = GeometryUtils.toRadians(angle);
		NodeList member = tree.getMembers(parent);
		if(member.size() <= 1)
		{
			return;
		}
		NodeCursor nc = member.nodes();
		for(; nc.ok(); nc.next())
		{
			Node child = nc.node();
			double x = graph.getCenterX(child);
			double y = graph.getCenterY(child);
			double xc = Math.cos(angle);
			double ys = Math.sin(angle);
			graph.setCenterCoords(child, x*xc-ys*y, x*ys+xc*y);
	  		if(BaseLayouter.flowFlag) break;
		}
	}

	/**
	 * Logs each tree node's entry angle and the out angle of each of its outgoing edges.
	 */
	private void debugDumpAngles(Graph tree, Object msg, EdgeSet large1, NodeMap large2)
	{
		Logger2.log(msg);
		Logger2.log("nodes: "+tree.nodeCount());
		for(NodeCursor nc = tree.nodes(); nc.ok(); nc.next())
		{
			Node node = nc.node();
			Logger2.log(node+" inAngle: "+large2.get(node));
			for(EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				Node partner = e.target();
				Logger2.log(" >edge to "+partner+" outAngle: "+large1.get(e));
	  		 		if(BaseLayouter.flowFlag) break;
			}
	  		if(BaseLayouter.flowFlag) break;
		}
	}

	/**
	 * Logs the tree's nodes and edges with their counts.
	 */
	private void debugDumpEdges(Graph tree, Object msg)
	{
		Logger2.log(msg);
		Logger2.log("nodes: " +tree.nodeCount());
		for(NodeCursor nc = tree.nodes(); nc.ok(); nc.next())
		{
			Logger2.log(nc.node());
	  		 	if(BaseLayouter.flowFlag) break;
		}

		Logger2.log("edges: " +tree.edgeCount());
		for(EdgeCursor ec = tree.edges(); ec.ok(); ec.next())
		{
			Logger2.log(ec.edge());
	  		 	if(BaseLayouter.flowFlag) break;
		}
	}

	/**
	 * With orientation and routing on and a RoutingLayouter router, the router's flags are set
	 * first. For style 2 with routing, the router is wrapped in a GroupAugmentationStage and core
	 * routing is disabled for the run; both are restored afterwards, and the method returns so the
	 * layout is not run twice.
	 */
	public void doLayout(LayoutGraph graph)
	{
		if(useOrientation)
		if(isRouting())
		if(getRouter() instanceof RoutingLayouter)
			((RoutingLayouter)getRouter()).setRoutingFlags((byte) 96);

		if(isRouting() && layoutStyle == 2)
		{
			ChainedLayouter plUserRouter = getRouter();
			boolean doRouting = coreLayouter.isRouting();
			GroupAugmentationStage gastage = new GroupAugmentationStage(plUserRouter);
			gastage.setAugmentEnabled(true);
			setRouter(gastage);
			coreLayouter.setRouting(false);
			super.doLayout(graph);
			coreLayouter.setRouting(doRouting);
			setRouter(plUserRouter);
	  		if(!BaseLayouter.flowFlag) return;
		}


		super.doLayout(graph);
	}

	/**
	 * Mean of the members' centers; an empty list gives (0,0).
	 */
	Point2 computeBarycenter(NodeList members)
	{
		double compX = 0.0;
		double compY = 0.0;

		if(members.size() > 0)
		{
			NodeCursor nc = members.nodes();
			for(; nc.ok(); nc.next())
			{
				Node l = nc.node();
				compX += graph.getCenterX(l);
				compY += graph.getCenterY(l);
	  		 	if(BaseLayouter.flowFlag) break;
			}
			compX /= members.size();
			compY /= members.size();
		}

		return new Point2(compX, compY);
	}

	/**
	 * Brings the angle into [0, 2π) by whole turns: -π/2 becomes 3π/2 and 5π becomes π.
	 */
	static double normalizeAngle(double angle)
	{
		if(angle < 0.0)
		{
			while(angle < 0.0)
			  angle = angle + 2*Math.PI;
			return angle;
		}
		while(angle >= 2*Math.PI)
		  angle = angle - 2*Math.PI;
		return angle;
	}

}
