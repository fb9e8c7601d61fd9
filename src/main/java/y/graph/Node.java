package y.graph;

import java.util.Comparator;

/**
 * A node of a {@link Graph}. It knows its in-edges and out-edges, each kept in an ordered list.
 */
public class Node {

	Graph graph;
	int index;
	Node prev;
	Node next;
	Edge firstOut;
	Edge lastOut;
	Edge firstIn;
	Edge lastIn;
	int outDegree;
	int inDegree;
	NodeRecord record;

	/** Creates a node in the given graph. */
	public Node(Graph g) {
		g.appendNode(this);
	}

	/** Returns the record that algorithms keep at this node, made on first use. */
	public NodeRecord getRecord() {
		if (record == null) {
			record = new NodeRecord();
		}
		return record;
	}

	/** Returns the graph this node belongs to, or null when it was removed. */
	public Graph getGraph() {
		return graph;
	}

	/** Returns the position of this node in its graph's node order. */
	public int index() {
		return index;
	}

	/** Same as {@link #index()}. */
	public int getIndex() {
		return index;
	}

	/** Returns the number of edges at this node; a self-loop counts twice. */
	public int degree() {
		return inDegree + outDegree;
	}

	public int inDegree() {
		return inDegree;
	}

	public int outDegree() {
		return outDegree;
	}

	/** Returns the first out-edge, or null. */
	public Edge firstOutEdge() {
		return firstOut;
	}

	/** Returns the last out-edge, or null. */
	public Edge lastOutEdge() {
		return lastOut;
	}

	/** Returns the first in-edge, or null. */
	public Edge firstInEdge() {
		return firstIn;
	}

	/** Returns the last in-edge, or null. */
	public Edge lastInEdge() {
		return lastIn;
	}

	/** Returns the out-edges followed by the in-edges of this node. */
	public EdgeCursor edges() {
		Object[] a = new Object[degree()];
		int i = 0;
		for (Edge e = firstOut; e != null; e = e.nextOut) {
			a[i++] = e;
		}
		for (Edge e = firstIn; e != null; e = e.nextIn) {
			a[i++] = e;
		}
		return new ArrayCursor(a, i);
	}

	/** Returns the out-edges of this node. */
	public EdgeCursor outEdges() {
		Object[] a = new Object[outDegree];
		int i = 0;
		for (Edge e = firstOut; e != null; e = e.nextOut) {
			a[i++] = e;
		}
		return new ArrayCursor(a, i);
	}

	/** Returns the in-edges of this node. */
	public EdgeCursor inEdges() {
		Object[] a = new Object[inDegree];
		int i = 0;
		for (Edge e = firstIn; e != null; e = e.nextIn) {
			a[i++] = e;
		}
		return new ArrayCursor(a, i);
	}

	/** Returns the targets of the out-edges, in out-edge order. */
	public NodeCursor successors() {
		Object[] a = new Object[outDegree];
		int i = 0;
		for (Edge e = firstOut; e != null; e = e.nextOut) {
			a[i++] = e.target;
		}
		return new ArrayCursor(a, i);
	}

	/** Returns the sources of the in-edges, in in-edge order. */
	public NodeCursor predecessors() {
		Object[] a = new Object[inDegree];
		int i = 0;
		for (Edge e = firstIn; e != null; e = e.nextIn) {
			a[i++] = e.source;
		}
		return new ArrayCursor(a, i);
	}

	/** Returns the successors followed by the predecessors of this node. */
	public NodeCursor neighbors() {
		Object[] a = new Object[degree()];
		int i = 0;
		for (Edge e = firstOut; e != null; e = e.nextOut) {
			a[i++] = e.target;
		}
		for (Edge e = firstIn; e != null; e = e.nextIn) {
			a[i++] = e.source;
		}
		return new ArrayCursor(a, i);
	}

	/** Returns an edge from this node to the given node, or null. */
	public Edge getEdgeTo(Node w) {
		for (Edge e = firstOut; e != null; e = e.nextOut) {
			if (e.target == w) {
				return e;
			}
		}
		return null;
	}

	/** Returns an edge from the given node to this node, or null. */
	public Edge getEdgeFrom(Node w) {
		for (Edge e = firstIn; e != null; e = e.nextIn) {
			if (e.source == w) {
				return e;
			}
		}
		return null;
	}

	/** Returns an edge between this node and the given node in either direction, or null. */
	public Edge getEdge(Node w) {
		Edge e = getEdgeTo(w);
		return e != null ? e : getEdgeFrom(w);
	}

