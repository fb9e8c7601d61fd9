package graph.cursor;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import app.cursor.Weigher;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeList;
import y.layout.embedding.Corner;

/**
 * Routes edges into the embedding of an {@link EmbeddedGraph}. An edge that is not in the
 * embedding is led from its source to its target through the faces, crossing the edges that weigh least in
 * sum (by the {@link Weigher}; 1 each when none is set). Each crossed edge is split by a crossing
 * node, and the routed edge is replaced by the chain of its segments, its stubs.
 */
public class EdgeOperations {

	private final EmbeddedGraph graph;

	private Weigher weigher;

	/** The crossing nodes made by this instance. */
	private final NodeList crossings = new NodeList();

	public EdgeOperations(EmbeddedGraph graph) {
		this.graph = graph;
	}

	public void setWeigher(Weigher weigher) {
		this.weigher = weigher;
	}

	/**
	 * Routes every edge of the list that is not in the embedding: not in the graph, or without a
	 * reverse.
	 */
	public void routeEdges(EdgeList edges) {
		process(0, edges);
	}

	/** Same as {@link #routeEdges(EdgeList)}. */
	public void process(EdgeList edges) {
		process(0, edges);
	}

	/**
	 * Routes the edges of the list from the given position on; a position below 0 starts at the
	 * first edge.
	 */
	public void process(int index, EdgeList edges) {
		Edge[] list = edges.toEdgeArray();
		for (int i = Math.max(index, 0); i < list.length; i++) {
			if (!graph.getGraph().contains(list[i]) || graph.getReverse(list[i]) == null) {
				route(list[i]);
			}
		}
	}

