package app.geometry;

/**
 * A rectangle that may be rotated: the box of a label. It is given by its anchor, the lower left
 * corner as seen in its own frame, its width and height, and its up vector, which points from the
 * lower to the upper side. The side from the anchor to the lower right corner runs along
 * (-upY, upX). The default up vector (0, -1) gives an axis-parallel box in screen coordinates
 * whose anchor is the lower left corner (x, y + height).
 */
public class Label
{
    private double anchorX;
    private double anchorY;
    private double width;
    private double height;
    private double upX;
    private double upY;

    public Label()
    {
        this(0, 0, 0, 0);
    }

    public Label(final double anchorX, final double anchorY, final double width, final double height)
    {
        this(anchorX, anchorY, width, height, 0, -1);
    }

    public Label(final double anchorX, final double anchorY, final double width, final double height,
                 final double upX, final double upY)
    {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.width = width;
        this.height = height;
        setUpVector(upX, upY);
    }

    /**
     * An axis-parallel box with the given anchor, its lower left corner.
     */
    public Label(final Point2 anchor, final NodeSize size)
    {
        this(anchor.x, anchor.y, size.width, size.height);
    }

    public Label(final Point2 anchor, final NodeSize size, final Offset up)
    {
        this(anchor.x, anchor.y, size.width, size.height, up.getX(), up.getY());
    }

    /**
     * The axis-parallel box of the given rectangle.
     */
    public Label(final Rectangle2 r)
    {
        this(r.x, r.y + r.height, r.width, r.height);
    }

    public Label(final Label other)
    {
        this(other.anchorX, other.anchorY, other.width, other.height, other.upX, other.upY);
    }

    public Label copy()
    {
        return new Label(this);
    }

    /**
     * Makes this box equal to the given one: anchor, size and up vector.
     */
    public void setFrom(final Label other)
    {
        this.anchorX = other.anchorX;
        this.anchorY = other.anchorY;
        this.width = other.width;
        this.height = other.height;
        setUpVector(other.upX, other.upY);
    }

    // ----------------------------------------------------
    // accessors
    // ----------------------------------------------------

    public double getAnchorX()
    {
        return anchorX;
    }

    public double getAnchorY()
    {
        return anchorY;
    }

    public Point2 getAnchor()
    {
        return new Point2(anchorX, anchorY);
    }

    public void setAnchor(final Point2 p)
    {
        anchorX = p.x;
        anchorY = p.y;
    }

    /** Same as {@link #getAnchorX()}. */
    public double getX()
    {
        return anchorX;
    }

    /** Same as {@link #getAnchorY()}. */
    public double getY()
    {
        return anchorY;
    }

    public double getWidth()
    {
        return width;
    }

    public double getHeight()
    {
        return height;
    }

    public double width()
    {
        return width;
    }

    public double height()
    {
        return height;
    }

    public NodeSize getSize()
    {
        return new NodeSize(width, height);
    }

    public NodeSize getNodeSize()
    {
        return getSize();
    }

    public double getUpX()
    {
        return upX;
    }

    public double getUpY()
    {
        return upY;
    }

    /** Same as {@link #getUpX()}. */
    public double getDirectionX()
    {
        return upX;
    }

    /** Same as {@link #getUpY()}. */
    public double getDirectionY()
    {
        return upY;
    }

    /**
     * Sets the up vector; it is stored normalized. The anchor stays where it is.
     */
    public void setUpVector(final double x, final double y)
    {
        final double len = Math.sqrt(x * x + y * y);
        if (len > 0)
        {
            upX = x / len;
            upY = y / len;
        }
        else
        {
            upX = 0;
            upY = -1;
        }
    }

    /**
     * The clockwise rotation in radians (y pointing down) that takes the up vector (0, -1) to
     * this box's up vector.
     */
    public double getAngle()
    {
        return Math.atan2(upX, -upY);
    }

    /**
     * Turns the box around its anchor so that its up vector is (0, -1) rotated by angle.
     */
    public void setAngle(final double angle)
    {
        setUpVector(Math.sin(angle), -Math.cos(angle));
    }

    // ----------------------------------------------------
    // center and moves
    // ----------------------------------------------------

    public Point2 getCenter()
    {
        return new Point2(anchorX + 0.5 * (height * upX - width * upY),
                anchorY + 0.5 * (height * upY + width * upX));
    }

