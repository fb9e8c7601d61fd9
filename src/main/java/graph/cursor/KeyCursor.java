package graph.cursor;

import y.graph.NodeIterator;

public interface KeyCursor extends NodeIterator {

	/**
	 * Returns the current element typed as a Bend.
	 */
	Bend currentKey();

}
