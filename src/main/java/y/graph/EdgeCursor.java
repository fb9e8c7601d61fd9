package y.graph;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends NodeIterator {

	/** Returns the edge the cursor points to. */
	Edge edge();

	/** Same as {@link #edge()}. */
	default Edge getEdge() {
		return edge();
	}

	/** Same as {@link #edge()}. */
	default Edge currentEdge() {
		return edge();
	}
}
