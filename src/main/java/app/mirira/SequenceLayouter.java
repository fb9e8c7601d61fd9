package app.mirira;

import java.util.ArrayList;
import java.util.List;

import app.cursor.SeededRandom;
import graph.cursor.EmbeddedGraph;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;

/**
 * Embeds the graph of an {@link EmbeddedGraph} in the plane and directs its edges by an
 * st-ordering. The edges are taken one after the other into a planar subgraph (in random orders
 * if randomized, keeping the best of up to the iteration limit of orders); the edges that do not
 * fit are left out of the embedding and listed by {@link #getEdgeList()}. Edges are then added until the subgraph is
 * connected and biconnected (the st-augmentation, listed by {@link #getPathEdges()}), the
 * subgraph is embedded, and the nodes are numbered by an st-ordering for an st edge on the outer
 * face. Each edge gets the side 1 if it runs from a lower to a higher number, else 2, and each
 * node its first in and first out edge.
 */
public class SequenceLayouter implements BccHost {

	private PortAssigner sides;

	private EdgeSet stEdges;

	private boolean randomized;

	private int iterationLimit = 1;

	private EmbeddedGraph graph;

	private final EdgeList leftOut = new EdgeList();

	private final EdgeList inserted = new EdgeList();

	private Node source;

	private Node target;

	public void setRandomized(boolean randomized) {
		this.randomized = randomized;
	}

	public void setIterationLimit(int iterationLimit) {
		this.iterationLimit = iterationLimit;
	}

	public void setNodeMap(PortAssigner bccData) {
		this.sides = bccData;
	}

	/**
	 * Sets the edges of which one, if any is in the graph, becomes the st edge.
	 */
	public void setEdgeSet(EdgeSet edgeSet) {
		this.stEdges = edgeSet;
	}

	/**
	 * Returns the edges that did not fit into the planar subgraph; they are in the graph, but
	 * have no reverse and lie in no face.
	 */
	public EdgeList getEdgeList() {
		return leftOut;
	}

	/**
	 * Returns the edges added by the st-augmentation.
	 */
	public EdgeList getPathEdges() {
		return inserted;
	}

	/**
	 * Returns a cursor over the edges of the outer face.
	 */
	public EdgeCursor newCursor() {
		return graph.getOuterFace() != null ? graph.getOuterFace().edges() : new EdgeList().edges();
	}

	public Node getSource() {
		return source;
	}

	public Node getTarget() {
		return target;
	}

	/**
	 * Gives every edge without a reverse its reverse and computes the faces.
	 */
	public void createReversedEdges(EmbeddedGraph g) {
		Edge[] edges = g.getGraph().getEdgeArray();
		for (int i = 0; i < edges.length; i++) {
			g.createReverse(edges[i]);
		}
		g.calcFaces();
	}

