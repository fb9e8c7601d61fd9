package y.c.o;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.layout.AbstractLayoutStage;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import graph.algorithms.Deadline;
import layout.orthogonal.OrthogonalEdgeRouter;
import y.cursor.PartitionManager;

/**
 * Layout stage for large graphs that partitions the graph by node position
 * into rectangular regions and invokes the core layouter on the parts in
 * several passes.
 * <p>
 * The core layouter chain has to contain a layouter of type {@link OrthogonalEdgeRouter}.
 */
public class RegionPassStage extends AbstractLayoutStage {

	private static final boolean up = false;

	private int sizeLimit = 1000;

	/**
	 * Creates a new instance.
	 */
	public RegionPassStage(final app.layout.LayouterKeys layouter) {
		super();
		addChild(layouter);
	}

	/**
	 * Delegates to the core layouter.
	 */
	public boolean canLayout(final LayoutGraph graph) {
		return getChild().canLayout(graph);
	}

	/**
	 * Specifies the graph size from which on this layout stage partitions
	 * the graph.
	 */
	public void setSizeLimit(final int sizeLimit) {
		this.sizeLimit = sizeLimit;
	}


	/**
	 * @see #setSizeLimit(int)
	 */
	public int getSizeLimit() {
		return sizeLimit;
	}


