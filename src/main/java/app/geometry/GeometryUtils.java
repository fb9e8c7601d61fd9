package app.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import y.graph.Config;

public final class GeometryUtils
{
    // ----------------------------------------------------
    // constructor
    // ----------------------------------------------------

    /**
     * Utility class, not instantiable.
     */
    private GeometryUtils()
    {
    }

    /**
     * Determines the orientation of three points.
     * Returns the sign of the cross product of <i>p2 - p1</i> and <i>p3 - p1</i>:
     * <br>1 for a positive cross product, -1 for a negative one and 0 if the points are collinear.
     */
    public static int orientation(Point2 p1, Point2 p2, Point2 p3)
    {
        return orientationValue(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
    }

    /**
     * Sign convention: v is the negated cross product of (p1 - p0) and (p2 - p0), so v < 0 maps to
     * 1. Example: (0,0), (1,0), (0,1) gives v = -1 and returns 1, a left turn when y points up.
     * Only an exact zero counts as collinear; no tolerance is applied.
     */
    public static int orientationValue(double x0, double y0, double x1, double y1, double x2, double y2)
    {
        double v = (x2 - x0) * (y1 - y0) - ((y2 - y0) * (x1 - x0));
        return v < 0 ? 1 : v > 0 ? -1 : 0;
    }

    /**
     * Counter-clockwise in a y-up frame; with y pointing down, as in screen coordinates, the same
     * triple appears clockwise.
     */
    public static boolean isCounterClockwise(Point2 a, Point2 b, Point2 c)
    {
        return orientation(a, b, c) > 0;
    }

    public static boolean isClockwise(Point2 a, Point2 b, Point2 c)
    {
        return orientation(a, b, c) < 0;
    }

    public static boolean isCollinear(Point2 a, Point2 b, Point2 c)
    {
        return orientation(a, b, c) == 0;
    }

    /**
     * Returns the sign of the in-circle determinant of <i>qp</i> with respect to the
     * circle through <i>a, b, c</i>, or 0 if the determinant is zero.
     */
    public static int inCircleSide(Point2 a, Point2 b, Point2 c, Point2 qp)
    {
        // All coordinates are taken relative to a, which reduces the in-circle determinant to 3x3;
        // cx, cy and cz are the cofactors multiplied by the query row.
        double dxa = a.x;
        double dya = a.y;
        double dx0 = b.x - dxa;
        double dy0 = b.y - dya;
        double v0 = dx0 * dx0 + (dy0 * dy0);
        double dx1 = c.x - dxa;
        double dy1 = c.y - dya;
        double v1 = dx1 * dx1 + (dy1 * dy1);
        double cx = dy1 * v0 - dy0 * v1;
        double cy = dx0 * v1 - dx1 * v0;
        double cz = dy0 * dx1 - dx0 * dy1;
        double dx2 = qp.x - dxa;
        double dy2 = qp.y - dya;
        double det = cx * dx2 + cy * dy2 + cz * (dx2 * dx2 + (dy2 * dy2));

        // Example: a=(0,0), b=(1,0), c=(0,1), counter-clockwise. qp=(0.5,0.5) gives det 0.5
        // (inside, 1), qp=(2,2) gives -4 (outside, -1), and qp=(1,1) lies on the circle and gives
        // 0. Swapping b and c flips every sign.
        if (det == 0.0)
        {
            return 0;
        }
        return det > 0 ? 1 : -1;
    }

    /**
     * Returns the points that lie on the boundary of the convex hull of the given set of points.
     */
    public static Config copyOf(Config hullpoints)
    {
        return ConvexHull.convexHull(hullpoints);
    }

    /**
     * Converts degrees to radians.
     */
    public static double toRadians(double grad)
    {
        return grad / 180 * Math.PI;
    }

    /**
     * Converts radians to degrees.
     */
    public static double toDegrees(double rad)
    {
        return rad * 180 / Math.PI;
    }

    /**
     * Computes the intersection of two rays given as (point, direction) pairs.
     * This function simply calculates the intersection of the two lines defined by
     * the two rays, i.e. no check is performed whether or not the rays have a chance to meet.
     * If both rays are parallel, no intersection point exists and <b>null</b> is returned.
     *
     * @return a Point2 object or <b>null</b> if there is no intersection.
     */
    public static Point2 rayIntersection(Point2 origin0, Offset direction0, Point2 origin1, Offset direction1)
    {
        double x1 = origin0.getX();
        double y1 = origin0.getY();
        double x2 = x1 + direction0.getX();
        double y2 = y1 + direction0.getY();

        double x3 = origin1.getX();
        double y3 = origin1.getY();
        double x4 = x3 + direction1.getX();
        double y4 = y3 + direction1.getY();
        return lineIntersection(x1, y1, x2, y2, x3, y3, x4, y4);
    }

    /**
     * Computes the intersection of the two lines through the given segments.
     * No check is performed whether the segments themselves intersect.
     *
     * @return a Point2 object or <b>null</b> if the lines are parallel.
     * @see #segmentsIntersect
     */
    public static Point2 segmentIntersection(Point2 src0, Point2 tgt0, Point2 src1, Point2 tgt1)
    {
        return lineIntersection(src0.getX(), src0.getY(), tgt0.getX(), tgt0.getY(), src1.getX(), src1.getY(), tgt1.getX(), tgt1.getY());
    }

    /**
     * Both lines are written as A*x + B*y = C and solved by Cramer's rule. Example: (0,0)-(2,2)
     * and (0,2)-(2,0) give det = -8 and the point (1,1).
     */
    public static Point2 lineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4)
    {
        double A1 = y2 - y1, B1 = x1 - x2;
        double A2 = y4 - y3, B2 = x3 - x4;
        double det = A1 * B2 - A2 * B1;
        // Only an exact zero counts as parallel, so nearly parallel lines give very distant
        // points. A zero direction vector passed to rayIntersection also makes det zero.
        if (det == 0.0)
        {
            // lines parallel or coincident
            return null;
        } else
        {
            double C1 = A1 * x1 + B1 * y1;
            double C2 = A2 * x3 + B2 * y3;
            double x = (B2 * C1 - B1 * C2) / det;
            double y = (A1 * C2 - A2 * C1) / det;
            return new Point2(x, y);
        }
    }

