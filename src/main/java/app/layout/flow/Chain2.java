package app.layout.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.layout.LayoutGraph;
import orthogonal.general.FlowGraph;
import orthogonal.general.Router;
import orthogonal.general.OrthogonalCore;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;

/**
 * The router of the grid pipeline: first it moves the nodes to better grid cells, solving the
 * assignment of nodes to cells as a min cost flow with {@link FlowSolver}, then it runs the
 * orthogonal core's channel router, with the order in which the edges take their tracks given by a
 * strategy. Run on its own ({@link #route()}) it keeps the rows and columns the nodes stand in.
 */
public class Chain2 extends y.c.c.d.CoreChannelRouter implements Router {

	private DefaultStrategy strategy = new DefaultStrategy();
	private FlowGraph layouter;

	public void setStrategy(DefaultStrategy strategy) {
		this.strategy = strategy;
	}

	public void setLayouter(FlowGraph layouter) {
		this.layouter = layouter;
	}

	public void routeEdges(OrthogonalCore core) {
		if (!core.isPrelaidOut()) {
			for (int round = 0, idle = 0; round < ROUNDS && idle < 2; round++) {
				idle = improve(core, round % 2 == 1) ? 0 : idle + 1;
			}
		}
		super.routeEdges(core);
	}

	/** Most rounds of the cell assignment. */
	private static final int ROUNDS = 8;

	/** How far, in cells, a node may move in one round. */
	private static final int RADIUS = 2;

	/**
	 * One round: the nodes of a set of nodes no two of which are adjacent (taken in node order, or
	 * backwards) move, each to the cell within {@link #RADIUS} of its own that is nearest to the
	 * cells of its neighbours, no two nodes to the same cell and none to the cell of a node that
	 * stays. This is a min cost flow from a source through the moving nodes and the free cells to
	 * a sink. Since the neighbours of a moving node stay, the flow's cost is the cost of the
	 * drawing, and the cells are kept only if they lower it. Returns whether they were kept.
	 */
	private boolean improve(OrthogonalCore core, boolean backwards) {
		LayoutGraph graph = core.graph();
		Node[] nodes = graph.getNodeArray();
		if (nodes.length < 2) {
			return false;
		}
		java.util.Set taken = new java.util.HashSet();
		List moving = new ArrayList();
		Map occupied = new HashMap();
		for (int k = 0; k < nodes.length; k++) {
			Node v = nodes[backwards ? nodes.length - 1 - k : k];
			boolean free = true;
			for (y.graph.EdgeCursor ec = v.edges(); ec.ok() && free; ec.next()) {
				free = !taken.contains(ec.edge().opposite(v));
			}
			if (free) {
				taken.add(v);
				moving.add(v);
			} else {
				int[] c = core.cell(v);
				occupied.put(key(c[0], c[1]), v);
			}
		}
		int before = cost(core, nodes);
		Graph net = new Graph();
		Node source = net.createNode(), target = net.createNode();
		EdgeSet costs = net.createEdgeMap(), flow = net.createEdgeMap();
		ArrayList arcs = new ArrayList();
		Map cells = new HashMap();
		Map cellOf = new HashMap();
		Node[] netNodes = new Node[moving.size()];
		for (int i = 0; i < netNodes.length; i++) {
			Node v = (Node) moving.get(i);
			int[] c = core.cell(v);
			netNodes[i] = net.createNode();
			arcs.add(new EdgePath(net.createEdge(source, netNodes[i]), 1));
			for (int dx = -RADIUS; dx <= RADIUS; dx++) {
				for (int dy = -RADIUS + Math.abs(dx); dy <= RADIUS - Math.abs(dx); dy++) {
					Long key = key(c[0] + dx, c[1] + dy);
					if (occupied.containsKey(key)) {
						continue;
					}
					Node cell = (Node) cells.get(key);
					if (cell == null) {
						cell = net.createNode();
						cells.put(key, cell);
						cellOf.put(cell, new int[]{c[0] + dx, c[1] + dy});
						arcs.add(new EdgePath(net.createEdge(cell, target), 1));
					}
					Edge e = net.createEdge(netNodes[i], cell);
					arcs.add(new EdgePath(e, 1));
					// twice the cost to the neighbours, plus one for moving, so a tie keeps the node
					costs.setInt(e, 2 * cost(core, v, c[0] + dx, c[1] + dy) + (dx != 0 || dy != 0 ? 1 : 0));
				}
			}
		}
		new FlowSolver().routeEdge(net, source, target, costs, flow, netNodes.length, arcs, new ArrayList(), null, null);
		int[][] old = new int[netNodes.length][];
		for (int i = 0; i < netNodes.length; i++) {
			old[i] = core.cell((Node) moving.get(i));
		}
		for (int i = 0; i < netNodes.length; i++) {
			for (Edge e = netNodes[i].firstOutEdge(); e != null; e = e.nextOutEdge()) {
				if (flow.getInt(e) > 0) {
					int[] c = (int[]) cellOf.get(e.target());
					core.setCell((Node) moving.get(i), c[0], c[1]);
				}
			}
		}
		if (cost(core, nodes) < before) {
			return true;
		}
		for (int i = 0; i < netNodes.length; i++) {
			core.setCell((Node) moving.get(i), old[i][0], old[i][1]);
		}
		return false;
	}