	/**
	 * Performs the actual layout calculation.
	 */
	public void doLayout(final LayoutGraph graph) {
		final boolean aborted_ = OrthogonalEdgeRouter.abortFlag;
		final OrthogonalEdgeRouter or = findOrthogonalEdgeRouter();
		if (or == null) {
			throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
		}
		if (!startsPartitioning(graph, or)) {
			//short-cut, no need to partition
			getChild().doLayout(graph);
			return;
		}

		final y.graph.NodeMap rank = graph.createNodeMap();

		//the smallest number of regions found so far
		int maxSize = Integer.MAX_VALUE;

		Set partitions = null;
		//lower limit for the maximum number of nodes per partition
		final int minRanks = Math.max(2, Math.min(getSizeLimit() / 4, 200));

		//find smallest set of rectangular graph parts
		//for growing maximum partition sizes

		int mIndex = minRanks;
		int ranks = minRanks;

		final Deadline expired = Deadline.getOrDefault(graph);
		while (ranks <= Math.max(minRanks, 2000)) {
			expired.isExpired();
			final int rs = assignRanks(graph, rank, ranks);
			// Average nodes per partition. rs is at least 1, since every leaf of the split returns
			// a new rank.
			final int mod = graph.nodeCount() / rs;
			final Set s = findRegions(graph, rank);
			partitions = s;
			if (aborted_) {
				break;
			}
			// A size is chosen only if both the region count and the average nodes per partition
			// are below the best region count so far.
			if (s != null && s.size() < maxSize && mod < maxSize) {
				maxSize = s.size();
				mIndex = ranks;
			}
			// The compound assignment converts the doubled value back to int.
			ranks *= 2.0;
		}

		if (!aborted_) {
			//recompute the ranks and regions for the best partition size
			ranks = assignRanks(graph, rank, mIndex);
			partitions = findRegions(graph, rank);
		}

		final Iterator regions = null != partitions ? partitions.iterator() : null;
		/**
		 * the end nodes of the edges between different partitions
		 */
		final y.graph.NodeMap innerNodes = graph.createNodeMap();
		/**
		 * the edges between different partitions
		 */
		final y.graph.EdgeSet domg = graph.createEdgeMap();
		final y.graph.EdgeList domi = new y.graph.EdgeList();
		new y.graph.NodeList();

		final y.graph.EdgeCursor edges = graph.edges();
		while (edges.ok()) {
			final y.graph.Edge e = edges.edge();
			// An edge crosses partitions when its end nodes carry different ranks. These edges and
			// their end nodes stay visible for the first run.
			if (rank.getInt(e.source()) != rank.getInt(e.target())) {
				domg.setBool(e, true);
				domi.add(e);
				innerNodes.setBool(e.source(), true);
				innerNodes.setBool(e.target(), true);
			}
			edges.next();
			if (aborted_) {
				break;
			}
		}

		//hide edges
		final app.cursor.GraphEditor graphEditor = new app.cursor.GraphEditor(graph);
		final y.graph.EdgeCursor sourcesNodes = graph.edges();
		while (sourcesNodes.ok()) {
			if (!domg.getBool(sourcesNodes.edge())) {
				graphEditor.hide(sourcesNodes.edge());
			}
			sourcesNodes.next();
			if (aborted_) {
				break;
			}
		}
		final app.cursor.GraphEditor sourceEdgeEditor = new app.cursor.GraphEditor(graph);
		final y.graph.NodeCursor cells = graph.nodes();
		while (cells.ok()) {
			if (!innerNodes.getBool(cells.node())) {
				sourceEdgeEditor.hide(cells.node());
			}
			cells.next();
			if (aborted_) {
				break;
			}
		}

		//add a node for each region
		List RegionNodeList = null;

		addNodeLoop:
		{
			if (null != (regions)) {
				RegionNodeList = new ArrayList(partitions.size());
				while (regions.hasNext()) {
					final Rectangle2D r2d = (Rectangle2D) regions.next();
					// One node per region, with the region's size and position, so the core
					// layouter sees each region as a single node.
					final y.graph.Node n = graph.createNode();
					RegionNodeList.add(n);
					graph.setSize(n, r2d.getWidth(), r2d.getHeight());
					graph.setLocationCoords(n, r2d.getX(), r2d.getY());
					if (aborted_) {
						break addNodeLoop;
					}
				}
			}
			// This runs even when no regions were found. It works on the graph reduced to crossing
			// edges, their end nodes and region nodes.
			getChild().doLayout(graph);
		}

		//remove nodes
		removeNodeLoop:
		{
			if (null != (RegionNodeList)) {
				final Iterator regionNodeIt = RegionNodeList.iterator();
				while (regionNodeIt.hasNext()) {
					graph.removeNode((y.graph.Node) regionNodeIt.next());
					if (aborted_) {
						break removeNodeLoop;
					}
				}
			}
			// Undone in the reverse order of hiding: sourceEdgeEditor first, then graphEditor.
			sourceEdgeEditor.unhideAll();
			graphEditor.unhideAll();
		}

		// The router mode and the data under its key are saved here and restored after the passes.
		final byte oldAlgo = or.getSelectionMode();
		final Object dpirk = or.getSelectedEdgesKey();
		final y.graph.DataMap oldData = graph.getDataMap(dpirk);

		or.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
		//assign the edges within the partitions to the orthogonal layouter; the edges between
		//partitions were routed in the first run
		graph.setDataMap(dpirk, new app.cursor.AbstractDataReader() {
			public boolean getBoolean(final Object e) {
				return !domg.getBool(e);
			}
		});

		//div. variables needed in the iteration
		final PartitionManager ovl = new PartitionManager(graph, rank);
		ovl.hideAll();
		final y.graph.NodeList tmpNodes2 = new y.graph.NodeList();
		final y.graph.EdgeList domi2 = new y.graph.EdgeList();
		rankLoop:
		{
			for (int rx = 0; rx < ranks; rx++) {
				final Integer o = new Integer(rx);
				ovl.showPartition(o);
				// Each pass works on the nodes of one rank. Hidden edges near them are restored
				// before the core run and reverted again afterwards.
				restoreHiddenEdges(domi2, tmpNodes2, domi, graph);
				getChild().doLayout(graph);
				revertChanges(domi2, tmpNodes2, graph);
				ovl.hidePartition(o);
				if (aborted_) {
					break rankLoop;
				}
			}
			ovl.restoreAll();
		}

		//restore the previous data of the router's key
		if (null != oldData) {
			graph.setDataMap(dpirk, oldData);
		} else {
			graph.removeDataMap(dpirk);
		}
		or.setSelectionMode(oldAlgo);
		// The maps created with createNodeMap() and createEdgeMap() are handed back after use.
		graph.disposeEdgeMap(domg);
		graph.disposeNodeMap(innerNodes);
		graph.disposeNodeMap(rank);
	}

	/**
	 * Returns the first layouter of type {@link OrthogonalEdgeRouter} in the chain of core
	 * layouters, or <code>null</code> if there is none.
	 */
	OrthogonalEdgeRouter findOrthogonalEdgeRouter() {
		final boolean aborted_ = OrthogonalEdgeRouter.abortFlag;
		app.layout.LayouterKeys aux = getChild();
		// The walk follows getChild() only through layouters of type ChainedLayouter.
		while (aux instanceof app.layout.ChainedLayouter) {
			if (aux instanceof OrthogonalEdgeRouter) {
				return (OrthogonalEdgeRouter) aux;
			} else {
				aux = ((app.layout.ChainedLayouter) aux).getChild();
				if (aborted_) {
					break;
				}
			}
		}
		return null;
	}