	/** Sorts the out-edges of this node by the given comparator. */
	public void sortOutEdges(Comparator c) {
		Edge[] a = new Edge[outDegree];
		int i = 0;
		for (Edge e = firstOut; e != null; e = e.nextOut) {
			a[i++] = e;
		}
		java.util.Arrays.sort(a, c);
		firstOut = lastOut = null;
		for (i = 0; i < a.length; i++) {
			a[i].prevOut = lastOut;
			a[i].nextOut = null;
			if (lastOut == null) {
				firstOut = a[i];
			} else {
				lastOut.nextOut = a[i];
			}
			lastOut = a[i];
		}
	}

	/** Sorts the in-edges of this node by the given comparator. */
	public void sortInEdges(Comparator c) {
		Edge[] a = new Edge[inDegree];
		int i = 0;
		for (Edge e = firstIn; e != null; e = e.nextIn) {
			a[i++] = e;
		}
		java.util.Arrays.sort(a, c);
		firstIn = lastIn = null;
		for (i = 0; i < a.length; i++) {
			a[i].prevIn = lastIn;
			a[i].nextIn = null;
			if (lastIn == null) {
				firstIn = a[i];
			} else {
				lastIn.nextIn = a[i];
			}
			lastIn = a[i];
		}
	}

	public String toString() {
		return "#" + index;
	}

	/** Same as {@link #degree()}. */
	public int getDegree() {
		return degree();
	}

	/** Same as {@link #degree()}. */
	public int edgeCount() {
		return degree();
	}

	/** Same as {@link #outDegree()}. */
	public int getOutDegree() {
		return outDegree;
	}

	/** Same as {@link #inDegree()}. */
	public int getInDegree() {
		return inDegree;
	}

	/** Same as {@link #firstOutEdge()}. */
	public Edge firstOut() {
		return firstOut;
	}

	/** Same as {@link #firstInEdge()}. */
	public Edge firstIn() {
		return firstIn;
	}

	/** Same as {@link #firstOutEdge()}. */
	public Edge getFirstOutEdge() {
		return firstOut;
	}

	/** Same as {@link #firstInEdge()}. */
	public Edge getFirstInEdge() {
		return firstIn;
	}

	/** Same as {@link #firstOutEdge()}: the edges are walked with {@link Edge#nextEdge()}. */
	public Edge firstEdge() {
		return firstOut;
	}

	/** Same as {@link #firstOutEdge()}. */
	public Edge getFirstEdge() {
		return firstOut;
	}

	/** Same as {@link #lastOutEdge()}. */
	public Edge lastEdge() {
		return lastOut;
	}

	/** Same as {@link #getEdge(Node)}. */
	public Edge findEdge(Node w) {
		return getEdge(w);
	}

	/** Same as {@link #getEdgeTo(Node)}. */
	public Edge findEdgeTo(Node w) {
		return getEdgeTo(w);
	}

	/** Same as {@link #getEdgeTo(Node)}. */
	public Edge edgeTo(Node w) {
		return getEdgeTo(w);
	}

	/** Returns a self-loop at this node, or null. */
	public Edge selfLoop() {
		return getEdgeTo(this);
	}

	/** Same as {@link #edges()}. */
	public EdgeCursor incidentEdges() {
		return edges();
	}

	/** Same as {@link #edges()}. */
	public EdgeCursor adjacentEdges() {
		return edges();
	}

	/** Same as {@link #edges()}. */
	public EdgeCursor edgeCursor() {
		return edges();
	}

	/** Returns the edges of this node, starting at the given one and wrapping around. */
	public EdgeCursor edgeCursorFrom(Edge start) {
		EdgeCursor c = edges();
		while (c.ok() && c.edge() != start) {
			c.next();
		}
		if (!c.ok()) {
			c.toFirst();
		}
		return c;
	}

	/** Returns the out-edges of this node, starting at the given one and wrapping around. */
	public EdgeCursor outEdgesFrom(Edge start) {
		EdgeCursor c = outEdges();
		while (c.ok() && c.edge() != start) {
			c.next();
		}
		if (!c.ok()) {
			c.toFirst();
		}
		return c;
	}

	/** Same as {@link #getGraph()}. */
	public Graph graph() {
		return graph;
	}

	/** Same as {@link #getGraph()}. */
	public Graph owner() {
		return graph;
	}

	/** Same as {@link #getGraph()}. */
	public Graph getOwner() {
		return graph;
	}

	/** Sorts the out-edges and the in-edges of this node by the given comparator. */
	public void sortEdges(Comparator c) {
		sortOutEdges(c);
		sortInEdges(c);
	}
}
