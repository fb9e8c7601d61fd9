package app.geometry;

/**
 * A node iterator whose elements are Point2, readable through currentPoint() without a cast.
 */
public interface PointIterator extends y.graph.NodeIterator
{

    /**
     * Returns the Point currently addressed by this iterator.
     */
    Point2 currentPoint();
}