	/**
	 * Reverts the changes to the graph that are recorded in the given lists.
	 */
	void revertChanges(final y.graph.EdgeList routingEdges, final y.graph.NodeList routingNodes,
		   final LayoutGraph graph) {
		final boolean aborted_ = OrthogonalEdgeRouter.abortFlag;
		// Edges are reverted before nodes.
		while (!routingEdges.isEmpty()) {
			graph.removeEdge(routingEdges.pop());
			if (aborted_) {
				return;
			}
			if (aborted_) {
				break;
			}
		}
		while (!routingNodes.isEmpty()) {
			graph.removeNode(routingNodes.popNode());
			if (aborted_) {
				break;
			}
		}
	}

	/**
	 * Restores each of the given hidden edges that has a path point within the
	 * enlarged bounds of the current nodes, together with its end nodes if
	 * these are not in the graph. End nodes not in the graph whose bounds
	 * intersect these bounds are restored as well. The restored edges and
	 * nodes are added to the given lists in order to allow for restoring the
	 * previous state of the graph.
	 */
	void restoreHiddenEdges(final y.graph.EdgeList routingEdges, final y.graph.NodeList routingNodes,
		   final y.graph.EdgeList hiddenEdges, final LayoutGraph graph) {
		final boolean aborted_ = OrthogonalEdgeRouter.abortFlag;
		final Rectangle2D circle = new Rectangle2D.Double();
		Rectangle2D nb;
		routingEdges.clear();
		routingNodes.clear();

		nb = EdgeRouteUtils.nodesBounds(graph, graph.nodes());
		// The bounds grow by 10 on each side. Example: 0,0,100,50 becomes -10,-10,120,70.
		nb.setFrame(nb.getX() - 10.0, nb.getY() - 10.0, nb.getWidth() + 20.0, nb.getHeight() + 20.0);

		final y.graph.EdgeCursor cs = hiddenEdges.edges();
		checkEdges:
		while (cs.ok()) {
			final y.graph.Edge e = cs.edge();
			final y.graph.NodeIterator bp = graph.getEdgePoints(e).cursor();
			while (bp.ok()) {
				final app.geometry.Point2 ap = (app.geometry.Point2) bp.current();
				if (nb.contains(ap.x, ap.y)) {
					routingEdges.add(e);
					// End nodes missing from the graph are restored first, since the edge needs
					// both ends when it is added back.
					if (e.source().getGraph() == null) {
						graph.reInsertNode(e.source());
						routingNodes.add(e.source());
					}
					if (e.target().getGraph() == null) {
						graph.reInsertNode(e.target());
						routingNodes.add(e.target());
					}
					graph.reInsertEdge(e);

					if (aborted_) {
						break checkEdges;
					}
					// The first path point inside the bounds suffices; the rest of the path is not
					// checked.
					break;
				}
				bp.next();
				if (aborted_) {
					break checkEdges;
				}
			}

			final app.layout.MutableBounds nb0 = graph.getNodeLayout(e.source());
			circle.setFrame(nb0.getX(), nb0.getY(), nb0.getWidth(), nb0.getHeight());
			// End nodes are restored when their bounds meet the enlarged bounds, even if their
			// edge stays hidden. An end restored above is skipped because getGraph() is no longer
			// null.
			if (e.source().getGraph() == null && nb.intersects(circle)) {
				graph.reInsertNode(e.source());
				routingNodes.add(e.source());
			}

			final app.layout.MutableBounds nb1 = graph.getNodeLayout(e.target());
			circle.setFrame(nb1.getX(), nb1.getY(), nb1.getWidth(), nb1.getHeight());
			if (e.target().getGraph() == null && nb.intersects(circle)) {
				graph.reInsertNode(e.target());
				routingNodes.add(e.target());
			}

			cs.next();
			if (aborted_) {
				break;
			}
		}
	}

