/*
 * Computes Euclidean distances between rectangles, label boxes, segments and points. A label whose
 * up vector points exactly along an axis becomes an axis-aligned rectangle and is measured by the
 * rectangle routines. Any other label is first tested for overlap within EPSILON and otherwise
 * measured edge by edge through its corner polygon. Every path ends in segmentPointDistance, with
 * the other methods taking minima over pairs of sides, and no state is held between calls.
 */
package app.layout;

import app.geometry.Label;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.geometry.Segment;

final class GeometryDistance {
    private static final double EPSILON = 1e-3;

    private GeometryDistance() {
    }

    /**
     * Only the exact up vectors (0,-1), (0,1), (-1,0) and (1,0) qualify; any other value, even one
     * nearly parallel to an axis, takes the polygon path.
     */
    private static boolean isAxisAligned(Label label) {
        return (label.getUpX() == 0.0 && label.getUpY() == -1.0)
                || (label.getUpX() == 0.0 && label.getUpY() == 1.0)
                || (label.getUpX() == -1.0 && label.getUpY() == 0.0)
                || (label.getUpX() == 1.0 && label.getUpY() == 0.0);
    }

    /**
     * For (0,-1) the box starts a height above the label's y, for (0,1) a width left of its x, and
     * for the two horizontal vectors width and height swap places. Returns null for other vectors,
     * so callers check isAxisAligned first.
     */
    private static Rectangle2 axisAlignedBounds(Label label) {
        if (label.getUpX() == 0.0 && label.getUpY() == -1) {
            double x = label.getX();
            double y = label.getY() - label.getHeight();
            double boxHeight = label.getHeight();
            double boxWidth = label.getWidth();
            return new Rectangle2(x, y, boxWidth, boxHeight);
        }
        if (label.getUpX() == 0.0 && label.getUpY() == 1.0) {
            double x = label.getX() - label.getWidth();
            double y = label.getY();
            double boxHeight = label.getHeight();
            double boxWidth = label.getWidth();
            return new Rectangle2(x, y, boxWidth, boxHeight);
        }
        if (label.getUpX() == 1.0 && label.getUpY() == 0.0) {
            double x = label.getX();
            double y = label.getY();
            double boxHeight = label.getWidth();
            double boxWidth = label.getHeight();
            return new Rectangle2(x, y, boxWidth, boxHeight);
        }
        if (label.getUpX() == -1.0 && label.getUpY() == 0.0) {
            double x = label.getX() - label.getHeight();
            double y = label.getY() - label.getWidth();
            double boxHeight = label.getWidth();
            double boxWidth = label.getHeight();
            return new Rectangle2(x, y, boxWidth, boxHeight);
        }
        return null;
    }

    static double rectShapeDistance(Rectangle2 rect, Label label) {
        if (isAxisAligned(label)) {
            return rectRectDistance(rect, axisAlignedBounds(label));
        }
        // The edge-to-side loop below measures only between boundaries, so overlapping shapes must
        // return 0 here before it runs.
        if (Label.intersects(label, rect, EPSILON)) {
            return 0;
        }
        return rectPolygonDistance(rect, Label.getCorners(label));
    }

    /**
     * Example: r1 at (0,0) of size 2x2 and r2 at (5,6) of size 1x1 give a horizontal gap of 3 and
     * a vertical gap of 4, so the distance is 5; overlapping rectangles return 0 before any gap is
     * measured.
     */
    static double rectRectDistance(Rectangle2 r1, Rectangle2 r2) {
        if (Rectangle2.intersects(r1, r2)) {
            return 0;
        }
        double dy = axisGap(r1, r2, false);
        double dx = axisGap(r1, r2, true);
        return Math.sqrt(dy * dy + dx * dx);
    }

    private static double axisGap(Rectangle2 first, Rectangle2 second, boolean horizontal) {
        double firstStart = horizontal ? first.getX() : first.getY();
        double firstEnd = horizontal ? first.getX() + first.getWidth() : first.getY() + first.getHeight();
        double secondStart = horizontal ? second.getX() : second.getY();
        double secondEnd = horizontal ? second.getX() + second.getWidth() : second.getY() + second.getHeight();
        return intervalGap(firstStart, firstEnd, secondStart, secondEnd);
    }

    /**
     * Gives 0 when the intervals overlap or touch; when the second lies before the first the
     * result is negative, which does not matter because the caller only squares it.
     */
    private static double intervalGap(double firstStart, double firstEnd, double secondStart, double secondEnd) {
        if (secondEnd < firstStart) return secondEnd - firstStart;
        if (firstEnd < secondStart) return secondStart - firstEnd;
        return 0;
    }

