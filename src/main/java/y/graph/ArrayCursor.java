/*
 * Steps an index over the first size entries of an array, serving as either a node or an edge
 * cursor; ok() is true only while the index lies in 0 to size-1.
 */
package y.graph;

/**
 * A node and edge cursor over a fixed array of elements.
 */
class ArrayCursor implements NodeCursor, EdgeCursor {

	private final Object[] elements;
	private final int size;
	/**
	 * Starts at 0, so a new cursor is already on the first element.
	 */
	private int pos;

	ArrayCursor(Object[] elements, int size) {
		this.elements = elements;
		this.size = size;
	}

	public boolean ok() {
		return pos >= 0 && pos < size;
	}

	public void next() {
		pos++;
	}

	public void prev() {
		pos--;
	}

	public void toFirst() {
		pos = 0;
	}

	public void toLast() {
		pos = size - 1;
	}

	/**
	 * Does not check ok(), so call only while ok() is true.
	 */
	public Object current() {
		return elements[pos];
	}

	public int size() {
		return size;
	}

	public Node node() {
		return (Node) elements[pos];
	}

	public Edge edge() {
		return (Edge) elements[pos];
	}
}
