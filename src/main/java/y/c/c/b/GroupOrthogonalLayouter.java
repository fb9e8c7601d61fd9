/*
 * Lays out a graph orthogonally with edge groups by building an OrthogonalCore pipeline of
 * placement, routing, compaction and parallel-edge sorting. doLayout first swaps in its own
 * partition orientation and registers a per-node map under the compactor's minimum track distance
 * key. A DirectedEdgeFinder then reads the source and target group styles and fills the layer map.
 * Compact mode uses the incremental placer and router. Otherwise the finder's anchors, marks and
 * directed-edge view are shared by a DirectedPlacer and a DirectedRouter. Afterwards ports are
 * reported to the listeners, every map the run created is disposed, and the old partition
 * orientation is put back.
 */
package y.c.c.b;

import y.util.DataProviders;
import app.cursor.Logger2;
import app.cursor.Stopwatch;
import app.layout.LayouterKeys;
import app.layout.PartitionOrientation;
import app.layout.LayoutGraph;
import app.layout.label.DirectedOrthogonalLayouter;
import app.layout.flow.IncrementalRouter;
import app.layout.flow.ChannelStrategy;
import app.layout.flow.GridCompactor;
import app.layout.flow.DefaultChannelStrategy;
import y.c.c.d_2;
import orthogonal.general.OrthogonalCore;
import graph.cursor.EdgeSplitListener;
import graph.cursor.IncrementalCellPlacer;
import graph.cursor.NodePort;
import app.layout.LayoutKeys;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.DataMap;

/**
 * Runs orthogonal layout with edge groups, either in compact mode or group-aware, and restores the
 * graph's data providers afterwards.
 */
public class GroupOrthogonalLayouter implements LayouterKeys, d {

	/**
	 * When an edge is split, passes its node data to the pieces: the largest inter-layer distance
	 * goes to every piece, the horizontal one only to the first and the vertical one only to the
	 * last. Merges change nothing.
	 */
	private class SpacingSplitListener implements EdgeSplitListener {

		private final LayoutGraph graph;
		private final EdgeSet spacings;

		private SpacingSplitListener(LayoutGraph graphContext, EdgeSet nodeDataMap) {
			this.graph = graphContext;
			this.spacings = nodeDataMap;
		}

		/**
		 * Called from DirectedEdgeFinder.reportPorts for every edge; the spacing data is left as
		 * it is.
		 */
		public void portsAssigned(Edge edge, NodePort[] ports, NodePort[] otherPorts) {
		}

		/**
		 * Example with three pieces: all three get the larger inter-layer distance, piece 0 also
		 * the larger horizontal distance and piece 2 the larger vertical one. With a single piece,
		 * index 0 is also the last, so it gets all three.
		 */
		public void edgeSplit(Edge edge, Edge[] resulting) {
			d_2 nodeData = (d_2) spacings.get(edge);
			if (nodeData != null) {
				for (int i = 0; i < resulting.length; i++) {
					d_2 resultingNodeData = (d_2) spacings.get(resulting[i]);
					if (resultingNodeData != null) {
						// Taking the maximum means a piece never drops below the spacing it
						// already had.
						resultingNodeData.setInterLayerDistance(Math.max(resultingNodeData.getInterLayerDistance(), nodeData.getInterLayerDistance()));
						if (i == 0) {
							resultingNodeData.setHorizontalDistance(Math.max(resultingNodeData.getHorizontalDistance(), nodeData.getHorizontalDistance()));
						}
						if (i == resulting.length - 1) {
							resultingNodeData.setVerticalDistance(Math.max(resultingNodeData.getVerticalDistance(), nodeData.getVerticalDistance()));
						}
					} else {
						// A piece without data receives a copy() of the data instead.
						spacings.set(resulting[i], nodeData.copy());
					}
				}
			}
		}

		public void edgesMerged(Edge[] merged, Edge resulting) {

		}

		public void if_(Edge edge, NodePort[] ports, NodePort[] otherPorts) {
		}
	}