    /**
     * Crossing segments are 0 apart; otherwise the closest pair of points includes an endpoint of
     * one segment, so the least of the four endpoint-to-segment distances is the answer.
     */
    static double segmentDistance(Segment s1, Segment s2) {
        if (Segment.intersection(s1, s2) != null) {
            return 0;
        }
        double toSecondStart = segmentPointDistance(s1, s2.getStart());
        double toSecondEnd = segmentPointDistance(s1, s2.getEnd());
        double toFirstStart = segmentPointDistance(s2, s1.getStart());
        double toFirstEnd = segmentPointDistance(s2, s1.getEnd());
        return Math.min(Math.min(Math.min(toSecondStart, toSecondEnd), toFirstStart), toFirstEnd);
    }

    /**
     * Polygon edges are closed by wrapping the last corner to the first, and each is measured
     * against all four rectangle sides.
     */
    private static double rectPolygonDistance(Rectangle2 rect, Point2[] polygon) {
        Point2 corner1 = rect.getLocation();
        Point2 corner2 = new Point2(corner1.x, corner1.y + rect.getHeight());
        Point2 corner3 = new Point2(corner2.x + rect.getWidth(), corner2.y);
        Point2 corner4 = new Point2(corner3.x, corner1.y);
        Segment[] sides = new Segment[]{new Segment(corner1, corner2), new Segment(corner4, corner3), new Segment(corner1, corner4), new Segment(corner2, corner3)};
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < polygon.length; i++) {
            Segment edge = new Segment(polygon[i], polygon[(i + 1) % polygon.length]);

            for (int j = 0; j < sides.length; j++) {
                double distance = segmentDistance(edge, sides[j]);
                minDistance = Math.min(minDistance, distance);
            }
        }
        return minDistance;
    }

    static double shapePointDistance(Label label, Point2 point) {
        if (isAxisAligned(label)) {
            return rectPointDistance(axisAlignedBounds(label), point);
        }
        // A point inside the rotated box within EPSILON is at distance 0; otherwise the result is
        // the minimum over the edges of the corner polygon, the last corner wrapping to the first.
        if (Label.containsPoint(label, point, EPSILON)) {
            return 0;
        }
        Point2[] corners = Label.getCorners(label);
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            double distance = segmentPointDistance(new Segment(corners[i], corners[(i + 1) % corners.length]), point);
            minDistance = Math.min(minDistance, distance);
        }
        return minDistance;
    }

    private static double rectPointDistance(Rectangle2 rect, Point2 point) {
        if (rect.contains(point)) {
            return 0;
        }
        Point2 corner1 = rect.getLocation();
        Point2 corner2 = new Point2(corner1.x, corner1.y + rect.getHeight());
        Point2 corner3 = new Point2(corner2.x + rect.getWidth(), corner2.y);
        Point2 corner4 = new Point2(corner3.x, corner1.y);
        double minDistance = Double.MAX_VALUE;
        double leftDistance = segmentPointDistance(new Segment(corner1, corner2), point);
        minDistance = Math.min(minDistance, leftDistance);
        double rightDistance = segmentPointDistance(new Segment(corner4, corner3), point);
        minDistance = Math.min(minDistance, rightDistance);
        double firstEdgeDistance = segmentPointDistance(new Segment(corner1, corner4), point);
        minDistance = Math.min(minDistance, firstEdgeDistance);
        double secondEdgeDistance = segmentPointDistance(new Segment(corner2, corner3), point);
        minDistance = Math.min(minDistance, secondEdgeDistance);
        return minDistance;
    }

    /**
     * If the point projects before the start, the result is the distance to the start; past the
     * end, the distance to the end; otherwise the perpendicular distance, taken as the
     * end-to-point length squared minus the squared projection. Example: segment (0,0)-(4,0) and
     * point (1,2) give an end-to-point vector (3,-2), projection 12 / 4 = 3, squared 13 - 9 = 4,
     * distance 2.
     */
    static double segmentPointDistance(Segment segment, Point2 point) {
        double startX = segment.getStart().x;
        double endX = segment.getEnd().x;
        double startY = segment.getStart().y;
        double endY = segment.getEnd().y;
        double px = point.getX();
        double py = point.getY();
        double dirX = endX - startX;
        double dirY = endY - startY;
        double relX = px - startX;
        double relY = py - startY;
        double projectedSquare = 0;
        if (relX * dirX + relY * dirY > 0.0) {
            relX = dirX - relX;
            relY = dirY - relY;
            double dot = relX * dirX + relY * dirY;
            projectedSquare = 0;
            if (dot > 0.0) {
                projectedSquare = dot * dot / (dirX * dirX + dirY * dirY);
            }
        }
        double squared = relX * relX + relY * relY - projectedSquare;
        // Rounding can push the subtraction just below zero for points on the line; clamping
        // avoids a NaN from Math.sqrt.
        if (squared < 0) return 0;
        return Math.sqrt(squared);
    }
}
