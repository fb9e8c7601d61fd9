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
import graph.cursor.ac;
import graph.cursor.n;
import graph.cursor.w;
import app.layout.LayoutKeys;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.DataMap;

/**
 * Runs orthogonal layout with edge groups, either in compact mode or group-aware, and restores the
 * graph's data providers afterwards.
 */
public class c implements LayouterKeys, d {

	/**
	 * When an edge is split, passes its node data to the pieces: the largest do__2 goes to every
	 * piece, a() only to the first and for_() only to the last. Merges change nothing.
	 */
	private class a implements ac {

		private final LayoutGraph i;
		private final EdgeSet j;

		private a(LayoutGraph graphContext, EdgeSet nodeDataMap) {
			this.i = graphContext;
			this.j = nodeDataMap;
		}

		public void a(Edge edge, n[] ports, n[] otherPorts) {
		}

		public void a(Edge edge, Edge[] resulting) {
			d_2 nodeData = (d_2) j.get(edge);
			if (nodeData != null) {
				for (int i = 0; i < resulting.length; i++) {
					d_2 resultingNodeData = (d_2) j.get(resulting[i]);
					if (resultingNodeData != null) {
						resultingNodeData.if_(Math.max(resultingNodeData.do__2(), nodeData.do__2()));
						if (i == 0) {
							resultingNodeData.a(Math.max(resultingNodeData.a(), nodeData.a()));
						}
						if (i == resulting.length - 1) {
							resultingNodeData.do_(Math.max(resultingNodeData.for_(), nodeData.for_()));
						}
					} else {
						// A piece without data receives the data from if__2() instead.
						j.set(resulting[i], nodeData.if__2());
					}
				}
			}
		}

		public void a(Edge[] merged, Edge resulting) {

		}

		public void if_(Edge edge, n[] ports, n[] otherPorts) {
		}
	}

	private DataMap H;

	private DataMap q_3;

	private int u;

	private boolean t;

	private boolean D;
	private int A;

	protected short w;
	protected short z;
	protected short s_3;
	protected short r;

	private short F;
	protected ChannelStrategy I;

	private boolean B;
	private boolean v;
	private boolean E;
	private boolean y_3;

	private boolean x;
	private d_2 J;

	private boolean C;
	private PartitionOrientation G;
	private boolean p;

	/**
	 * Defaults: grid size 25, overlap allowed, threshold 50, port mode 2, grouping applied after
	 * layout.
	 */
	public c(PartitionOrientation partitionOrientation) {
		this.u = 25;
		this.D = true;
		this.A = 50;
		this.w = 1;
		this.z = 0;
		this.s_3 = 1;
		this.r = 0;
		this.F = 2;
		this.I = new DefaultChannelStrategy();
		this.B = false;
		this.v = true;
		this.E = false;
		this.y_3 = false;
		this.x = false;
		this.G = partitionOrientation;
	}

	public d_2 d() {
		return J;
	}

	public void a(d_2 nodeData) {
		this.J = nodeData;
	}

	public boolean n() {
		return x;
	}

	public void do_(boolean locked) {
		this.x = locked;
	}

	public boolean k() {
		return y_3;
	}

	public void new_(boolean compactNodes) {
		this.y_3 = compactNodes;
	}

	public boolean h() {
		return p;
	}

	public void int_(boolean swapped) {
		this.p = swapped;
	}

	public boolean p() {
		return C;
	}

	public void try_(boolean fixed) {
		this.C = fixed;
	}

	public int f() {
		return u;
	}

	public void a(int gridSize) {
		this.u = gridSize;
	}

	public boolean e() {
		return t;
	}

	public void char_(boolean isCompactMode) {
		this.t = isCompactMode;
	}

	public void int__2(short sourceSide) {
		this.w = sourceSide;
	}

	public short m() {
		return w;
	}

	public short i() {
		return z;
	}

	public void a(short targetSide) {
		this.z = targetSide;
	}

	public short r() {
		return s_3;
	}

	public void do__2(short sourceDirection) {
		this.s_3 = sourceDirection;
	}

	public void if__2(short targetDirection) {
		this.r = targetDirection;
	}

	public short o() {
		return r;
	}

	public void for_(short portMode) {
		this.F = portMode;
	}

	public short c() {
		return F;
	}

	public boolean q() {
		return D;
	}

	public void case_(boolean allowOverlap) {
		this.D = allowOverlap;
	}

	public int l() {
		return A;
	}

	public void if__3(int threshold) {
		this.A = threshold;
	}

	public ChannelStrategy s() {
		return I;
	}

	public void a(ChannelStrategy strategy) {
		this.I = strategy;
	}

	public void if__4(boolean cutEdges) {
		this.B = cutEdges;
	}

	public void for__2(boolean applyGroups) {
		this.v = applyGroups;
	}

	public void byte_(boolean strictOrder) {
		this.E = strictOrder;
	}