    /**
     * The intersection of the line through p1 and p2 with the line through p3 and p4, or null for
     * parallel lines.
     */
    public static Point2 lineIntersection(Point2 p1, Point2 p2, Point2 p3, Point2 p4)
    {
        return lineIntersection(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y);
    }

    /**
     * Checks whether the two segments intersect even if they are collinear.
     */
    public static boolean segmentsIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4)
    {
        // Each product is <= 0 when the two endpoints lie on opposite sides or one of them touches
        // the other segment, so touching at an endpoint counts as intersecting. For collinear
        // input, pointSide gives both endpoints the same nonzero sign when they lie beyond one
        // end, so disjoint collinear segments give a positive product.
        int side1 = pointSide(x1, y1, x2, y2, x3, y3) * pointSide(x1, y1, x2, y2, x4, y4);
        int side2 = pointSide(x3, y3, x4, y4, x1, y1) * pointSide(x3, y3, x4, y4, x2, y2);

        // A zero-length first segment makes side1 always 0, so the result then depends only on
        // whether that point lies on the other segment.
        return side1 <= 0 && side2 <= 0;
    }

    /**
     * Returns the side of point <i>c</i> relative to the segment <i>a, b</i> as
     * <code>1</code> or <code>-1</code>. For collinear points <code>0</code> is returned
     * if <i>c</i> lies on the segment, otherwise the sign tells on which end it lies beyond.
     */
    static int pointSide(double ax, double ay, double bx, double by, double cx, double cy)
    {
        // vector a->b
        double vx1 = bx - ax;
        double vy1 = by - ay;

        // vector a->c
        double vx2 = cx - ax;
        double vy2 = cy - ay;

        // magnitude of cross product
        double cp = vx2 * vy1 - vy2 * vx1;

        // Off the line, cp is the negated cross product, so the sign is the opposite of
        // orientationValue: a=(0,0), b=(1,0), c=(0,1) gives cp = -1 and returns -1.
        if (cp == 0.0)
        {
            // colinear: vector a->c dot vector a->b
            cp = vx2 * vx1 + vy2 * vy1;
            // Collinear results: a dot product < 0 means c lies before a and returns -1. Zero
            // means c equals a, or a equals b, and returns 0. Beyond b returns 1.
            if (cp > 0)
            {
                // vector b->c dot vector a->b, negative if c lies between a and b
                cp = (vx2 - vx1) * vx1 + (vy2 - vy1) * vy1;
                // Zero here means c equals b, which also counts as lying on the segment.
                if (cp < 0)
                {
                    cp = 0;
                }
            }
        }

        if (cp < 0)
        {
            return -1;
        } else if (cp > 0)
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Returns the point on the segment from (s_x,s_y) to (e_x,e_y) closest to (fx,fy).
     */
    public static Point2 closestPointOnSegment(double fx, double fy, double s_x, double s_y, double e_x, double e_y)
    {
        // t is the projection parameter of (fx,fy) onto the segment, clamped to [0,1]
        double dx = e_x - s_x;
        double dy = e_y - s_y;
        double x, y, t;
        double u = dx * dx + dy * dy;
        t = 0;
        // A zero-length segment leaves t = 0 and returns the start point.
        if (u != 0)
        {
            t = Math.min(1.0, Math.max(0.0, ((fx - s_x) * dx + (fy - s_y) * dy) / u));
        }
        // Example: segment (0,0)-(4,0) with f=(1,3) gives t = 0.25 and the point (1,0). With
        // f=(6,1), t is 1.5, clamped to 1, giving (4,0).
        x = s_x * (1.0 - t) + e_x * t;
        y = s_y * (1.0 - t) + e_y * t;
        return new Point2(x, y);
    }

    public static double distanceToSegment(double fx, double fy, double s_x, double s_y, double e_x, double e_y)
    {
        Point2 cp = closestPointOnSegment(fx, fy, s_x, s_y, e_x, e_y);
        return cp.distanceTo(fx, fy);
    }

    //-----------------------------------------------------------


    /**
     * Computes the union of two rectangles.
     * Rectangles with negative width or height are treated as empty.
     *
     * @param result the result is written into this Rectangle2D object. If <b>result</b>
     *               is null a new rectangle is created and returned.
     */
    public static Rectangle2D unionRectangles(Rectangle2D r1, Rectangle2D r2, Rectangle2D result)
    {
        int testFlag = Point2.debugFlag;

        if (result == null)
        {
            result = new Rectangle2D.Double();
        }
        // When result is r2 itself, copying r1 into it first would overwrite r2. That case is
        // handled below by adding r1 into r2 instead.
        if (result != r2)
        {
            result.setRect(r1);
            // If r1 is empty, the result is r2 unchanged, even when r2 is empty too.
            if (result.getWidth() < 0.0 || result.getHeight() < 0.0)
            {
                result.setRect(r2);
                if (testFlag == 0)
                {
                    return result;
                }
            }
            // Written as !(>= 0) so that a NaN width or height also counts as empty.
            if (!(r2.getWidth() >= 0.0) || !(r2.getHeight() >= 0.0))
            {
                return result;
            }
            result.add(r2);
            if (testFlag == 0)
            {
                return result;
            }
        }
        // From here on, result and r2 are the same object.
        if (result.getWidth() < 0.0 || result.getHeight() < 0.0)
        {
            result.setRect(r1);
            if (testFlag == 0)
            {
                return result;
            }
        }
        if (r1.getWidth() >= 0.0 && r1.getHeight() >= 0.0)
        {
            result.add(r1);
        }
        return result;
    }

    public static java.awt.geom.Rectangle2D intersectRectangles(java.awt.geom.Rectangle2D r1, java.awt.geom.Rectangle2D r2, java.awt.geom.Rectangle2D result)
    {
        if (result == null)
        {
            // A negative width and height mark an empty rectangle, the same rule unionRectangles
            // uses.
            result = new Rectangle2D.Double(0.0, 0.0, -1.0, -1.0);
        }
        double x1 = r1.getX(), x2 = r2.getX();
        double y1 = r1.getY(), y2 = r2.getY();
        double w1 = r1.getWidth(), w2 = r2.getWidth();
        double h1 = r1.getHeight(), h2 = r2.getHeight();
        if (w1 < 0 || h1 < 0 || w2 < 0 || h2 < 0)
        {
            result.setRect(0.0, 0.0, -1.0, -1.0);
            if (Point2.debugFlag == 0)
            {
                return result;
            }
        }
        double xa = Math.max(x1, x2);
        double ya = Math.max(y1, y2);
        // Disjoint inputs give a negative width or height here, which reads as empty. Example: x
        // ranges [0,2] and [5,8] give x 5 and width -3; [0,10] and [5,20] give x 5 and width 5.
        result.setRect(xa, ya, Math.min(x1 + w1, x2 + w2) - xa, Math.min(y1 + h1, y2 + h2) - ya);
        return result;
    }


    public static java.awt.geom.Rectangle2D transformedBounds(double x, double y, double w, double h, AffineTransform trafo, java.awt.geom.Rectangle2D destRect)
    {
        int testFlag = Point2.debugFlag;

        // All four corners are transformed because under rotation or shear any of them may become
        // the extreme in x or y. They are stored as x,y pairs.
        double[] srcPts = new double[8];
        srcPts[0] = x;
        srcPts[1] = y;
        srcPts[2] = x + w;
        srcPts[3] = y;
        srcPts[4] = x;
        srcPts[5] = y + h;
        srcPts[6] = srcPts[2];
        srcPts[7] = srcPts[5];
        // AffineTransform.transform permits the source and destination to be the same array.
        trafo.transform(srcPts, 0, srcPts, 0, srcPts.length / 2);

        // Now compute the rectangle that bounds the transformed corner points

        int i;

        if (destRect == null)
        {
            destRect = new Rectangle2D.Double(srcPts[0], srcPts[1], 0.0, 0.0);
            if (testFlag != 0)
            {
                destRect.setRect(srcPts[0], srcPts[1], 0.0, 0.0);
            }
        } else
        {
            destRect.setRect(srcPts[0], srcPts[1], 0.0, 0.0);
        }
        // Starts at the second corner because destRect was seeded with the first.
        for (i = 2; i < srcPts.length - 1; i += 2)
        {
            destRect.add(srcPts[i], srcPts[i + 1]);
            if (testFlag != 0)
            {
                return destRect;
            }
        }
        // Rounds outward to whole units and pads by 2 on every side. Example: x=0.3, w=1.2 under
        // the identity gives x=-2 and width=6.
        destRect.setRect(Math.floor(destRect.getX()) - 2,
                Math.floor(destRect.getY()) - 2,
                Math.ceil(destRect.getWidth()) + 4,
                Math.ceil(destRect.getHeight()) + 4);
        return destRect;
    }
}
