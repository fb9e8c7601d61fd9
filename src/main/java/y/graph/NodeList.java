package y.graph;

import java.util.Collection;

/**
 * A {@link Config} list of nodes.
 */
public class NodeList extends Config {

	public NodeList() {
	}

	/** Creates a list of the nodes the cursor walks over. */
	public NodeList(NodeIterator c) {
		super(c);
	}

	/** Creates a list of the nodes the cursor walks over for which the predicate gives true. */
	public NodeList(NodeIterator c, DataMap predicate) {
		for (; c.ok(); c.next()) {
			if (predicate.getBool(c.current())) {
				addLast(c.current());
			}
		}
	}

	/** Creates a list of the given nodes. */
	public NodeList(Node[] nodes) {
		super(nodes);
	}

	/** Creates a list of the given nodes. */
	public NodeList(Collection c) {
		super(c);
	}

	/** Creates a list holding one node. */
	public NodeList(Node v) {
		addLast(v);
	}

	/** Returns a cursor over the nodes. */
	public NodeCursor nodes() {
		return new ElementCursor(head);
	}

	public Node firstNode() {
		return first();
	}

	public Node lastNode() {
		return last();
	}

	/** Removes and returns the first node. */
	public Node popNode() {
		return pop();
	}

	// Typed forms of the list methods, so that callers get Nodes without a cast.

	public NodeCursor cursor() {
		return new ElementCursor(head);
	}

	public Node first() {
		return (Node) super.first();
	}

	public Node last() {
		return (Node) super.last();
	}

	public Node pop() {
		return (Node) super.pop();
	}

	public Node popLast() {
		return (Node) super.popLast();
	}

	public Node removeFirst() {
		return (Node) super.removeFirst();
	}

	public Node removeLast() {
		return (Node) super.removeLast();
	}

	/** Returns the nodes as an array. */
	public Node[] toNodeArray() {
		Node[] a = new Node[size];
		int i = 0;
		for (ListCell c = head; c != null; c = c.next) {
			a[i++] = (Node) c.info;
		}
		return a;
	}

	/** Same as {@link #nodes()}. */
	public NodeCursor nodeCursor() {
		return nodes();
	}

	/** Same as {@link #nodes()}. */
	public NodeCursor getNodeCursor() {
		return nodes();
	}
}
