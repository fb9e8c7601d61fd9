package y.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A directed graph: an ordered list of nodes and an ordered list of edges. Nodes and edges are
 * numbered 0..n-1 in their order; removing an element renumbers the ones after it. Node and edge
 * maps and data providers hold values for the elements, listeners hear of every change, and a
 * removed node or edge can be put back with {@link #reInsertNode(Node)} or
 * {@link #reInsertEdge(Edge)}.
 */
public class Graph implements GraphAccess {

	/** Insert after the reference edge. */
	public static final int AFTER = 0;
	/** Insert before the reference edge. */
	public static final int BEFORE = 1;

	Node firstNode;
	Node lastNode;
	int nodeCount;
	Edge firstEdge;
	Edge lastEdge;
	int edgeCount;

	private final List nodeMaps = new ArrayList();
	private final List edgeMaps = new ArrayList();
	private final HashMap dataProviders = new LinkedHashMap();
	private final List listeners = new ArrayList();
	private final HashMap attributes = new HashMap();

	/** Creates an empty graph. */
	public Graph() {
	}

	/** Creates a copy of the given graph. */
	public Graph(Graph g) {
		this(g, g.nodes());
	}

	/**
	 * Creates a copy of the subgraph of g made of the given nodes and the edges between them. The
	 * copy keeps the order of the nodes and of g's edges.
	 */
	public Graph(Graph g, NodeIterator nodes) {
		HashMap map = new HashMap();
		for (nodes.toFirst(); nodes.ok(); nodes.next()) {
			Node v = (Node) nodes.current();
			if (!map.containsKey(v)) {
				map.put(v, createNode());
			}
		}
		for (Edge e = g.firstEdge; e != null; e = e.next) {
			Node s = (Node) map.get(e.source);
			Node t = (Node) map.get(e.target);
			if (s != null && t != null) {
				createEdge(s, t);
			}
		}
	}

	/** Creates an empty graph of the same kind; copy factories use it. */
	public Graph createGraph() {
		return new Graph();
	}

	// ---------------------------------------------------------------- nodes and edges

	/** Creates a node at the end of the node order. */
	public Node createNode() {
		Node v = new Node(this);
		fireGraphEvent(GraphEvent.NODE_CREATION, v);
		return v;
	}

	/** Creates an edge from v to w, at the end of v's out-edges and w's in-edges. */
	public Edge createEdge(Node v, Node w) {
		return createEdge(v, null, w, null, AFTER, AFTER);
	}

	/**
	 * Creates an edge from v to w. It goes into v's out-edges after or before e1 (d1 is
	 * {@link #AFTER} or {@link #BEFORE}) and into w's in-edges after or before e2. A null reference
	 * edge, or one that is not at the node, means the end of the list.
	 */
	public Edge createEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
		checkNode(v);
		checkNode(w);
		Edge e = new Edge(this, v, e1, w, e2, d1, d2);
		fireGraphEvent(GraphEvent.EDGE_CREATION, e);
		return e;
	}

	void appendNode(Node v) {
		v.graph = this;
		v.index = nodeCount++;
		v.next = null;
		v.prev = lastNode;
		if (lastNode == null) {
			firstNode = v;
		} else {
			lastNode.next = v;
		}
		lastNode = v;
	}

	void appendEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
		e.graph = this;
		e.index = edgeCount++;
		e.next = null;
		e.prev = lastEdge;
		if (lastEdge == null) {
			firstEdge = e;
		} else {
			lastEdge.next = e;
		}
		lastEdge = e;
		linkOut(e, e1, d1);
		linkIn(e, e2, d2);
	}

	private void linkOut(Edge e, Edge ref, int d) {
		Node v = e.source;
		if (ref == null || ref.source != v || ref.graph != this || ref == e) {
			ref = v.lastOut;
			d = AFTER;
		}
		Edge before = d == BEFORE ? ref.prevOut : ref;
		Edge after = before == null ? v.firstOut : before.nextOut;
		e.prevOut = before;
		e.nextOut = after;
		if (before == null) {
			v.firstOut = e;
		} else {
			before.nextOut = e;
		}
		if (after == null) {
			v.lastOut = e;
		} else {
			after.prevOut = e;
		}
		v.outDegree++;
	}

	private void linkIn(Edge e, Edge ref, int d) {
		Node w = e.target;
		if (ref == null || ref.target != w || ref.graph != this || ref == e) {
			ref = w.lastIn;
			d = AFTER;
		}
		Edge before = d == BEFORE ? ref.prevIn : ref;
		Edge after = before == null ? w.firstIn : before.nextIn;
		e.prevIn = before;
		e.nextIn = after;
		if (before == null) {
			w.firstIn = e;
		} else {
			before.nextIn = e;
		}
		if (after == null) {
			w.lastIn = e;
		} else {
			after.prevIn = e;
		}
		w.inDegree++;
	}

	private void unlinkOut(Edge e) {
		Node v = e.source;
		if (e.prevOut == null) {
			v.firstOut = e.nextOut;
		} else {
			e.prevOut.nextOut = e.nextOut;
		}
		if (e.nextOut == null) {
			v.lastOut = e.prevOut;
		} else {
			e.nextOut.prevOut = e.prevOut;
		}
		e.prevOut = e.nextOut = null;
		v.outDegree--;
	}

	private void unlinkIn(Edge e) {
		Node w = e.target;
		if (e.prevIn == null) {
			w.firstIn = e.nextIn;
		} else {
			e.prevIn.nextIn = e.nextIn;
		}
		if (e.nextIn == null) {
			w.lastIn = e.prevIn;
		} else {
			e.nextIn.prevIn = e.prevIn;
		}
		e.prevIn = e.nextIn = null;
		w.inDegree--;
	}

	private void checkNode(Node v) {
		if (v == null || v.graph != this) {
			throw new IllegalArgumentException("node " + v + " is not in this graph");
		}
	}

	/** Removes the node and its edges. The node can be put back with {@link #reInsertNode(Node)}. */
	public void removeNode(Node v) {
		checkNode(v);
		fireGraphEvent(GraphEvent.PRE_NODE_REMOVAL, v);
		while (v.firstOut != null) {
			removeEdge(v.firstOut);
		}
		while (v.firstIn != null) {
			removeEdge(v.firstIn);
		}
		if (v.prev == null) {
			firstNode = v.next;
		} else {
			v.prev.next = v.next;
		}
		if (v.next == null) {
			lastNode = v.prev;
		} else {
			v.next.prev = v.prev;
		}
		for (Node n = v.next; n != null; n = n.next) {
			n.index--;
		}
		nodeCount--;
		v.prev = v.next = null;
		v.graph = null;
		fireGraphEvent(GraphEvent.POST_NODE_REMOVAL, v);
	}

	/** Removes the edge. It can be put back with {@link #reInsertEdge(Edge)}. */
	public void removeEdge(Edge e) {
		if (e.graph != this) {
			throw new IllegalArgumentException("edge " + e + " is not in this graph");
		}
		fireGraphEvent(GraphEvent.PRE_EDGE_REMOVAL, e);
		unlinkOut(e);
		unlinkIn(e);
		if (e.prev == null) {
			firstEdge = e.next;
		} else {
			e.prev.next = e.next;
		}
		if (e.next == null) {
			lastEdge = e.prev;
		} else {
			e.next.prev = e.prev;
		}
		for (Edge f = e.next; f != null; f = f.next) {
			f.index--;
		}
		edgeCount--;
		e.prev = e.next = null;
		e.graph = null;
		fireGraphEvent(GraphEvent.POST_EDGE_REMOVAL, e);
	}

	/** Puts a removed node back, at the end of the node order, without its edges. */
	public void reInsertNode(Node v) {
		if (v.graph != null) {
			throw new IllegalArgumentException("node " + v + " is in a graph");
		}
		appendNode(v);
		fireGraphEvent(GraphEvent.NODE_REINSERTION, v);
	}

	/** Puts a removed edge back, at the end of the edge order; both ends must be in this graph. */
	public void reInsertEdge(Edge e) {
		if (e.graph != null) {
			throw new IllegalArgumentException("edge " + e + " is in a graph");
		}
		checkNode(e.source);
		checkNode(e.target);
		appendEdge(e, null, null, AFTER, AFTER);
		fireGraphEvent(GraphEvent.EDGE_REINSERTION, e);
	}

	/** Gives the edge new ends; it goes to the end of their edge lists. */
	public void changeEdge(Edge e, Node newSource, Node newTarget) {
		changeEdge(e, newSource, null, AFTER, newTarget, null, AFTER);
	}

	/**
	 * Moves the edge so that it leaves e1's source, after or before e1 (d1), and enters e2's
	 * target, after or before e2 (d2). A null e1 or e2 keeps that end where it is.
	 */
	public void changeEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
		changeEdge(e, e1 == null ? e.source : e1.source, e1, d1, e2 == null ? e.target : e2.target, e2, d2);
	}

	/** Moves the edge so that it leaves e1's source, after or before e1, and enters w. */
	public void changeEdge(Edge e, Edge e1, Node w, int d1, int d2) {
		changeEdge(e, e1 == null ? e.source : e1.source, e1, d1, w, null, d2);
	}

	/** Moves the edge so that it leaves v and enters e2's target, after or before e2. */
	public void changeEdge(Edge e, Node v, Edge e2, int d1, int d2) {
		changeEdge(e, v, null, d1, e2 == null ? e.target : e2.target, e2, d2);
	}

	private void changeEdge(Edge e, Node v, Edge e1, int d1, Node w, Edge e2, int d2) {
		if (e.graph != this) {
			throw new IllegalArgumentException("edge " + e + " is not in this graph");
		}
		checkNode(v);
		checkNode(w);
		fireGraphEvent(GraphEvent.PRE_EDGE_CHANGE, e);
		unlinkOut(e);
		unlinkIn(e);
		e.source = v;
		e.target = w;
		linkOut(e, e1, d1);
		linkIn(e, e2, d2);
		fireGraphEvent(GraphEvent.POST_EDGE_CHANGE, e);
	}

	/** Turns the edge around: its source becomes its target and back. */
	public void reverseEdge(Edge e) {
		changeEdge(e, e.target, e.source);
	}

	/** Removes all nodes and edges. */
	public void clear() {
		while (lastNode != null) {
			removeNode(lastNode);
		}
	}

	/** Moves the node to the front of the node order. */
	public void moveToFirst(Node v) {
		checkNode(v);
		Node[] a = getNodeArray();
		System.arraycopy(a, 0, a, 1, v.index);
		a[0] = v;
		setNodeOrder(a);
	}

	/** Moves the edge to the front of the edge order. */
	public void moveToFirst(Edge e) {
		Edge[] a = getEdgeArray();
		System.arraycopy(a, 0, a, 1, e.index);
		a[0] = e;
		setEdgeOrder(a);
	}

	/** Sorts the node order by the given comparator. */
	public void sortNodes(Comparator c) {
		Node[] a = getNodeArray();
		Arrays.sort(a, c);
		setNodeOrder(a);
	}

	/** Sorts the edge order by the given comparator. */
	public void sortEdges(Comparator c) {
		Edge[] a = getEdgeArray();
		Arrays.sort(a, c);
		setEdgeOrder(a);
	}

	/**
	 * Sorts the in-edges and the out-edges of every node; a null comparator leaves that side as it
	 * is.
	 */
	public void sortEdges(Comparator inComparator, Comparator outComparator) {
		for (Node v = firstNode; v != null; v = v.next) {
			if (inComparator != null) {
				v.sortInEdges(inComparator);
			}
			if (outComparator != null) {
				v.sortOutEdges(outComparator);
			}
		}
	}

	private void setNodeOrder(Node[] a) {
		firstNode = lastNode = null;
		for (int i = 0; i < a.length; i++) {
			a[i].index = i;
			a[i].prev = lastNode;
			a[i].next = null;
			if (lastNode == null) {
				firstNode = a[i];
			} else {
				lastNode.next = a[i];
			}
			lastNode = a[i];
		}
	}

	private void setEdgeOrder(Edge[] a) {
		firstEdge = lastEdge = null;
		for (int i = 0; i < a.length; i++) {
			a[i].index = i;
			a[i].prev = lastEdge;
			a[i].next = null;
			if (lastEdge == null) {
				firstEdge = a[i];
			} else {
				lastEdge.next = a[i];
			}
			lastEdge = a[i];
		}
	}

	// ---------------------------------------------------------------- access

	/** Returns a cursor over the nodes, in node order. */
	public NodeCursor nodes() {
		return new ArrayCursor(getNodeArray(), nodeCount);
	}

	/** Returns a cursor over the edges, in edge order. */
	public EdgeCursor edges() {
		return new ArrayCursor(getEdgeArray(), edgeCount);
	}

	public int nodeCount() {
		return nodeCount;
	}

	public int edgeCount() {
		return edgeCount;
	}

	/** Same as {@link #nodeCount()}. */
	public int N() {
		return nodeCount;
	}

	/** Same as {@link #edgeCount()}. */
	public int E() {
		return edgeCount;
	}

	/** Returns whether the graph has no nodes. */
	public boolean isEmpty() {
		return nodeCount == 0;
	}

	/** Returns the first node, or null. */
	public Node firstNode() {
		return firstNode;
	}

	/** Returns the last node, or null. */
	public Node lastNode() {
		return lastNode;
	}

	/** Returns the first edge, or null. */
	public Edge firstEdge() {
		return firstEdge;
	}

	/** Returns the last edge, or null. */
	public Edge lastEdge() {
		return lastEdge;
	}

	/** Returns whether the node is in this graph. */
	public boolean contains(Node v) {
		return v != null && v.graph == this;
	}

	/** Returns whether the edge is in this graph. */
	public boolean contains(Edge e) {
		return e != null && e.graph == this;
	}

	/** Same as {@link #contains(Edge)}. */
	public boolean containsEdge(Edge e) {
		return contains(e);
	}

	/** Returns whether an edge goes from v to w. */
	public boolean containsEdge(Node v, Node w) {
		return v.getEdgeTo(w) != null;
	}

	/** Returns the nodes in node order. */
	public Node[] getNodeArray() {
		Node[] a = new Node[nodeCount];
		int i = 0;
		for (Node v = firstNode; v != null; v = v.next) {
			a[i++] = v;
		}
		return a;
	}

	/** Returns the edges in edge order. */
	public Edge[] getEdgeArray() {
		Edge[] a = new Edge[edgeCount];
		int i = 0;
		for (Edge e = firstEdge; e != null; e = e.next) {
			a[i++] = e;
		}
		return a;
	}

	/** Returns the nodes in node order as a list. */
	public NodeList getNodeList() {
		return new NodeList(nodes());
	}

	/** Returns the edges in edge order as a list. */
	public EdgeList getEdgeList() {
		return new EdgeList(edges());
	}

	// ---------------------------------------------------------------- maps and data providers

	/** Creates a map holding a value for every node of this graph. */
	public NodeMap createNodeMap() {
		NodeMap m = y.util.Maps.createNodeMap();
		nodeMaps.add(m);
		return m;
	}

	/** Creates a map holding a value for every edge of this graph. */
	public EdgeSet createEdgeMap() {
		EdgeSet m = y.util.Maps.createEdgeMap();
		edgeMaps.add(m);
		return m;
	}

	/** Releases a map made by {@link #createNodeMap()}. */
	public void disposeNodeMap(NodeMap map) {
		nodeMaps.remove(map);
	}

	/** Releases a map made by {@link #createEdgeMap()}. */
	public void disposeEdgeMap(EdgeSet map) {
		edgeMaps.remove(map);
	}

	/** Returns the node maps made by this graph and not yet released. */
	public NodeMap[] getRegisteredNodeMaps() {
		return (NodeMap[]) nodeMaps.toArray(new NodeMap[nodeMaps.size()]);
	}

	/** Returns the edge maps made by this graph and not yet released. */
	public EdgeSet[] getRegisteredEdgeMaps() {
		return (EdgeSet[]) edgeMaps.toArray(new EdgeSet[edgeMaps.size()]);
	}

	/** Registers a data provider under the given key, replacing the one registered before. */
	public void addDataProvider(Object key, DataMap provider) {
		dataProviders.put(key, provider);
	}

	/** Returns the data provider registered under the key, or null. */
	public DataMap getDataProvider(Object key) {
		return (DataMap) dataProviders.get(key);
	}

	/** Removes the data provider registered under the key. */
	public void removeDataProvider(Object key) {
		dataProviders.remove(key);
	}

	/** Returns the keys of the registered data providers. */
	public Object[] getDataProviderKeys() {
		return dataProviders.keySet().toArray();
	}

	/** Same as {@link #getDataProviderKeys()}. */
	public Object[] getDataMapKeys() {
		return getDataProviderKeys();
	}

	/** Returns an iterator over the nodes, in node order. */
	public java.util.Iterator nodeObjects() {
		return Arrays.asList((Object[]) getNodeArray()).iterator();
	}

	/** Returns an iterator over the edges, in edge order. */
	public java.util.Iterator edgeObjects() {
		return Arrays.asList((Object[]) getEdgeArray()).iterator();
	}

	/** Returns the source of the edge. */
	public Object getSource(Object edge) {
		return ((Edge) edge).source();
	}

	/** Returns the target of the edge. */
	public Object getTarget(Object edge) {
		return ((Edge) edge).target();
	}

	/** Same as {@link #getDataProvider(Object)}. */
	public DataMap getDataMap(Object key) {
		return getDataProvider(key);
	}

	/** Same as {@link #addDataProvider(Object, DataMap)}. */
	public void setDataMap(Object key, DataMap provider) {
		addDataProvider(key, provider);
	}

	/** Same as {@link #removeDataProvider(Object)}. */
	public void removeDataMap(Object key) {
		removeDataProvider(key);
	}

	/** Returns a value stored on the graph itself. */
	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	/** Stores a value on the graph itself. */
	public void setAttribute(Object key, Object value) {
		attributes.put(key, value);
	}

	// ---------------------------------------------------------------- listeners

	/** Adds a listener that hears of every change of this graph. */
	public void addGraphListener(EdgeListener l) {
		listeners.add(l);
	}

	public void removeGraphListener(EdgeListener l) {
		listeners.remove(l);
	}

	/** Tells the listeners of a change. */
	protected void fireGraphEvent(byte type, Object data) {
		if (listeners.isEmpty()) {
			return;
		}
		GraphEvent ev = new GraphEvent(this, type, data);
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++) {
			((EdgeListener) ls[i]).onEvent(ev);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("nodes: ").append(nodeCount).append(", edges: ").append(edgeCount);
		for (Edge e = firstEdge; e != null; e = e.next) {
			sb.append('\n').append(e);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- other names of the above

	/** Same as {@link #nodes()}. */
	public NodeCursor nodeCursor() {
		return nodes();
	}

	/** Same as {@link #nodes()}. */
	public NodeCursor getNodeCursor() {
		return nodes();
	}

	/** Same as {@link #edges()}. */
	public EdgeCursor edgeCursor() {
		return edges();
	}

	/** Same as {@link #edges()}. */
	public EdgeCursor getEdgeCursor() {
		return edges();
	}

	/** Same as {@link #nodeCount()}. */
	public int getNodeCount() {
		return nodeCount;
	}

	/** Same as {@link #nodeCount()}. */
	public int numberOfNodes() {
		return nodeCount;
	}

	/** Same as {@link #nodeCount()}. */
	public int size() {
		return nodeCount;
	}

	/** Returns a bound for node indices: every index is below it. */
	public int maxNodeIndex() {
		return nodeCount;
	}

	/** Returns a bound for node indices; arrays indexed by node index need this length. */
	public int nodeCapacity() {
		return nodeCount;
	}

	/** Returns a bound for edge indices; arrays indexed by edge index need this length. */
	public int edgeCapacity() {
		return edgeCount;
	}

	/** Same as {@link #edgeCount()}. */
	public int getEdgeCount() {
		return edgeCount;
	}

	/** Same as {@link #edgeCount()}. */
	public int numberOfEdges() {
		return edgeCount;
	}

	/** Same as {@link #createNode()}. */
	public Node newNode() {
		return createNode();
	}

	/** Same as {@link #createNodeMap()}. */
	public NodeMap newNodeMap() {
		return createNodeMap();
	}

	/** Same as {@link #createEdgeMap()}. */
	public EdgeSet createEdgeSet() {
		return createEdgeMap();
	}

	/** Same as {@link #disposeNodeMap(NodeMap)}. */
	public void dispose(NodeMap map) {
		disposeNodeMap(map);
	}

	/** Same as {@link #disposeEdgeMap(EdgeSet)}. */
	public void dispose(EdgeSet map) {
		disposeEdgeMap(map);
	}

	/** Same as {@link #disposeEdgeMap(EdgeSet)}. */
	public void disposeEdgeSet(EdgeSet map) {
		disposeEdgeMap(map);
	}

	/** Same as {@link #getRegisteredNodeMaps()}. */
	public NodeMap[] getNodeMaps() {
		return getRegisteredNodeMaps();
	}

	/** Same as {@link #getRegisteredEdgeMaps()}. */
	public EdgeSet[] getEdgeMaps() {
		return getRegisteredEdgeMaps();
	}

	/** Same as {@link #addDataProvider(Object, DataMap)}. */
	public void addDataMap(Object key, DataMap provider) {
		addDataProvider(key, provider);
	}

	/** Same as {@link #addDataProvider(Object, DataMap)}. */
	public void setDataProvider(Object key, DataMap provider) {
		addDataProvider(key, provider);
	}

	/** Same as {@link #getDataProviderKeys()}. */
	public Object[] getDataKeys() {
		return getDataProviderKeys();
	}

	/** Same as {@link #removeEdge(Edge)}. */
	public void hideEdge(Edge e) {
		removeEdge(e);
	}

	/** Same as {@link #removeNode(Node)}. */
	public void hideNode(Node v) {
		removeNode(v);
	}

	/** Same as {@link #reInsertEdge(Edge)}. */
	public void reinsertEdge(Edge e) {
		reInsertEdge(e);
	}

	/** Same as {@link #reInsertEdge(Edge)}. */
	public void restoreEdge(Edge e) {
		reInsertEdge(e);
	}

	/** Same as {@link #reInsertNode(Node)}. */
	public void reinsertNode(Node v) {
		reInsertNode(v);
	}

	/** Same as {@link #changeEdge(Edge, Node, Node)}. */
	public void reconnect(Edge e, Node newSource, Node newTarget) {
		changeEdge(e, newSource, newTarget);
	}

	/** Returns an edge from v to w, or null. */
	public Edge findEdge(Node v, Node w) {
		return v.getEdgeTo(w);
	}

	/** Same as {@link #getEdgeArray()}. */
	public Edge[] edgeArray() {
		return getEdgeArray();
	}

	/** Same as {@link #addGraphListener(EdgeListener)}. */
	public void addListener(EdgeListener l) {
		addGraphListener(l);
	}

	/** Same as {@link #removeGraphListener(EdgeListener)}. */
	public void removeListener(EdgeListener l) {
		removeGraphListener(l);
	}

	/** Same as {@link #removeDataProvider(Object)}. */
	public void removeData(Object key) {
		removeDataProvider(key);
	}

	/** Same as {@link #addDataProvider(Object, DataMap)}. */
	public void setData(Object key, DataMap provider) {
		addDataProvider(key, provider);
	}

	/** Same as {@link #nodes()}. */
	public NodeCursor getNodes() {
		return nodes();
	}

	/** Same as {@link #createNodeMap()}. */
	public NodeMap getNodeMap() {
		return createNodeMap();
	}

	/** Same as {@link #createEdgeMap()}. */
	public EdgeSet getEdgeSet() {
		return createEdgeMap();
	}

	/** Same as {@link #disposeEdgeMap(EdgeSet)}. */
	public void removeEdgeSet(EdgeSet map) {
		disposeEdgeMap(map);
	}

	/** Same as {@link #nodeCount()}. */
	public int countNodes() {
		return nodeCount;
	}

	/** Same as {@link #contains(Node)}. */
	public boolean containsNode(Node v) {
		return contains(v);
	}

	/** Same as {@link #changeEdge(Edge, Node, Node)}. */
	public void setEndpoints(Edge e, Node newSource, Node newTarget) {
		changeEdge(e, newSource, newTarget);
	}

	/** Removes every edge. */
	public void removeAllEdges() {
		while (lastEdge != null) {
			removeEdge(lastEdge);
		}
	}
}
