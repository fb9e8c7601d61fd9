package app.cursor;

/**
 * Decides which elements (edges, paths, ...) pass a filter.
 */
public interface EdgeFilter {

    /** Returns whether the element passes. */
    boolean accept(Object o);
}
