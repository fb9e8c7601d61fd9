/*
 * Adapts an edge cursor to yield pairs made of an edge and its cyclic successor. The valid field
 * caches whether the cursor stands on an edge, and each move refreshes it.
 */
package graph.cursor;

import y.graph.Edge;
import y.graph.EdgeCursor;

class PairCursor implements PairProvider {
	
	private EdgeCursor cursor;

	private boolean valid;

	public PairCursor(EdgeCursor cursor) {
		this.cursor = cursor;
		// Starting at the last edge means the first pair is (last, first) through the cyclic wrap.
		this.cursor.toLast();
		valid = this.cursor.ok();
	}

	// stores the current edge and its successor, then moves back
	public void fillPair(Edge[] elements) {
		if (elements == null) {
			throw new IllegalArgumentException("Parameter == null");
		}

		if (elements.length < 2) {
			throw new IllegalArgumentException("Parameter Array Size < 2");
		}
		
		if (!valid) {
			throw new RuntimeException("Cursor is not valid");
		}
		
        elements[0] = cursor.edge();
        
        cursor.cyclicNext();
        
		elements[1] = cursor.edge();
		
		// Stepping back leaves the cursor where it was, so filling a pair never advances
		// iteration.
		cursor.cyclicPrev();

	}

	public boolean ok() {
		return valid;
	}

	public void prev() {
		cursor.prev();
		valid = cursor.ok();
	}

	public void next() {
		cursor.next();
		valid = cursor.ok();
	}

	public void toLast() {
		cursor.toLast();
		valid = cursor.ok();
	}

	public void toFirst() {
		cursor.toFirst();
		valid = cursor.ok();
	}

	public Object current() {
		// A new two-element array is allocated on every call.
		Edge[] result = new Edge[2];
		fillPair(result);
		return result;
	}
	
	public int size() {
		return cursor.size();
	}

}