    /** Same as {@link #getCenter()}. */
    public Point2 center()
    {
        return getCenter();
    }

    /** Same as {@link #getCenter()}. */
    public Point2 getPosition()
    {
        return getCenter();
    }

    /** Same as {@link #getCenter()}. */
    public Point2 getLocation()
    {
        return getCenter();
    }

    /**
     * Moves the box so that its center is (x, y); size and orientation stay.
     */
    public void setCenter(final double x, final double y)
    {
        final Point2 c = getCenter();
        moveBy(x - c.x, y - c.y);
    }

    public void setCenter(final Point2 p)
    {
        setCenter(p.x, p.y);
    }

    /** Same as {@link #setCenter(double, double)}. */
    public void setPosition(final double x, final double y)
    {
        setCenter(x, y);
    }

    /** Same as {@link #setCenter(double, double)}. */
    public void setLocation(final double x, final double y)
    {
        setCenter(x, y);
    }

    /**
     * Moves the box by (dx, dy) and returns it.
     */
    public Label moveBy(final double dx, final double dy)
    {
        anchorX += dx;
        anchorY += dy;
        return this;
    }

    /** Same as {@link #moveBy(double, double)}. */
    public void shift(final double dx, final double dy)
    {
        moveBy(dx, dy);
    }

    // ----------------------------------------------------
    // corners and bounds
    // ----------------------------------------------------

    /**
     * The four corners in order: anchor, upper left, upper right, lower right.
     */
    public static Point2[] getCorners(final Label l)
    {
        final double rx = -l.upY * l.width, ry = l.upX * l.width;
        final double hx = l.upX * l.height, hy = l.upY * l.height;
        return new Point2[]{
                new Point2(l.anchorX, l.anchorY),
                new Point2(l.anchorX + hx, l.anchorY + hy),
                new Point2(l.anchorX + hx + rx, l.anchorY + hy + ry),
                new Point2(l.anchorX + rx, l.anchorY + ry)};
    }

    /** Same as {@link #getCorners(Label)}. */
    public static Point2[] corners(final Label l)
    {
        return getCorners(l);
    }

    /** Same as {@link #getCorners(Label)}. */
    public static Point2[] cornerPoints(final Label l)
    {
        return getCorners(l);
    }

    /**
     * The smallest axis-parallel rectangle that holds the box.
     */
    public Rectangle2 getBoundingBox()
    {
        final Point2[] cs = getCorners(this);
        double minX = cs[0].x, maxX = cs[0].x, minY = cs[0].y, maxY = cs[0].y;
        for (int i = 1; i < cs.length; i++)
        {
            minX = Math.min(minX, cs[i].x);
            maxX = Math.max(maxX, cs[i].x);
            minY = Math.min(minY, cs[i].y);
            maxY = Math.max(maxY, cs[i].y);
        }
        return new Rectangle2(minX, minY, maxX - minX, maxY - minY);
    }

    /** Same as {@link #getBoundingBox()}. */
    public Rectangle2 getBounds()
    {
        return getBoundingBox();
    }

    /** Same as {@link #getBoundingBox()}. */
    public Rectangle2 getBox()
    {
        return getBoundingBox();
    }

    // ----------------------------------------------------
    // tests
    // ----------------------------------------------------

    /**
     * Whether p lies in the box or within eps of it.
     */
    public static boolean containsPoint(final Label l, final Point2 p, final double eps)
    {
        final double dx = p.x - l.anchorX, dy = p.y - l.anchorY;
        // coordinates of p in the box frame: u along the lower side, v along the up vector
        final double u = -dx * l.upY + dy * l.upX;
        final double v = dx * l.upX + dy * l.upY;
        return u >= -eps && u <= l.width + eps && v >= -eps && v <= l.height + eps;
    }

    /**
     * Whether the box and the rectangle share a point, with eps as tolerance.
     */
    public static boolean intersects(final Label l, final Rectangle2 r, final double eps)
    {
        final Point2[] cs = getCorners(l);
        final Point2[] rs = {new Point2(r.x, r.y), new Point2(r.x + r.width, r.y),
                new Point2(r.x + r.width, r.y + r.height), new Point2(r.x, r.y + r.height)};
        // separating axis test over the axes of both boxes
        return !separated(cs, rs, 1, 0, eps) && !separated(cs, rs, 0, 1, eps)
                && !separated(cs, rs, l.upX, l.upY, eps) && !separated(cs, rs, -l.upY, l.upX, eps);
    }

