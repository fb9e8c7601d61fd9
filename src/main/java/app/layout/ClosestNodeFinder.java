/*
 * Picks, from a set of label layouts, the one nearest to a point, measuring to each candidate
 * box's location rather than to its nearest side, and builds a new Label with another label's size
 * and location.
 */
package app.layout;

import y.graph.Config;
import y.graph.NodeIterator;
import app.geometry.Label;
import app.geometry.Point2;

class ClosestNodeFinder {

    // prefers the nearest candidate whose box contains the point, else the nearest one
    public static EdgeLabelLayout findClosestNode(Config candidates, Point2 point) {
        EdgeLabelLayout closest = null;
        EdgeLabelLayout closestContaining = null;
        // Two running minima are kept, one over all candidates and one over those whose box holds
        // the point with zero tolerance; strict comparisons keep the first of equal distances, and
        // an empty set returns null.
        double minDistance = Double.MAX_VALUE;
        double minContainingDistance = Double.MAX_VALUE;
        EdgeLabelLayout candidate;
        for (NodeIterator iterator = candidates.cursor(); iterator.valid(); iterator.next()) {
            candidate = (EdgeLabelLayout) iterator.current();
            double distance = Point2.distance(point, candidate.getBox().getLocation());
            if (distance >= minDistance) {
            } else {
                minDistance = distance;
                closest = candidate;
            }
            if (distance >= minContainingDistance) {
            } else if (Label.containsPoint(candidate.getBox(), point, 0.0)) {
                minContainingDistance = distance;
                closestContaining = candidate;
            }
        }
        if (closestContaining != null) {
            return closestContaining;
        }
        return closest;
    }

    public static Label toBounds(Label label) {
        Point2 location = label.getLocation();
        Label bounds = new Label(0, 0, label.getWidth(), label.getHeight());
        bounds.setLocation(location.x, location.y);
        return bounds;
    }
}