	/**
	 * Read from the GroupStyle provider keys in doLayout and handed to the finder.
	 */
	private DataMap sourceGroups;

	private DataMap targetGroups;

	private int gridSize;

	private boolean compactMode;

	private boolean allowClose;
	/**
	 * Handed to the directed placer as its pass count; it is not used in compact mode.
	 */
	private int A;

	protected short w;
	protected short channelMode;
	protected short s_3;
	protected short minChannelWidth;

	private short alignment;
	protected ChannelStrategy channelStrategy;

	/**
	 * Handed to the grid compactor as its edge-groups flag.
	 */
	private boolean B;
	private boolean applyGroups;
	private boolean strictOrder;
	private boolean nodeLabels;

	private boolean edgeLabels;
	private d_2 spacing;

	private boolean fixedPorts;
	private PartitionOrientation partitionOrientation;
	/**
	 * Read through h() and handed to the core as its compact-layout flag.
	 */
	private boolean p;

	/**
	 * Defaults: grid size 25, close placement allowed, threshold 50, alignment 2, grouping applied
	 * after layout.
	 */
	public GroupOrthogonalLayouter(PartitionOrientation partitionOrientation) {
		this.gridSize = 25;
		this.allowClose = true;
		this.A = 50;
		this.w = 1;
		this.channelMode = 0;
		this.s_3 = 1;
		this.minChannelWidth = 0;
		this.alignment = 2;
		this.channelStrategy = new DefaultChannelStrategy();
		this.B = false;
		this.applyGroups = true;
		this.strictOrder = false;
		this.nodeLabels = false;
		this.edgeLabels = false;
		this.partitionOrientation = partitionOrientation;
	}

	public d_2 getSpacing() {
		return spacing;
	}

	public void setSpacing(d_2 spacing) {
		this.spacing = spacing;
	}

	public boolean isEdgeLabels() {
		return edgeLabels;
	}

	public void setEdgeLabels(boolean edgeLabels) {
		this.edgeLabels = edgeLabels;
	}

	public boolean isNodeLabels() {
		return nodeLabels;
	}

	public void setNodeLabels(boolean nodeLabels) {
		this.nodeLabels = nodeLabels;
	}

	/**
	 * Its value becomes OrthogonalCore's compact-layout setting, which is separate from
	 * compactMode.
	 */
	public boolean h() {
		return p;
	}

	public void int_(boolean swapped) {
		this.p = swapped;
	}

	public boolean isFixedPorts() {
		return fixedPorts;
	}

	public void setFixedPorts(boolean fixedPorts) {
		this.fixedPorts = fixedPorts;
	}

	public int getGridSize() {
		return gridSize;
	}

	public void setGridSize(int gridSize) {
		this.gridSize = gridSize;
	}

	public boolean isCompactMode() {
		return compactMode;
	}

	public void setCompactMode(boolean compactMode) {
		this.compactMode = compactMode;
	}

	public void int__2(short sourceSide) {
		this.w = sourceSide;
	}

	public short m() {
		return w;
	}

	public short getChannelMode() {
		return channelMode;
	}

	public void setChannelMode(short channelMode) {
		this.channelMode = channelMode;
	}

	public short r() {
		return s_3;
	}

	public void do__2(short sourceDirection) {
		this.s_3 = sourceDirection;
	}

	public void setMinChannelWidth(short minChannelWidth) {
		this.minChannelWidth = minChannelWidth;
	}

	public short getMinChannelWidth() {
		return minChannelWidth;
	}

	public void setAlignment(short alignment) {
		this.alignment = alignment;
	}

	public short getAlignment() {
		return alignment;
	}

	public boolean isAllowClose() {
		return allowClose;
	}

	public void setAllowClose(boolean allowClose) {
		this.allowClose = allowClose;
	}

	public int l() {
		return A;
	}

	public void if__3(int threshold) {
		this.A = threshold;
	}

	public ChannelStrategy getChannelStrategy() {
		return channelStrategy;
	}

	public void setChannelStrategy(ChannelStrategy channelStrategy) {
		this.channelStrategy = channelStrategy;
	}