	/**
	 * Assigns to each node in the graph an integer value (rank), that
	 * indicates the graphs partition it belongs to. The size of the
	 * partitions is controlled by the given integer value <code>ranks</code>.
	 *
	 * @return the number of distinct node sets (partitions)
	 */
	int assignRanks(final LayoutGraph graph, final y.graph.NodeMap rank, final int ranks) {

		final y.graph.Node[] sortedXNodes = graph.getNodeArray();
		final CoordinateComparator xCompare = new CoordinateComparator(graph, true);
		final CoordinateComparator yCompare = new CoordinateComparator(graph, false);

		return assignRanksInRange(rank, ranks,
							 sortedXNodes, 0, sortedXNodes.length,
							 xCompare, yCompare, true, 0);
	}

	/**
	 * Recursively assigns to the nodes in the range from <code>low</code>
	 * (inclusive) to <code>high</code> (exclusive) of the array of nodes an
	 * integer value (rank) that represents the nodes partition. The range is
	 * split alternately by the first and by the second comparator. Each
	 * partition contains at most <code>ranks</code> nodes.
	 *
	 * @param nodes the array of nodes
	 * @param low   the first index of the range
	 * @param high  the index after the last index of the range
	 * @return the rank counter after the assignment.
	 */
	int assignRanksInRange(final y.graph.NodeMap rank, final int ranks,
		  final y.graph.Node[] nodes, final int low, final int high,
		  final Comparator xCompare, final Comparator yCompare,
		  final boolean byX, final int rankCounter) {
		final boolean aborted_ = OrthogonalEdgeRouter.abortFlag;

		final int length = high - low - 1;
		// length is one less than the range size, so a range of up to ranks nodes becomes one
		// partition. Example: ranks 200 keeps 200 nodes together, while 201 nodes split at mid
		// into 100 and 101.
		if (length < ranks) {
			int myRankCounter = rankCounter;
			for (int i = low; i < high; ++i) {
				rank.setInt(nodes[i], myRankCounter);
				if (aborted_) {
					break;
				}
			}
			// Returns the next unused rank, so sibling calls number the partitions consecutively
			// from 0.
			return rankCounter + 1;
		}
		// The axis alternates at each level, so the parts are cut into cells rather than strips.
		if (byX) {
			app.cursor.ArraySorter2.sort(nodes, low, high, xCompare);
		} else {
			app.cursor.ArraySorter2.sort(nodes, low, high, yCompare);
		}
		final int mid = low + length / 2;
		final int upper = assignRanksInRange(rank, ranks, nodes, low, mid, xCompare, yCompare, !byX, rankCounter);
		final int lower = assignRanksInRange(rank, ranks, nodes, mid, high, xCompare, yCompare, !byX, upper);
		return lower;
	}

	/**
	 * Returns the mean of the widths and heights of all nodes.
	 */
	double meanNodeSize(final LayoutGraph graph) {
		final boolean aborted_ = OrthogonalEdgeRouter.abortFlag;
		double dist = 0.0;
		if (graph.isEmpty()) {
			return 0.0;
		}
		final y.graph.NodeCursor cells = graph.nodes();
		while (cells.ok()) {
			dist += graph.getWidth(cells.node()) + graph.getHeight(cells.node());
			if (aborted_) {
				return dist;
			}
			cells.next();
			if (aborted_) {
				break;
			}
		}
		// Sum of widths plus heights, divided by twice the node count. Example: nodes 30x10 and
		// 50x30 give (40 + 80) / 4 = 30.
		dist /= (2.0 * graph.nodeCount());
		return dist;
	}

