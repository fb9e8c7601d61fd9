package y.c.c.b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.layout.LayoutGraph;
import graph.cursor.EdgeSplitListener;
import graph.cursor.NodePort;
import orthogonal.general.OrthogonalCore;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeMap;

/**
 * Reads the source and target group styles ({@link e}) of the orthogonal layout with edge groups
 * and directed edges. An edge whose source style has source role 1 and kind 2 is directed. In the
 * layout's own frame a directed edge points up (the orientation stage around it turns the result):
 * its target gets a higher layer than its source, and its ends are anchored at the source's top and
 * the target's bottom. After the layout the listeners learn the ports every edge got.
 */
public class DirectedEdgeFinder {

	/**
	 * Key of a node map: the labels of the edges at a node with an entry stay where they are.
	 */
	public static final Object FIXED_LABEL_NODES_KEY = "y.c.c.b.g.FIXED_LABEL_NODES";

	private final List listeners = new ArrayList();
	private boolean compact;
	private Map directed = new HashMap();

	/**
	 * Adds a listener that learns the ports of the edges after the layout.
	 */
	public void addPortListener(EdgeSplitListener listener) {
		listeners.add(listener);
	}

	/**
	 * Sets compact mode, in which no layers are computed.
	 */
	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/**
	 * Finds the directed edges from the source styles and, unless in compact mode, puts into
	 * <code>layers</code> for each node at a directed edge its row plus one: the deepest node is at
	 * the top, and a node's depth is its longest path over the directed edges (a cycle is broken
	 * where the search meets it again). Other nodes get 0.
	 */
	public void findDirectedEdges(LayoutGraph graph, NodeMap layers, DataMap sourceStyles, DataMap targetStyles, NodeMap orientation) {
		directed.clear();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			GroupStyle style = sourceStyles == null ? null : (GroupStyle) sourceStyles.get(edge);
			if (style == null && targetStyles != null) {
				style = (GroupStyle) targetStyles.get(edge);
			}
			if (style != null && style.for_() && style.try_() && !edge.isSelfLoop()) {
				directed.put(edge, Boolean.TRUE);
			}
		}
		for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			layers.setInt(nc.node(), 0);
		}
		if (compact) {
			return;
		}
		Map state = new HashMap();
		int deepest = 0;
		for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			deepest = Math.max(deepest, depth(nc.node(), state));
		}
		for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			boolean atDirected = false;
			for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
				atDirected |= directed.containsKey(ec.edge());
			}
			if (atDirected) {
				layers.setInt(v, deepest - ((Integer) state.get(v)).intValue() + 1);
			}
		}
	}

	/** Longest path from a node without directed in-edges to v; -1 marks a node on the search path. */
	private int depth(Node v, Map state) {
		Integer known = (Integer) state.get(v);
		if (known != null) {
			return known.intValue() < 0 ? -1 : known.intValue();
		}
		state.put(v, Integer.valueOf(-1));
		int d = 0;
		for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
			if (directed.containsKey(ec.edge())) {
				int p = depth(ec.edge().source(), state);
				if (p >= 0) {
					d = Math.max(d, p + 1);
				}
			}
		}
		state.put(v, Integer.valueOf(d));
		return d;
	}

	/**
	 * Anchors the directed edges at the source's top and the target's bottom and marks them in
	 * <code>sideMarks</code>; marks in <code>groupMarks</code> the edges whose style is shared with
	 * another edge (an edge group).
	 */
	public void anchorDirectedEdges(LayoutGraph graph, y.c.c.b.a.EdgeAnchors anchors, EdgeSet groupMarks, NodeMap layers, EdgeSet sideMarks) {
		DataMap styles = graph.getDataProvider(GroupStyle.SOURCE_GROUP_KEY);
		Map count = new HashMap();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Object style = styles == null ? null : styles.get(ec.edge());
			if (style != null) {
				Integer c = (Integer) count.get(style);
				count.put(style, Integer.valueOf(c == null ? 1 : c.intValue() + 1));
			}
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			boolean isDirected = directed.containsKey(edge);
			if (isDirected) {
				anchors.set(edge, OrthogonalCore.TOP, OrthogonalCore.BOTTOM);
			}
			sideMarks.setBool(edge, isDirected);
			Object style = styles == null ? null : styles.get(edge);
			groupMarks.setBool(edge, style != null && ((Integer) count.get(style)).intValue() > 1);
		}
	}

	/**
	 * Returns the directed edges as a boolean map.
	 */
	public DataMap directedEdges() {
		return new DataMap() {
			public Object get(Object o) {
				return Boolean.valueOf(directed.containsKey(o));
			}

			public int getInt(Object o) {
				return directed.containsKey(o) ? 1 : 0;
			}

			public double getDouble(Object o) {
				return getInt(o);
			}

			public boolean getBool(Object o) {
				return directed.containsKey(o);
			}
		};
	}

	/**
	 * Tells the listeners the ports every edge got: the side of its node each end lies on and its
	 * offset from the middle of that side.
	 */
	public void reportPorts(LayoutGraph graph, NodeMap layers) {
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			NodePort[] source = {port(graph, edge.source(), graph.getSourcePoint(edge))};
			NodePort[] target = {port(graph, edge.target(), graph.getTargetPoint(edge))};
			for (int i = 0; i < listeners.size(); i++) {
				((EdgeSplitListener) listeners.get(i)).portsAssigned(edge, source, target);
			}
		}
	}

	private static NodePort port(LayoutGraph graph, Node v, app.geometry.Point2 p) {
		double dx = p.getX() - graph.getCenterX(v), dy = p.getY() - graph.getCenterY(v);
		double w = graph.getWidth(v) / 2, h = graph.getHeight(v) / 2;
		if (Math.abs(dy) >= h - 1e-6 && Math.abs(dy) * w >= Math.abs(dx) * h) {
			return new NodePort(dy < 0 ? OrthogonalCore.TOP : OrthogonalCore.BOTTOM, dx);
		}
		return new NodePort(dx < 0 ? OrthogonalCore.LEFT : OrthogonalCore.RIGHT, dy);
	}

	/**
	 * Releases the router's data: the directed edges and the listeners.
	 */
	public void release(LayoutGraph graph) {
		directed.clear();
		listeners.clear();
	}
}
