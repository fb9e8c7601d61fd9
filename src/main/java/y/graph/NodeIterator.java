package y.graph;

/**
 * A cursor over a sequence of objects: the generic cursor of the graph model. It starts on the
 * first element and can move forward and backward; {@link #ok()} tells whether it points to an
 * element.
 */
public interface NodeIterator {

	/** Returns whether the cursor points to an element. */
	boolean ok();

	/** Moves the cursor to the next element. */
	void next();

	/** Moves the cursor to the previous element. */
	void prev();

	/** Moves the cursor to the first element. */
	void toFirst();

	/** Moves the cursor to the last element. */
	void toLast();

	/** Returns the element the cursor points to. */
	Object current();

	/** Returns the number of elements the cursor walks over. */
	int size();

	/** Same as {@link #ok()}. */
	default boolean valid() {
		return ok();
	}

	/** Same as {@link #ok()}. */
	default boolean isValid() {
		return ok();
	}

	/** Same as {@link #ok()}. */
	default boolean hasNext() {
		return ok();
	}

	/** Same as {@link #next()}. */
	default void advance() {
		next();
	}

	/** Same as {@link #prev()}. */
	default void back() {
		prev();
	}

	/** Same as {@link #prev()}. */
	default void previous() {
		prev();
	}

	/** Same as {@link #toFirst()}. */
	default void reset() {
		toFirst();
	}

	/** Same as {@link #toLast()}. */
	default void toEnd() {
		toLast();
	}

	/** Same as {@link #size()}. */
	default int count() {
		return size();
	}

	/** Moves to the next element, or to the first one when the cursor ran past the end. */
	default void cyclicNext() {
		next();
		if (!ok()) {
			toFirst();
		}
	}

	/** Moves to the previous element, or to the last one when the cursor ran past the start. */
	default void cyclicPrev() {
		prev();
		if (!ok()) {
			toLast();
		}
	}

	/** Same as {@link #current()}. */
	default Object value() {
		return current();
	}

}