	/**
	 * Collects candidates for rectangular graph partitions for several grid
	 * sizes and returns the regions of the grid size that yields the fewest
	 * regions, or <code>null</code> if no regions were found.
	 * The end nodes of edges whose source has another rank than its target
	 * are marked before the regions are collected.
	 */
	Set findRegions(final LayoutGraph graph, final y.graph.DataMap rank) {
		final boolean aborted_ = OrthogonalEdgeRouter.abortFlag;
		final double spacing = meanNodeSize(graph);
		if (spacing <= 0.0) {
			return null;
		}
		final y.graph.NodeMap inter = y.util.Maps.createBoolNodeMap(new boolean[graph.nodeCount()]);
		final y.graph.EdgeCursor edges = graph.edges();
		checkEdges:
		while (edges.ok()) {
			final y.graph.Edge e = edges.edge();
			if (rank.getInt(e.source()) != rank.getInt(e.target())) {
				inter.setBool(e.source(), true);
				inter.setBool(e.target(), true);
			}
			edges.next();
			if (aborted_) {
				break checkEdges;
			}
		}
		//find the regions for the average node spacing
		Set smallest = this.collectRegions(graph, inter, spacing);
		if (smallest == null) {
			return null;
		}
		double distSmallest = spacing;
		double sizeSmallest = smallest.size();
		//find a better (smaller) solution with a smaller grid size
		double d = spacing / 2.0;
		while (d > 10.0) {
			final Set s = this.collectRegions(graph, inter, d);
			if (aborted_) {
				return s;
			}
			// Only strictly fewer regions win, so on ties the earlier size stays.
			if (s != null && s.size() < sizeSmallest) {
				sizeSmallest = s.size();
				distSmallest = d;
			}
			d /= 2.0;
			if (aborted_) {
				break;
			}
		}
		//find a better (smaller) solution with a greater grid size
		d = spacing * 2.0;
		while (d < 1000.0) {
			final Set s = this.collectRegions(graph, inter, d);
			if (aborted_) {
				return s;
			}
			if (s != null && s.size() < sizeSmallest) {
				sizeSmallest = s.size();
				distSmallest = d;
			}
			d *= 2.0;
			if (aborted_) {
				break;
			}
		}

		//recollect the regions for the best grid size
		return this.collectRegions(graph, inter, distSmallest);
	}

	/**
	 * Collects rectangular regions on a grid of size <code>d</code>.
	 * The grid cells covered by nodes that are marked in the given map are
	 * blocked. Every other node contributes the free grid cells it covers
	 * until it touches a blocked cell, in which case its own bounds are added.
	 * Adjacent regions are merged afterwards.
	 *
	 * @return the regions, or <code>null</code> if there are none
	 */
	Set collectRegions(final LayoutGraph graph, final y.graph.DataMap inter, final double d) {
		final Set completeRegions = new HashSet();
		//the grid cells covered by the marked nodes
		final Set map = new HashSet();

		final Rectangle2D.Double testRegion = new Rectangle2D.Double();

		//find the cells of the inter nodes
		y.graph.NodeCursor oc = graph.nodes();
		while (oc.ok()) {
			final y.graph.Node node = oc.node();
			if (inter.getBool(node)) {
				final double nx = graph.getX(node);
				final double ny = graph.getY(node);
				final double nw = graph.getWidth(node);
				final double nh = graph.getHeight(node);
				//collect the d-regions
				for (double mx = Math.floor(nx / d) * d; mx < nx + nw; mx += d) {
					for (double my = Math.floor(ny / d) * d; my < ny + nh; my += d) {
						testRegion.setFrame(mx, my, d, d);
						if (!map.contains(testRegion)) {
							// testRegion is reused for every cell, so a copy from getBounds2D is
							// stored. The set finds equal rectangles by their frame, not by
							// identity.
							map.add(testRegion.getBounds2D());
						}
					}
				}
			}
			oc.next();
		}

		oc = graph.nodes();
		ccloop:
		while (oc.ok()) {
			final y.graph.Node node = oc.node();
			if (!inter.getBool(node)) {
				final double nx = graph.getX(node);
				final double ny = graph.getY(node);
				final double nw = graph.getWidth(node);
				final double nh = graph.getHeight(node);
				//collect the d-regions
				for (double mx = Math.floor(nx / d) * d; mx < nx + nw; mx += d) {
					for (double my = Math.floor(ny / d) * d; my < ny + nh; my += d) {
						testRegion.setFrame(mx, my, d, d);
						if (map.contains(testRegion)) {
							// A node touching any blocked cell contributes its own bounds. Cells
							// it added before reaching that cell remain in the set.
							testRegion.setFrame(nx, ny, nw, nh);
							completeRegions.add(testRegion.getBounds2D());
							// The cursor is advanced here because continue skips the advance at
							// the end of the loop body.
							oc.next();
							continue ccloop;
						}
						if (!completeRegions.contains(testRegion)) {
							completeRegions.add(testRegion.getBounds2D());
						}
					}
				}
			}
			oc.next();
		}
		if (completeRegions.isEmpty()) {
			return null;
		}

		// The set is not empty here, so sorted[0] exists. Sorting by y and then x puts
		// neighbouring cells of a row next to each other.
		Rectangle2D.Double[] sorted = (Rectangle2D.Double[]) completeRegions.toArray(new Rectangle2D.Double[completeRegions.size()]);
		app.cursor.ArraySorter2.sort(sorted, new Comparator() {
			public int compare(final Object o1, final Object o2) {
				final Rectangle2D.Double v1 = (Rectangle2D.Double) o1;
				final Rectangle2D.Double v2 = (Rectangle2D.Double) o2;
				int r = app.cursor.ArraySorter2.compare(v1.y, v2.y);
				if (r != 0) {
					return r;
				} else {
					return app.cursor.ArraySorter2.compare(v1.x, v2.x);
				}
			}
		});

		//merge horizontally adjacent regions
		Rectangle2D.Double current = sorted[0];
		for (int m = 1; m < sorted.length; m++) {
			final Rectangle2D.Double next = sorted[m];
			// Top and bottom edges must both match so the merge yields a rectangle.
			if (current.getMaxX() == next.getMinX() && current.getMinY() == next.getMinY()
					&& current.getMaxY() == next.getMaxY()) {
				// The rectangle is removed before setFrame and added back after it, because its
				// hash code follows its frame. Changing it while stored would leave an entry that
				// the later remove could not find.
				completeRegions.remove(current);
				completeRegions.remove(next);
				current.setFrame(current.x, current.y, current.width + next.width, current.height);
				completeRegions.add(current);
			} else {
				current = next;
			}
		}

		// Sorted again by x and then y, so the cells of one column follow each other.
		sorted = (Rectangle2D.Double[]) completeRegions.toArray(new Rectangle2D.Double[completeRegions.size()]);
		app.cursor.ArraySorter2.sort(sorted, new Comparator() {
			public int compare(final Object o1, final Object o2) {
				final Rectangle2D.Double v1 = (Rectangle2D.Double) o1;
				final Rectangle2D.Double v2 = (Rectangle2D.Double) o2;
				int r = app.cursor.ArraySorter2.compare(v1.x, v2.x);
				if (r != 0) {
					return r;
				} else {
					return app.cursor.ArraySorter2.compare(v1.y, v2.y);
				}
			}
		});

		//merge vertically adjacent regions of the same horizontal extent
		current = sorted[0];
		for (int m = 1; m < sorted.length; m++) {
			final Rectangle2D.Double next = sorted[m];
			// Left and right edges must both match so the merge yields a rectangle.
			if (current.getMaxY() == next.getMinY() && current.getMinX() == next.getMinX()
					&& current.getMaxX() == next.getMaxX()) {
				completeRegions.remove(current);
				completeRegions.remove(next);
				current.setFrame(current.x, current.y, current.width, current.height + next.height);
				completeRegions.add(current);
			} else {
				current = next;
			}
		}

		return completeRegions;
	}

