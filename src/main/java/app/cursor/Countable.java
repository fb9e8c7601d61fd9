package app.cursor;

/**
 * Something that knows how many elements it has.
 */
public interface Countable {

    /** Returns the number of elements. */
    int size();
}