	/**
	 * Sets the value that doLayout passes to GridCompactor.setEdgeGroups.
	 */
	public void if__4(boolean cutEdges) {
		this.B = cutEdges;
	}

	public void setApplyGroups(boolean applyGroups) {
		this.applyGroups = applyGroups;
	}

	public void setStrictOrder(boolean strictOrder) {
		this.strictOrder = strictOrder;
	}

	/**
	 * Every graph is accepted.
	 */
	public boolean canLayout(LayoutGraph layoutGraph) {
		return true;
	}

	/**
	 * Restores the data providers it replaces, but only when it returns normally; an exception
	 * from the layout leaves its orientation and track map registered.
	 */
	public void doLayout(LayoutGraph graph) {
		DirectedEdgeFinder finder;

		// The previous partition orientation is put back as the last step so later code sees the
		// original value.
		PartitionOrientation oldPartitionOrientation = (PartitionOrientation) graph.getDataProvider("PARTITION_ORIENTATION_DPKEY").get(graph);

		graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", DataProviders.constant(this.partitionOrientation));

		new Stopwatch();

		y.graph.NodeMap orientationMap = graph.createNodeMap();
		// Registered before the compactor is created, so the compaction step can find the map
		// under its key.
		graph.addDataProvider(GridCompactor.MIN_TRACK_DISTANCE_DPKEY, orientationMap);
		y.graph.NodeCursor nc = graph.nodes();

		while (nc.ok()) {
			// Every node starts with the same orientation value.
			orientationMap.setInt(nc.node(), 5);
			nc.next();
		}

		finder = new DirectedEdgeFinder();
		EdgeSet nodeDataMap = (EdgeSet) graph.getDataProvider(DirectedOrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
		// The listener writes into the edge layout descriptor map, which it looks up by that key.
		finder.addPortListener(new SpacingSplitListener(graph, nodeDataMap));

		// Must be set before findDirectedEdges, which stops after zeroing every layer when compact
		// is set.
		finder.setCompact(this.compactMode);

		// The source and target group providers come from the keys defined in e.
		this.sourceGroups = graph.getDataProvider(GroupStyle.SOURCE_GROUP_KEY);
		this.targetGroups = graph.getDataProvider(GroupStyle.TARGET_GROUP_KEY);
		y.graph.NodeMap groupMap = graph.createNodeMap();
		// Example: for directed a→b→c the depths are 0, 1, 2, the deepest is 2, so groupMap gets
		// a=3, b=2, c=1; a node with no directed edge keeps 0.
		finder.findDirectedEdges(graph, groupMap, this.sourceGroups, this.targetGroups, orientationMap);

		OrthogonalCore layouter = new OrthogonalCore();
		layouter.setGridSize(gridSize);
		layouter.setCompactLayout(h());
		layouter.setSpacing(spacing);
		EdgeSet edgeMarks = null;
		EdgeSet compactMarks = null;
		y.c.c.b.a.EdgeAnchors anchors = null;
		EdgeSet groupMarks = null;
		EdgeSet sideMarks = null;
		y.c.l.GroupPlacementStep placement;
		y.c.c.f.GroupRoutingStep routing;
		// Compact mode uses the incremental placer and router with compactMarks. Otherwise the
		// directed placer and router share the anchors and marks that finder fills.
		if (compactMode) {
			compactMarks = graph.createEdgeMap();
			IncrementalCellPlacer incrementalPlacer = new IncrementalCellPlacer();
			incrementalPlacer.setByRank(true);
			incrementalPlacer.setIncrementalEdges(compactMarks);
			placement = incrementalPlacer;
			IncrementalRouter incrementalRouter = new IncrementalRouter();
			incrementalRouter.setIncrementalEdges(compactMarks);
			incrementalRouter.setKeptWeight(100);
			incrementalRouter.setMovedWeight(20);
			routing = incrementalRouter;
		} else {
			anchors = new y.c.c.b.a.EdgeAnchors(graph);
			// Left empty here; DirectedPlacer.assignCells marks the directed edges whose ends
			// share a row or lie against their direction, and DirectedRouter.direction then
			// returns 0 for them.
			edgeMarks = graph.createEdgeMap();
			groupMarks = graph.createEdgeMap();
			sideMarks = graph.createEdgeMap();
			// Must run before the maps are handed to the placer and the router, which read them.
			finder.anchorDirectedEdges(graph, anchors, groupMarks, groupMap, sideMarks);
			y.c.c.b.a.DirectedPlacer placer = new y.c.c.b.a.DirectedPlacer();
			placer.setAnchors(anchors);
			placer.setGroupMarks(groupMarks);
			placer.setUseLayers(true);
			placer.setLayers(groupMap);
			placer.setSameRowEdges(edgeMarks);
			placer.setSideMarks(sideMarks);
			placer.setAllowClose(allowClose);
			// The view reads the finder's live map, so finder.release must not run before the
			// layout finishes.
			placer.setDirectedEdges(finder.directedEdges());
			placer.setPasses(A);
			placement = placer;
			DirectedRouter directedRouter = new DirectedRouter();
			directedRouter.setStrictOrder(strictOrder);
			directedRouter.setAnchors(anchors);
			directedRouter.setGroupMarks(groupMarks);
			directedRouter.setFixedPorts(fixedPorts);
			directedRouter.setSameRowEdges(edgeMarks);
			directedRouter.setLayers(groupMap);
			directedRouter.setSideMarks(sideMarks);
			directedRouter.setDirectedEdges(finder.directedEdges());
			directedRouter.setChannelStrategy(channelStrategy);
			routing = directedRouter;
		}
		GridCompactor compaction = new GridCompactor();
		compaction.setEdgeGroups(B);
		// The minimum channel width in pixels follows the grid size, 25 by default.
		compaction.setMinChannelPixels(getGridSize());
		compaction.setChannelMode(channelMode);
		compaction.setMinChannelWidth(minChannelWidth);
		compaction.setAlignment(alignment);
		compaction.setSortPorts(true);
		layouter.add(placement);
		layouter.add(routing);
		layouter.add(compaction);
		layouter.add(new y.c.c.d.ParallelEdgeSorter());
		// Edge labels are handled only when the graph provides an edge label layout.
		layouter.setEdgeLabels(graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey) != null);
		layouter.setNodeLabels(nodeLabels);
		layouter.freeze();
		layouter.doLayout(graph);
		// Group assignment is written back only when applyGroups is set.
		if (applyGroups) {
			// When applyGroups is false no listener is told the ports.
			finder.reportPorts(graph, groupMap);
		}
		// Only the maps created in the branch taken are released, so the same test is repeated;
		// anchors is null in compact mode.
		if (compactMode) {
			graph.disposeEdgeMap(compactMarks);
		} else {
			anchors.dispose();
			graph.disposeEdgeMap(edgeMarks);
			graph.disposeEdgeMap(groupMarks);
			graph.disposeEdgeMap(sideMarks);
		}
		graph.disposeNodeMap(groupMap);
		// Clears the directed edges and listeners, so any directedEdges() view reports false from
		// here on.
		finder.release(graph);
		// The provider registration is removed before its map is disposed.
		graph.removeDataProvider(GridCompactor.MIN_TRACK_DISTANCE_DPKEY);
		// The map is disposed only after its key is removed, so the provider never points at a
		// disposed map.
		graph.disposeNodeMap(orientationMap);
		graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", DataProviders.constant(oldPartitionOrientation));
	}

	/**
	 * Logs how many node and edge maps are still registered on the graph, for example after
	 * doLayout has disposed its own.
	 */
	protected void logMapCounts(y.graph.Graph graph) {
		Logger2.log((Object) ("Node Map Count: " + graph.getRegisteredNodeMaps().length));
		Logger2.log((Object) ("Edge Map Count: " + graph.getRegisteredEdgeMaps().length));
	}

	public void a(OrthogonalCore activeFlowGraph) {

	}

	public void j() {
	}

	public int g() {
		return 0;
	}
}
