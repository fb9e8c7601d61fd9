package app.layout.labeling;

import app.geometry.Point2;
import app.geometry.Rectangle2;

/**
 * The area, in layout coordinates, within which {@link OrthogonalEdgeRouter} may place the centre
 * of a moved Route. The router tests positions in grid cells, so it hands in its spacing together
 * with the bounds of the Route before each search.
 */
class RoutingRegion {

    /** The allowed area; null allows every position. */
    Rectangle2 bounds;

    /** Set by the creator: the region is a hard limit that a relaxed search may not leave. */
    boolean blocked;

    private Rectangle2 routeBounds;
    private double gridSpacing = 1;
    private boolean active = true;

    RoutingRegion(final Rectangle2 bounds, final boolean blocked) {
        this.bounds = bounds;
        this.blocked = blocked;
    }

    /** Takes the bounds of the Route about to be placed and the current cell size. */
    void setBounds(final Rectangle2 routeBounds, final double gridSpacing) {
        this.routeBounds = routeBounds;
        this.gridSpacing = gridSpacing;
    }

    /** Returns true when the Route given to setBounds is larger than the region. */
    boolean isBlocked() {
        return bounds != null && routeBounds != null
            && (routeBounds.getWidth() > bounds.getWidth() || routeBounds.getHeight() > bounds.getHeight());
    }

    /** An inactive region contains every point. */
    void setActive(final boolean active) {
        this.active = active;
    }

    /** Returns whether the point, given in grid cells, lies in the region. */
    boolean contains(final Point2 cell) {
        return !active || bounds == null || bounds.contains(cell.getX() * gridSpacing, cell.getY() * gridSpacing);
    }

    /** The number of rings of cells the search needs to cover the region. */
    int getLimit() {
        if (bounds == null) return Integer.MAX_VALUE;
        return (int) Math.ceil(Math.max(bounds.getWidth(), bounds.getHeight()) / gridSpacing) + 1;
    }
}