    /** Same as {@link #intersects(Label, Rectangle2, double)}. */
    public static boolean intersectsRect(final Label l, final Rectangle2 r, final double eps)
    {
        return intersects(l, r, eps);
    }

    /**
     * Whether the segment touches the box, with eps as tolerance.
     */
    public static boolean intersectsSegment(final Label l, final Segment s, final double eps)
    {
        final Point2[] cs = getCorners(l);
        final Point2[] ss = {s.getStart(), s.getEnd()};
        final double dx = ss[1].x - ss[0].x, dy = ss[1].y - ss[0].y;
        return !separated(cs, ss, 1, 0, eps) && !separated(cs, ss, 0, 1, eps)
                && !separated(cs, ss, l.upX, l.upY, eps) && !separated(cs, ss, -l.upY, l.upX, eps)
                && (dx == 0 && dy == 0 || !separated(cs, ss, -dy, dx, eps));
    }

    /** Same as {@link #intersectsSegment(Label, Segment, double)}. */
    public static boolean isNear(final Label l, final Segment s, final double eps)
    {
        return intersectsSegment(l, s, eps);
    }

    private static boolean separated(final Point2[] a, final Point2[] b, final double ax, final double ay,
                                     final double eps)
    {
        final double len = Math.sqrt(ax * ax + ay * ay);
        double minA = Double.MAX_VALUE, maxA = -Double.MAX_VALUE, minB = Double.MAX_VALUE, maxB = -Double.MAX_VALUE;
        for (int i = 0; i < a.length; i++)
        {
            final double p = (a[i].x * ax + a[i].y * ay) / len;
            minA = Math.min(minA, p);
            maxA = Math.max(maxA, p);
        }
        for (int i = 0; i < b.length; i++)
        {
            final double p = (b[i].x * ax + b[i].y * ay) / len;
            minB = Math.min(minB, p);
            maxB = Math.max(maxB, p);
        }
        return maxA + eps < minB || maxB + eps < minA;
    }

    /**
     * The point where the segment, walked from its start, first meets the border of the box, or
     * null if it does not meet it. eps widens the border sides.
     */
    public static Point2 intersection(final Label l, final Segment s, final double eps)
    {
        final Point2[] cs = getCorners(l);
        final Point2 a = s.getStart(), b = s.getEnd();
        Point2 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++)
        {
            final Point2 c = cs[i], d = cs[(i + 1) % 4];
            if (!GeometryUtils.segmentsIntersect(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y)
                    && GeometryUtils.distanceToSegment(c.x, c.y, a.x, a.y, b.x, b.y) > eps
                    && GeometryUtils.distanceToSegment(d.x, d.y, a.x, a.y, b.x, b.y) > eps)
            {
                continue;
            }
            Point2 p = GeometryUtils.segmentIntersection(a, b, c, d);
            if (p == null)
            {
                // parallel: the nearer end of the side on the segment
                p = Point2.distance(a, c) < Point2.distance(a, d) ? c : d;
            }
            final double dist = Point2.distance(a, p);
            if (dist < bestDist)
            {
                bestDist = dist;
                best = p;
            }
        }
        return best;
    }

    /**
     * Whether both boxes have the same anchor, size and up vector, up to eps.
     */
    public static boolean isClose(final Label a, final Label b, final double eps)
    {
        return Math.abs(a.anchorX - b.anchorX) <= eps && Math.abs(a.anchorY - b.anchorY) <= eps
                && Math.abs(a.width - b.width) <= eps && Math.abs(a.height - b.height) <= eps
                && Math.abs(a.upX - b.upX) <= eps && Math.abs(a.upY - b.upY) <= eps;
    }

    /** Same as {@link #isClose(Label, Label, double)}. */
    public static boolean fits(final Label a, final Label b, final double eps)
    {
        return isClose(a, b, eps);
    }

    public String toString()
    {
        return "Label[anchor=(" + anchorX + "," + anchorY + ") w=" + width + " h=" + height
                + " up=(" + upX + "," + upY + ")]";
    }
}
