/*
 * Measures Euclidean distances between labels, axis-parallel rectangles, line segments and points,
 * giving 0 when shapes touch or overlap. A label facing one of the four cardinal directions
 * becomes an equivalent rectangle and uses the per-axis gap formula. Any other label is treated as
 * its corner polygon and compared edge by edge. The polygon and rectangle paths all end in
 * segmentPointDistance.
 */
package app.layout.conflict;

import app.geometry.Label;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.geometry.Segment;

/** Distance computations between labels, rectangles, segments and points. */
final class Distance {
    /** Tolerance for the label overlap tests. */
    private static final double EPSILON = 0.001;

    private Distance() {}

    /** Whether the label direction is axis-aligned (one of the four cardinal directions). */
    private static boolean isAxisAligned(Label line) {
        return line.getDirectionX() == 0.0 && line.getDirectionY() == -1.0
                || line.getDirectionX() == 0.0 && line.getDirectionY() == 1.0
                || line.getDirectionX() == -1.0 && line.getDirectionY() == 0.0
                || line.getDirectionX() == 1.0 && line.getDirectionY() == 0.0;
    }

    /** The rectangle covered by an axis-aligned label, or null for any other direction. */
    private static Rectangle2 toOffsetRect(Label line) {
        double x = 0.0;
        double y = 0.0;
        double width = 0.0;
        double height = 0.0;
        // Each branch puts the label point at a different corner of the rectangle, and for
        // directions (1,0) and (-1,0) width and height swap roles. Example: direction (0,-1),
        // point (10,50), width 30 and height 8 give x 10, y 42, 30 by 8.
        if (line.getDirectionX() == 0.0 && line.getDirectionY() == -1.0) {
            x = line.getX();
            y = line.getY() - line.getHeight();
            height = line.getHeight();
            width = line.getWidth();
        } else if (line.getDirectionX() == 0.0 && line.getDirectionY() == 1.0) {
            x = line.getX() - line.getWidth();
            y = line.getY();
            height = line.getHeight();
            width = line.getWidth();
        } else if (line.getDirectionX() == 1.0 && line.getDirectionY() == 0.0) {
            x = line.getX();
            y = line.getY();
            height = line.getWidth();
            width = line.getHeight();
        } else if (line.getDirectionX() == -1.0 && line.getDirectionY() == 0.0) {
            x = line.getX() - line.getHeight();
            y = line.getY() - line.getWidth();
            height = line.getWidth();
            width = line.getHeight();
        } else {
            return null;
        }
        return new Rectangle2(x, y, width, height);
    }

    /** Distance between a rectangle and a label. */
    static double rectLineDistance(Rectangle2 r, Label l) {
        // Uses the same exact direction test as toOffsetRect, so the rectangle passed on is never
        // null.
        if (isAxisAligned(l)) {
            return rectDistance(r, toOffsetRect(l));
        }
        // rectPolygonDistance compares edges only and stays positive when one shape lies wholly
        // inside the other, so overlap is settled here first.
        if (Label.intersects(l, r, EPSILON)) {
            return 0.0D;
        }
        Point2[] cs = Label.getCorners(l);
        return rectPolygonDistance(r, cs);
    }

    /** Distance between two rectangles (0 if they intersect). */
    static double rectDistance(Rectangle2 a, Rectangle2 b) {
        if (Rectangle2.intersects(a, b)) {
            return 0.0D;
        }
        // An axis gap is 0 where the extents overlap, so the result is the plain gap when one axis
        // overlaps and the corner distance when neither does. Example: (0,0,10,10) and (13,14,5,5)
        // give gaps 3 and 4, result 5.
        double gapY = intervalGapAxis(a, b, false);
        double gapX = intervalGapAxis(a, b, true);
        return Math.sqrt(gapY * gapY + gapX * gapX);
    }

    /**
     * Distance along one axis between two rectangles' extents (0 on overlap).
     * The sign gives which side the second rectangle is on; callers take the magnitude.
     */
    private static double intervalGapAxis(Rectangle2 a, Rectangle2 b, boolean xAxis) {
        double lo1 = xAxis ? a.getX() : a.getY();
        double hi1 = xAxis ? a.getX() + a.getWidth() : a.getY() + a.getHeight();
        double lo2 = xAxis ? b.getX() : b.getY();
        double hi2 = xAxis ? b.getX() + b.getWidth() : b.getY() + b.getHeight();
        return intervalGap(lo1, hi1, lo2, hi2);
    }

    private static double intervalGap(double lo1, double hi1, double lo2, double hi2) {
        // Negative when the second interval lies wholly below the first, positive when it lies
        // wholly above, and 0 when they touch or overlap; [10,20] and [3,7] give -3.
        if (hi2 < lo1) {
            return hi2 - lo1;
        }
        if (hi1 < lo2) {
            return lo2 - hi1;
        } else {
            return 0.0D;
        }
    }

