package app.geometry;

import y.graph.NodeIterator;

/**
 * Facilitates iteration over instances of Segment.
 */
public interface SegmentIterator extends NodeIterator {

    /**
     * Returns the current Segment.
     */
    public Segment getLine();

    /**
     * Same as getLine(): the current element of this cursor is a Segment.
     */
    public Segment current();

    /** Same as {@link #getLine()}. */
    default Segment segment() {
        return getLine();
    }

    /** Same as {@link #getLine()}. */
    default Segment currentSegment() {
        return getLine();
    }
}
