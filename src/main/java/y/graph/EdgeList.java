package y.graph;

import java.util.Collection;

/**
 * A {@link Config} list of edges.
 */
public class EdgeList extends Config {

	public EdgeList() {
	}

	/** Creates a list of the edges the cursor walks over. */
	public EdgeList(NodeIterator c) {
		super(c);
	}

	/** Creates a list of the edges the cursor walks over that the map marks true. */
	public EdgeList(EdgeCursor c, DataMap predicate) {
		for (; c.ok(); c.next()) {
			if (predicate.getBool(c.edge())) {
				addLast(c.edge());
			}
		}
	}

	/** Creates a list of the given edges. */
	public EdgeList(Edge[] edges) {
		super(edges);
	}

	/** Creates a list of the given edges. */
	public EdgeList(Collection c) {
		super(c);
	}

	/** Creates a list holding one edge. */
	public EdgeList(Edge e) {
		addLast(e);
	}

	/** Returns a cursor over the edges. */
	public EdgeCursor edges() {
		return new ElementCursor(head);
	}

	public Edge firstEdge() {
		return first();
	}

	public Edge lastEdge() {
		return last();
	}

	/** Removes and returns the first edge. */
	public Edge popEdge() {
		return pop();
	}

	// Typed forms of the list methods, so that callers get Edges without a cast.

	public EdgeCursor cursor() {
		return new ElementCursor(head);
	}

	public Edge first() {
		return (Edge) super.first();
	}

	public Edge last() {
		return (Edge) super.last();
	}

	public Edge pop() {
		return (Edge) super.pop();
	}

	public Edge popLast() {
		return (Edge) super.popLast();
	}

	public Edge removeFirst() {
		return (Edge) super.removeFirst();
	}

	public Edge removeLast() {
		return (Edge) super.removeLast();
	}

	/** Returns the edges as an array. */
	public Edge[] toEdgeArray() {
		Edge[] a = new Edge[size];
		int i = 0;
		for (ListCell c = head; c != null; c = c.next) {
			a[i++] = (Edge) c.info;
		}
		return a;
	}

	/** Same as {@link #edges()}. */
	public EdgeCursor edgeCursor() {
		return edges();
	}

	/** Same as {@link #edges()}. */
	public EdgeCursor getEdges() {
		return edges();
	}

	/** Same as {@link #push(Object)}. */
	public ListCell pushEdge(Edge e) {
		return push(e);
	}

	/** Same as {@link #addLast(Object)}. */
	public ListCell addEdge(Edge e) {
		return addLast(e);
	}
}