	/**
	 * Every graph is accepted.
	 */
	public boolean canLayout(LayoutGraph layoutGraph) {
		return true;
	}

	public void doLayout(LayoutGraph graph) {
		DirectedEdgeFinder finder;

		// The previous partition orientation is put back as the last step so later code sees the
		// original value.
		PartitionOrientation oldPartitionOrientation = (PartitionOrientation) graph.getDataProvider("PARTITION_ORIENTATION_DPKEY").get(graph);

		graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", DataProviders.constant(this.G));

		new Stopwatch();

		y.graph.NodeMap orientationMap = graph.createNodeMap();
		graph.addDataProvider(GridCompactor.MIN_TRACK_DISTANCE_DPKEY, orientationMap);
		y.graph.NodeCursor nc = graph.nodes();

		while (nc.ok()) {
			// Every node starts with the same orientation value.
			orientationMap.setInt(nc.node(), 5);
			nc.next();
		}

		finder = new DirectedEdgeFinder();
		EdgeSet nodeDataMap = (EdgeSet) graph.getDataProvider(DirectedOrthogonalLayouter.jC);
		finder.addPortListener(new a(graph, nodeDataMap));

		finder.setCompact(this.t);

		// The source and target group providers come from the keys defined in e.
		this.H = graph.getDataProvider(e.else_);
		this.q_3 = graph.getDataProvider(e.goto_);
		y.graph.NodeMap groupMap = graph.createNodeMap();
		finder.findDirectedEdges(graph, groupMap, this.H, this.q_3, orientationMap);

		OrthogonalCore layouter = new OrthogonalCore();
		layouter.setGridSize(u);
		layouter.setCompactLayout(h());
		layouter.setSpacing(J);
		EdgeSet edgeMarks = null;
		EdgeSet compactMarks = null;
		y.c.c.b.a.EdgeAnchors anchors = null;
		EdgeSet groupMarks = null;
		EdgeSet sideMarks = null;
		y.c.l.u placement;
		y.c.c.f.k routing;
		// Compact mode uses the incremental placer and router with compactMarks. Otherwise the
		// directed placer and router share the anchors and marks that finder fills.
		if (t) {
			compactMarks = graph.createEdgeMap();
			w incrementalPlacer = new w();
			incrementalPlacer.try_(true);
			incrementalPlacer.new_(compactMarks);
			placement = incrementalPlacer;
			IncrementalRouter incrementalRouter = new IncrementalRouter();
			incrementalRouter.setIncrementalEdges(compactMarks);
			incrementalRouter.setKeptWeight(100);
			incrementalRouter.setMovedWeight(20);
			routing = incrementalRouter;
		} else {
			anchors = new y.c.c.b.a.EdgeAnchors(graph);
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
			placer.setAllowClose(D);
			placer.setDirectedEdges(finder.directedEdges());
			placer.setPasses(A);
			placement = placer;
			DirectedRouter directedRouter = new DirectedRouter();
			directedRouter.setStrictOrder(E);
			directedRouter.setAnchors(anchors);
			directedRouter.setGroupMarks(groupMarks);
			directedRouter.setFixedPorts(C);
			directedRouter.setSameRowEdges(edgeMarks);
			directedRouter.setLayers(groupMap);
			directedRouter.setSideMarks(sideMarks);
			directedRouter.setDirectedEdges(finder.directedEdges());
			directedRouter.setChannelStrategy(I);
			routing = directedRouter;
		}
		GridCompactor compaction = new GridCompactor();
		compaction.setEdgeGroups(B);
		compaction.setMinChannelPixels(f());
		compaction.setChannelMode(z);
		compaction.setMinChannelWidth(r);
		compaction.setAlignment(F);
		compaction.setSortPorts(true);
		layouter.add(placement);
		layouter.add(routing);
		layouter.add(compaction);
		layouter.add(new y.c.c.d.ParallelEdgeSorter());
		layouter.setEdgeLabels(graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey) != null);
		layouter.setNodeLabels(y_3);
		layouter.freeze();
		layouter.doLayout(graph);
		// Group assignment is written back only when v is set.
		if (v) {
			finder.reportPorts(graph, groupMap);
		}
		// Only the maps created in the branch taken are released, so the same test is repeated;
		// anchors is null in compact mode.
		if (t) {
			graph.disposeEdgeMap(compactMarks);
		} else {
			anchors.dispose();
			graph.disposeEdgeMap(edgeMarks);
			graph.disposeEdgeMap(groupMarks);
			graph.disposeEdgeMap(sideMarks);
		}
		graph.disposeNodeMap(groupMap);
		finder.release(graph);
		// The provider registration is removed before its map is disposed.
		graph.removeDataProvider(GridCompactor.MIN_TRACK_DISTANCE_DPKEY);
		graph.disposeNodeMap(orientationMap);
		graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", DataProviders.constant(oldPartitionOrientation));
	}

	protected void a(y.graph.Graph graph) {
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