	/**
	 * Indicates whether the given graph is large enough to start the
	 * partitioning and the router is in mode 0.
	 */
	boolean startsPartitioning(final LayoutGraph g, final OrthogonalEdgeRouter router) {
		if (router.getSelectionMode() == OrthogonalEdgeRouter.ROUTE_ALL_EDGES) {
			// The limit is inclusive. Example: 600 + 400 against the default 1000 starts the
			// partitioning.
			if (g.nodeCount() + g.edgeCount() < getSizeLimit()) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Compares two nodes by one coordinate and, if equal, by the other.
	 */
	static class CoordinateComparator implements Comparator {

		LayoutGraph graph;
		boolean byX;

		CoordinateComparator(final LayoutGraph graph, final boolean byX) {
			super();
			this.graph = graph;
			this.byX = byX;
		}

		/**
		 * Ties on the first coordinate are broken by the other one, so nodes compare equal only
		 * when both coordinates match.
		 */
		public int compare(final Object o1, final Object o2) {
			final int r;
			if (byX) {
				r = app.cursor.ArraySorter2.compare(graph.getX((y.graph.Node) o1), graph.getX((y.graph.Node) o2));
			} else {
				r = app.cursor.ArraySorter2.compare(graph.getY((y.graph.Node) o1), graph.getY((y.graph.Node) o2));
			}
			if (r != 0) {
				return r;
			} else {
				if (!byX) {
					return app.cursor.ArraySorter2.compare(graph.getX((y.graph.Node) o1), graph.getX((y.graph.Node) o2));
				} else {
					return app.cursor.ArraySorter2.compare(graph.getY((y.graph.Node) o1), graph.getY((y.graph.Node) o2));
				}
			}
		}
	}

}