	private static Long key(int col, int row) {
		return Long.valueOf(((long) col << 32) | (row & 0xffffffffL));
	}

	/** Cost of the drawing: the sum of the costs of the nodes. */
	private static int cost(OrthogonalCore core, Node[] nodes) {
		int sum = 0;
		for (int i = 0; i < nodes.length; i++) {
			int[] c = core.cell(nodes[i]);
			sum += cost(core, nodes[i], c[0], c[1]);
		}
		return sum;
	}

	/**
	 * Cost of the node in the cell: for each edge the distance in cells to the other end, plus two
	 * for the bends when the ends share neither row nor column.
	 */
	private static int cost(OrthogonalCore core, Node v, int col, int row) {
		int sum = 0;
		for (y.graph.EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
			Node u = ec.edge().opposite(v);
			if (u == v) {
				continue;
			}
			int[] c = core.cell(u);
			int dx = Math.abs(c[0] - col), dy = Math.abs(c[1] - row);
			sum += dx + dy + (dx != 0 && dy != 0 ? 2 : 0);
		}
		return sum;
	}

	protected List order(OrthogonalCore core, List edges) {
		return strategy.order(core, edges);
	}

	/**
	 * Routes the graph of the flow graph: every node keeps its rank among the node centers in x and
	 * in y as its column and row, and the result is compacted.
	 */
	public void route() {
		LayoutGraph graph = (LayoutGraph) layouter.getLayoutGraph();
		OrthogonalCore core = new OrthogonalCore();
		core.add(new graph.cursor.PlacementStep() {
			public void assignCells(OrthogonalCore c) {
				java.util.TreeSet xs = new java.util.TreeSet(), ys = new java.util.TreeSet();
				for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
					xs.add(Double.valueOf(graph.getCenterX(nc.node())));
					ys.add(Double.valueOf(graph.getCenterY(nc.node())));
				}
				java.util.Set used = new java.util.HashSet();
				for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
					int col = xs.headSet(Double.valueOf(graph.getCenterX(nc.node()))).size();
					int row = ys.headSet(Double.valueOf(graph.getCenterY(nc.node()))).size();
					// nodes on one spot go to the following rows
					while (!used.add(Long.valueOf(((long) col << 32) | row))) {
						row++;
					}
					c.setCell(nc.node(), col, row);
				}
			}
		});
		core.add(this);
		core.add(new GridCompactor());
		core.doLayout(graph);
	}
}