	/**
	 * Embeds the graph and directs its edges, as the class comment tells.
	 */
	public void embed(EmbeddedGraph graph) {
		this.graph = graph;
		leftOut.clear();
		inserted.clear();
		Graph g = graph.getGraph();
		Node[] nodes = g.getNodeArray();
		Edge[] edges = g.getEdgeArray();
		int n = nodes.length;
		int[][] pairs = new int[edges.length][];
		for (int i = 0; i < edges.length; i++) {
			pairs[i] = new int[]{edges[i].source().index(), edges[i].target().index()};
		}

		// the planar subgraph
		boolean[] keep = new boolean[edges.length];
		java.util.Arrays.fill(keep, true);
		if (!isPlanar(n, pairs, keep)) {
			SeededRandom random = new SeededRandom();
			int best = -1;
			int rounds = randomized ? Math.max(1, iterationLimit) : 1;
			for (int round = 0; round < rounds; round++) {
				int[] order = randomized ? random.getPermutation(edges.length) : identity(edges.length);
				boolean[] taken = new boolean[edges.length];
				int count = 0;
				for (int i = 0; i < order.length; i++) {
					taken[order[i]] = true;
					if (isPlanar(n, pairs, taken)) {
						count++;
					} else {
						taken[order[i]] = false;
					}
				}
				if (count > best) {
					best = count;
					keep = taken;
				}
			}
		}
		for (int i = 0; i < edges.length; i++) {
			if (!keep[i]) {
				leftOut.add(edges[i]);
				g.hideEdge(edges[i]);
			}
		}

		augment(g, nodes, pairs, keep);

		if (!new graph.layout.path.PlanarEmbedder().embed(graph)) {
			throw new RuntimeException("Not Planar!");
		}

		// the st edge: a marked one, else the first edge of the outer face
		Edge st = null;
		for (EdgeCursor ec = g.edges(); ec.ok() && st == null; ec.next()) {
			if (stEdges != null && stEdges.getBool(ec.edge()) && graph.getReverse(ec.edge()) != null) {
				st = ec.edge();
			}
		}
		if (st == null) {
			st = graph.getOuterFace().edges().edge();
		}
		graph.setOuterFace(graph.getFace(st));
		source = st.source();
		target = st.target();

		int[] number = stNumbers(g, st);
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			sides.setEdgeSide(e, number[e.source().index()] < number[e.target().index()] ? 1 : 2);
		}
		for (int i = 0; i < n; i++) {
			setFirstEdges(nodes[i], st);
		}
		// the edges left out come back, without a reverse and outside the faces, to be routed
		for (EdgeCursor ec = leftOut.edges(); ec.ok(); ec.next()) {
			g.reInsertEdge(ec.edge());
		}
	}

	private static int[] identity(int m) {
		int[] a = new int[m];
		for (int i = 0; i < m; i++) {
			a[i] = i;
		}
		return a;
	}

	private static boolean isPlanar(int n, int[][] pairs, boolean[] taken) {
		Graph copy = new Graph();
		Node[] v = new Node[n];
		for (int i = 0; i < n; i++) {
			v[i] = copy.createNode();
		}
		for (int i = 0; i < pairs.length; i++) {
			if (taken[i]) {
				copy.createEdge(v[pairs[i][0]], v[pairs[i][1]]);
			}
		}
		return new graph.layout.path.PlanarEmbedder().accepts(copy);
	}

	/**
	 * Adds edges to the graph, keeping the kept subgraph planar, until it is connected and no node
	 * separates it.
	 */
	private void augment(Graph g, Node[] nodes, int[][] pairs, boolean[] keep) {
		int n = nodes.length;
		List work = new ArrayList();
		for (int i = 0; i < pairs.length; i++) {
			if (keep[i]) {
				work.add(pairs[i]);
			}
		}
		// connect the components one after the other
		int[] comp = components(n, work, -1);
		int[] first = new int[n];
		java.util.Arrays.fill(first, -1);
		int last = -1;
		for (int v = 0; v < n; v++) {
			if (first[comp[v]] < 0) {
				first[comp[v]] = v;
				if (last >= 0) {
					add(g, nodes, work, last, v);
				}
				last = v;
			}
		}
		// join the blocks around each cut node by an edge between two of its neighbours
		while (n > 2) {
			int cut = findCutNode(n, work);
			if (cut < 0) {
				break;
			}
			int[] parts = components(n, work, cut);
			List neighbours = new ArrayList();
			for (int i = 0; i < work.size(); i++) {
				int[] p = (int[]) work.get(i);
				if (p[0] == cut && p[1] != cut) {
					neighbours.add(Integer.valueOf(p[1]));
				} else if (p[1] == cut && p[0] != cut) {
					neighbours.add(Integer.valueOf(p[0]));
				}
			}
			boolean joined = false;
			for (int i = 0; i < neighbours.size() && !joined; i++) {
				for (int j = i + 1; j < neighbours.size() && !joined; j++) {
					int x = ((Integer) neighbours.get(i)).intValue();
					int y = ((Integer) neighbours.get(j)).intValue();
					if (parts[x] == parts[y]) {
						continue;
					}
					int[] pair = new int[]{x, y};
					work.add(pair);
					int[][] all = (int[][]) work.toArray(new int[work.size()][]);
					boolean[] taken = new boolean[all.length];
					java.util.Arrays.fill(taken, true);
					if (isPlanar(n, all, taken)) {
						work.remove(work.size() - 1);
						add(g, nodes, work, x, y);
						joined = true;
					} else {
						work.remove(work.size() - 1);
					}
				}
			}
			if (!joined) {
				throw new RuntimeException("Not Planar!");
			}
		}
	}

	private void add(Graph g, Node[] nodes, List work, int x, int y) {
		work.add(new int[]{x, y});
		inserted.add(g.createEdge(nodes[x], nodes[y]));
	}

	/** Labels the nodes by connected component, leaving out the node skip (-1: none). */
	private static int[] components(int n, List work, int skip) {
		List[] adj = adjacency(n, work);
		int[] comp = new int[n];
		java.util.Arrays.fill(comp, -1);
		int c = 0;
		int[] stack = new int[n];
		for (int v = 0; v < n; v++) {
			if (comp[v] >= 0 || v == skip) {
				continue;
			}
			int top = 0;
			stack[top++] = v;
			comp[v] = c;
			while (top > 0) {
				int u = stack[--top];
				for (int i = 0; i < adj[u].size(); i++) {
					int w = ((Integer) adj[u].get(i)).intValue();
					if (w != skip && comp[w] < 0) {
						comp[w] = c;
						stack[top++] = w;
					}
				}
			}
			c++;
		}
		return comp;
	}

	private static List[] adjacency(int n, List work) {
		List[] adj = new List[n];
		for (int v = 0; v < n; v++) {
			adj[v] = new ArrayList();
		}
		for (int i = 0; i < work.size(); i++) {
			int[] p = (int[]) work.get(i);
			if (p[0] != p[1]) {
				adj[p[0]].add(Integer.valueOf(p[1]));
				adj[p[1]].add(Integer.valueOf(p[0]));
			}
		}
		return adj;
	}

	/** Returns a node whose removal disconnects the connected graph, or -1. */
	private static int findCutNode(int n, List work) {
		List[] adj = adjacency(n, work);
		int[] pre = new int[n];
		int[] low = new int[n];
		int[] parent = new int[n];
		int[] next = new int[n];
		java.util.Arrays.fill(pre, -1);
		int counter = 0;
		int rootChildren = 0;
		int[] stack = new int[n];
		int top = 0;
		stack[top++] = 0;
		pre[0] = low[0] = counter++;
		parent[0] = -1;
		while (top > 0) {
			int v = stack[top - 1];
			if (next[v] < adj[v].size()) {
				int w = ((Integer) adj[v].get(next[v]++)).intValue();
				if (pre[w] < 0) {
					pre[w] = low[w] = counter++;
					parent[w] = v;
					if (v == 0) {
						rootChildren++;
					}
					stack[top++] = w;
				} else if (w != parent[v]) {
					low[v] = Math.min(low[v], pre[w]);
				}
			} else {
				top--;
				int p = parent[v];
				if (p >= 0) {
					low[p] = Math.min(low[p], low[v]);
					if (p != 0 && low[v] >= pre[p]) {
						return p;
					}
				}
			}
		}
		return rootChildren > 1 ? 0 : -1;
	}

	/**
	 * Numbers the nodes of the biconnected graph by an st-ordering for the edge st: the source of
	 * st gets 0, its target the highest number, and every other node has a neighbour with a lower
	 * and one with a higher number.
	 */
	private int[] stNumbers(Graph g, Edge st) {
		int n = g.nodeCount();
		int[] pre = new int[n];
		int[] low = new int[n];
		Node[] order = new Node[n];
		Edge[] parentEdge = new Edge[n];
		Edge[] nextEdge = new Edge[n];
		java.util.Arrays.fill(pre, -1);
		Node s = st.source();
		Node t = st.target();
		Node[] stack = new Node[n];
		int top = 0;
		int counter = 0;
		// the depth-first search starts at s and goes to t first
		pre[s.index()] = low[s.index()] = counter;
		order[counter++] = s;
		stack[top++] = s;
		nextEdge[s.index()] = s.firstOutEdge();
		pre[t.index()] = low[t.index()] = counter;
		order[counter++] = t;
		parentEdge[t.index()] = st;
		stack[top++] = t;
		nextEdge[t.index()] = t.firstOutEdge();
		while (top > 0) {
			Node v = stack[top - 1];
			Edge d = nextEdge[v.index()];
			if (d != null) {
				nextEdge[v.index()] = d.nextOutEdge();
				Node w = d.target();
				if (pre[w.index()] < 0) {
					pre[w.index()] = low[w.index()] = counter;
					order[counter++] = w;
					parentEdge[w.index()] = d;
					nextEdge[w.index()] = w.firstOutEdge();
					stack[top++] = w;
				} else if (parentEdge[v.index()] == null || d != graph.getReverse(parentEdge[v.index()])) {
					low[v.index()] = Math.min(low[v.index()], pre[w.index()]);
				}
			} else {
				top--;
				if (parentEdge[v.index()] != null) {
					Node p = parentEdge[v.index()].source();
					low[p.index()] = Math.min(low[p.index()], low[v.index()]);
				}
			}
		}
		// each node goes before or after its parent in the list, by the sign of its low node
		int[] before = new int[n];
		int[] after = new int[n];
		boolean[] minus = new boolean[n];
		java.util.Arrays.fill(before, -1);
		java.util.Arrays.fill(after, -1);
		after[s.index()] = t.index();
		before[t.index()] = s.index();
		minus[s.index()] = true;
		for (int i = 2; i < counter; i++) {
			int v = order[i].index();
			int p = parentEdge[v].source().index();
			if (minus[order[low[v]].index()]) {
				after[v] = p;
				before[v] = before[p];
				if (before[p] >= 0) {
					after[before[p]] = v;
				}
				before[p] = v;
				minus[p] = false;
			} else {
				before[v] = p;
				after[v] = after[p];
				if (after[p] >= 0) {
					before[after[p]] = v;
				}
				after[p] = v;
				minus[p] = true;
			}
		}
		int[] number = new int[n];
		int k = 0;
		for (int v = s.index(); v >= 0; v = after[v]) {
			number[v] = k++;
		}
		return number;
	}

	/**
	 * Sets the first out edge of the node to the edge of side 1 that follows one of another side
	 * in the order around it, and the first in edge likewise for side 2. At the source of the st
	 * edge, whose edges all go out, that is the st edge; at its target its reverse.
	 */
	private void setFirstEdges(Node v, Edge st) {
		Edge firstOut = null;
		Edge firstIn = null;
		Edge any1 = null;
		Edge any2 = null;
		for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
			Edge d = ec.edge();
			Edge prev = d.prevOutEdge() != null ? d.prevOutEdge() : v.lastOutEdge();
			int side = sides.getEdgeSide(d);
			if (side == 1) {
				any1 = any1 == null ? d : any1;
				if (sides.getEdgeSide(prev) != 1) {
					firstOut = d;
				}
			} else if (side == 2) {
				any2 = any2 == null ? d : any2;
				if (sides.getEdgeSide(prev) != 2) {
					firstIn = d;
				}
			}
		}
		if (firstOut == null) {
			firstOut = v == st.source() ? st : any1;
		}
		if (firstIn == null) {
			firstIn = v == st.target() ? graph.getReverse(st) : any2;
		}
		sides.setFirstOutgoing(v, firstOut);
		sides.setFirstIncoming(v, firstIn);
	}
}
