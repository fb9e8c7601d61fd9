package graph.cursor;

import y.graph.Config;
import y.graph.NodeIterator;

/**
 * Every NodeIterator call is delegated to the cursor taken from the Config.
 */
class CursorWrapper implements KeyCursor {

	NodeIterator cursor;

	CursorWrapper(Config c) {
		cursor = c.cursor();
	}

	public Bend currentKey() {
		// Casts the current element to Bend, so other element types throw ClassCastException; null
		// when the cursor is off the list.
		return cursor.ok() ? (Bend) cursor.current() : null;
	}

	// wraps around to the first element after the last one
	public void moveNextCyclic() {
		this.next();
		if (!this.ok()) {
			this.toFirst();
		}
	}

	// wraps around to the last element before the first one
	public void movePreviousCyclic() {
		this.prev();
		if (!this.ok()) {
			toLast();
		}
	}

	public boolean ok() {
		return cursor.ok();
	}

	public void prev() {
		cursor.prev();
	}

	public void next() {
		cursor.next();
	}

	public void toLast() {
		cursor.toLast();
	}

	public void toFirst() {
		cursor.toFirst();
	}

	public Bend current() {
		return (Bend) cursor.current();
	}

	public int size() {
		return cursor.size();
	}

}
