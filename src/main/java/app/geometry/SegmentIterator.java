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
}