    /** Distance between two line segments (0 if they intersect). */
    private static double segmentDistance(Segment s1, Segment s2) {
        if (Segment.intersection(s1, s2) != null) {
            return 0.0D;
        } else {
            // Segments that do not cross are closest at an endpoint of one of them, so four
            // endpoint distances cover every case.
            double dist = Math.min(segmentPointDistance(s1, s2.getStart()),
                    segmentPointDistance(s1, s2.getEnd()));
            dist = Math.min(dist, segmentPointDistance(s2, s1.getStart()));
            dist = Math.min(dist, segmentPointDistance(s2, s1.getEnd()));
            return dist;
        }
    }

    /** Distance between a rectangle and a convex polygon. */
    private static double rectPolygonDistance(Rectangle2 r, Point2[] cs) {
        Point2 lu = r.getLocation();
        Point2 ll = new Point2(lu.x, lu.y + r.getHeight());
        Point2 rl = new Point2(ll.x + r.getWidth(), ll.y);
        Point2 ru = new Point2(rl.x, lu.y);
        Segment[] ss = new Segment[]{
            new Segment(lu, ll), new Segment(ru, rl), new Segment(lu, ru), new Segment(ll, rl)
        };
        double dist = Double.MAX_VALUE;
        for (int i = 0; i < cs.length; ++i) {
            // The modulo joins the last corner back to the first; an empty corner array leaves
            // Double.MAX_VALUE.
            Segment s = new Segment(cs[i], cs[(i + 1) % cs.length]);
            for (Segment c : ss) {
                dist = Math.min(dist, segmentDistance(s, c));
            }
        }
        return dist;
    }

    /** Distance between a label and a point. */
    static double linePointDistance(Label l, Point2 p) {
        if (isAxisAligned(l)) {
            return rectPointDistance(toOffsetRect(l), p);
        }
        if (Label.containsPoint(l, p, EPSILON)) {
            return 0.0D;
        }
        Point2[] cs = Label.getCorners(l);
        double dist = Double.MAX_VALUE;
        for (int i = 0; i < cs.length; ++i) {
            Point2 from = cs[i];
            Point2 to = cs[(i + 1) % cs.length];
            dist = Math.min(dist, segmentPointDistance(new Segment(from, to), p));
        }
        return dist;
    }

    /** Distance between a rectangle and a point. */
    private static double rectPointDistance(Rectangle2 r, Point2 p) {
        double dist = Double.MAX_VALUE;
        if (r.contains(p)) {
            dist = 0.0D;
        } else {
            Point2 lu = r.getLocation();
            Point2 ll = new Point2(lu.x, lu.y + r.getHeight());
            Point2 rl = new Point2(ll.x + r.getWidth(), ll.y);
            Point2 ru = new Point2(rl.x, lu.y);
            dist = Math.min(dist, segmentPointDistance(new Segment(lu, ll), p));
            dist = Math.min(dist, segmentPointDistance(new Segment(ru, rl), p));
            dist = Math.min(dist, segmentPointDistance(new Segment(lu, ru), p));
            dist = Math.min(dist, segmentPointDistance(new Segment(ll, rl), p));
        }
        return dist;
    }

    /** Distance between a line segment and a point. */
    static double segmentPointDistance(Segment s, Point2 p) {
        double v1x = s.getStart().x;
        double v2x = s.getEnd().x;
        double v1y = s.getStart().y;
        double v2y = s.getEnd().y;
        double p0x = p.getX();
        double p0y = p.getY();
        double dx = v2x - v1x;
        double dy = v2y - v1y;
        double px = p0x - v1x;
        double py = p0y - v1y;
        // squared length of the projection onto the segment, measured from the end point
        double q1 = 0.0D;
        // If p projects before the start, q1 stays 0 and r is the squared distance to the start. A
        // zero-length segment also lands here, so the division below never sees 0.
        if (px * dx + py * dy > 0.0D) {
            // px and py now hold v2 - p, so q2 <= 0 means p projects past the end and r is the
            // squared distance to the end.
            px = dx - px;
            py = dy - py;
            double q2 = px * dx + py * dy;
            if (q2 <= 0.0D) {
                q1 = 0.0D;
            } else {
                // Otherwise r is the squared perpendicular distance. Example: segment (0,0)-(4,0)
                // and p (1,3) give q2 12, q1 144/16 = 9, r 18 - 9 = 9, result 3.
                q1 = q2 * q2 / (dx * dx + dy * dy);
            }
        }
        double r = px * px + py * py - q1;
        // Rounding can leave r slightly negative, where sqrt would give NaN.
        return r < 0.0D ? 0.0D : Math.sqrt(r);
    }
}
