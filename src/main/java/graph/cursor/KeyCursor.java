package graph.cursor;

import y.graph.NodeIterator;

public interface KeyCursor extends NodeIterator {

	/**
	 * Returns the current element typed as a Bend.
	 */
	Bend currentKey();

	/**
	 * Same as currentKey(): the elements of this cursor are Bends.
	 */
	Bend current();

	/** Same as {@link #currentKey()}. */
	default Bend face() {
		return currentKey();
	}

}
