package layout.routing;

import y.graph.Edge;
import y.graph.EdgeList;
import app.geometry.Point2;

/**
 * Coordinates, size and side of a rectangular region, together with a collection of edges.
 */
interface RouteMetrics {
    /**
     * Sets the left x-coordinate.
     */
    void setLeftX(final double leftX);

    /**
     * Sets the right x-coordinate.
     */
    void setRightX(final double rightX);

    /**
     * Sets the upper y-coordinate.
     */
    void setTopY(final double topY);

    /**
     * Sets the lower y-coordinate.
     */
    void setBottomY(final double bottomY);

    /**
     * Sets the center x-coordinate.
     */
    void setCenterX(final double centerX);

    /**
     * Sets the center y-coordinate.
     */
    void setCenterY(final double centerY);

    /**
     * Sets the width.
     */
    void setWidth(final double width);

    /**
     * Sets the height.
     */
    void setHeight(final double height);

    /**
     * Returns the side.
     */
    int getSide();

    /**
     * Adds an edge to the collection.
     */
    void addPoint(final Edge edge);

    /**
     * Removes an edge from the collection.
     */
    void removePoint(final Edge edge);

    /**
     * Returns the collection of edges.
     */
    EdgeList getPoints();

    /**
     * Gets the left x-coordinate.
     */
    double getLeftX();

    /**
     * Gets the right x-coordinate.
     */
    double getRightX();

    /**
     * Gets the upper y-coordinate.
     */
    double getTopY();

    /**
     * Gets the lower y-coordinate.
     */
    double getBottomY();

    /**
     * Gets the center x-coordinate.
     */
    double getCenterX();

    /**
     * Gets the center y-coordinate.
     */
    double getCenterY();

    Point2 lineAt(final double gapIndex, final double edgeIndex);

    Point2 lineBetween(final double a, final double b);

    double scaleX(final double x, final double offset);

    double scaleY(final double y, final double offset);
}
