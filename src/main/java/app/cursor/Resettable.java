package app.cursor;

/**
 * Something that can go back to its start.
 */
public interface Resettable {

    /** Goes back to the start. */
    void reset();
}