	/**
	 * Returns the weight of the crossings that routing the edges of the list would need, each on
	 * its own in the present embedding.
	 */
	public int count(EdgeList edges) {
		int sum = 0;
		for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
			Object[] path = findPath(ec.edge());
			if (path != null) {
				sum += ((Integer) path[0]).intValue();
			}
		}
		return sum;
	}

	/**
	 * Takes the routed edges of the list out again and routes them anew, one after the other, in
	 * rounds until a round finds no cheaper route or the limit of rounds is reached (-1: no limit).
	 */
	public void reroute(int limit, EdgeList edges) {
		for (int round = 0; limit < 0 || round < limit; round++) {
			boolean improved = false;
			for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				int before = unroute(e);
				if (before < 0) {
					continue;
				}
				if (route(e) < before) {
					improved = true;
				}
			}
			if (!improved) {
				break;
			}
		}
	}

	/**
	 * Routes the edge and returns the weight of its crossings, or -1 if its ends share no
	 * connected part of the embedding.
	 */
	private int route(Edge e) {
		Object[] path = findPath(e);
		if (path == null) {
			return -1;
		}
		EdgeList crossed = (EdgeList) path[3];
		EdgeList segments = new Corner(graph).connect(crossed, (Edge) path[1], (Edge) path[2], e);
		for (EdgeCursor ec = segments.edges(); ec.ok(); ec.next()) {
			if (ec.edge().target() != e.target()) {
				crossings.add(ec.edge().target());
			}
		}
		graph.setStubs(e, segments);
		return ((Integer) path[0]).intValue();
	}

	/**
	 * Takes the stubs of a routed edge out and joins the edges it crossed again. Returns the
	 * weight its crossings had, or -1 if the edge has no stubs with crossings of this instance.
	 */
	private int unroute(Edge e) {
		Graph g = graph.getGraph();
		EdgeList parts = new EdgeList(graph.getStubs(e));
		if (parts.size() < 2) {
			return -1;
		}
		int weight = 0;
		for (EdgeCursor ec = parts.edges(); ec.ok(); ec.next()) {
			Node d = ec.edge().target();
			if (d == e.target()) {
				break;
			}
			if (!crossings.contains(d) || !g.contains(d)) {
				return -1;
			}
		}
		for (EdgeCursor ec = parts.edges(); ec.ok(); ec.next()) {
			Node d = ec.edge().target();
			if (d == e.target()) {
				break;
			}
			// the two halves that enter d and are no segments are joined across d
			Edge x = null, y = null;
			for (EdgeCursor ic = d.inEdges(); ic.ok(); ic.next()) {
				Edge in = ic.edge();
				if (!parts.contains(in) && !parts.contains(graph.getReverse(in))) {
					if (x == null) {
						x = in;
					} else {
						y = in;
					}
				}
			}
			weight += weigh(x);
			Node a = x.source();
			Node b = y.source();
			retarget(x, b);
			retarget(y, a);
			graph.setReverse(x, y);
			g.removeNode(d);
			crossings.remove(d);
		}
		Bend outer = graph.getOuterFace();
		Edge onOuter = null;
		if (outer != null) {
			for (EdgeCursor ec = outer.edges(); ec.ok() && onOuter == null; ec.next()) {
				if (g.contains(ec.edge())) {
					onOuter = ec.edge();
				}
			}
		}
		graph.calcFaces();
		if (onOuter != null) {
			graph.setOuterFace(graph.getFace(onOuter));
		}
		return weight;
	}

	/** Gives the edge a new target, keeping its place among the out-edges of its source. */
	private void retarget(Edge e, Node w) {
		Graph g = graph.getGraph();
		if (e.nextOutEdge() != null) {
			g.changeEdge(e, e.nextOutEdge(), w, Graph.BEFORE, Graph.AFTER);
		} else {
			g.changeEdge(e, e.prevOutEdge(), w, Graph.AFTER, Graph.AFTER);
		}
	}

	private int weigh(Edge e) {
		return weigher != null ? weigher.weigh(e) : 1;
	}

	/**
	 * Finds the cheapest way through the faces from the source of the edge to its target.
	 * Returns {weight, edge leaving the source in the first face, edge leaving the target in the
	 * last face, the crossed edges in order}, or null if there is none.
	 */
	private Object[] findPath(Edge e) {
		Node s = e.source();
		Node t = e.target();
		Graph g = graph.getGraph();
		if (!g.contains(s) || !g.contains(t)) {
			return null;
		}
		Map dist = new HashMap();
		Map crossedInto = new HashMap();
		Map start = new HashMap();
		PriorityQueue queue = new PriorityQueue((p, q) -> ((int[]) p)[0] - ((int[]) q)[0]);
		Map byId = new HashMap();
		int ids = 0;
		for (EdgeCursor ec = s.outEdges(); ec.ok(); ec.next()) {
			Bend f = graph.getFace(ec.edge());
			if (f != null && !dist.containsKey(f)) {
				dist.put(f, Integer.valueOf(0));
				start.put(f, ec.edge());
				byId.put(Integer.valueOf(ids), f);
				queue.add(new int[]{0, ids++});
			}
		}
		while (!queue.isEmpty()) {
			int[] top = (int[]) queue.poll();
			Bend f = (Bend) byId.get(Integer.valueOf(top[1]));
			if (top[0] > ((Integer) dist.get(f)).intValue()) {
				continue;
			}
			for (EdgeCursor ec = f.edges(); ec.ok(); ec.next()) {
				if (ec.edge().source() == t) {
					return pathTo(f, ec.edge(), top[0], crossedInto, start);
				}
			}
			for (EdgeCursor ec = f.edges(); ec.ok(); ec.next()) {
				Edge d = ec.edge();
				Edge r = graph.getReverse(d);
				Bend h = r != null ? graph.getFace(r) : null;
				if (h == null || h == f) {
					continue;
				}
				int w = top[0] + weigh(d);
				Integer old = (Integer) dist.get(h);
				if (old == null || w < old.intValue()) {
					dist.put(h, Integer.valueOf(w));
					crossedInto.put(h, d);
					byId.put(Integer.valueOf(ids), h);
					queue.add(new int[]{w, ids++});
				}
			}
		}
		return null;
	}

	private Object[] pathTo(Bend last, Edge leaveTarget, int weight, Map crossedInto, Map start) {
		EdgeList crossed = new EdgeList();
		Bend f = last;
		while (crossedInto.containsKey(f) && !start.containsKey(f)) {
			Edge d = (Edge) crossedInto.get(f);
			crossed.addFirst(d);
			f = graph.getFace(d);
		}
		return new Object[]{Integer.valueOf(weight), start.get(f), leaveTarget, crossed};
	}
}
