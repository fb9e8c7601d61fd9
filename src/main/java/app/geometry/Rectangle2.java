/*
 * An axis-aligned rectangle: an origin x, y added to the width and height that NodeSize holds, and
 * acting as its own bounds. It offers tests for containment, intersection and the gap between
 * rectangles. contains and containsPoint treat the area as half-open: the left and top edges
 * count, the right and bottom edges do not. containsPointEdges can include those far edges
 * instead. overlap reads the shared Point2.flag to decide how many gaps it adds. equals and
 * compareTo work on x and y first, and compareTo falls back to the superclass ordering when the
 * origins match.
 */
package app.geometry;

public class Rectangle2 extends NodeSize implements BoundsProvider {
    public final double x;
    public final double y;

    /**
     * Cached origin point, set by the point constructor or built on first use by getOrigin and
     * then reused.
     */
    private Point2 origin;

    public Rectangle2() {
        super(0.0, 0.0);
        y = 0;
        x = 0;
    }

    public Rectangle2(final Point2 origin, final NodeSize size) {
        super(size.width, size.height);
        x = origin.x;
        y = origin.y;
        this.origin = origin;
    }

    public Rectangle2(final double x, final double y, final double width, final double height) {
        super(width, height);
        this.x = x;
        this.y = y;
    }

    /**
     * Adds up the distances that separate this rectangle from the other along x and along y, and
     * gives 0 when they overlap on both axes. Example: this at (0,0,2,2) and the other at
     * (5,1,1,1) give 3 from the x gap (5-2) and nothing from y. Gaps on both axes add together.
     */
    public double overlap(final Rectangle2 other) {
        final int flag = Point2.flag;
        final double[] result = {0.0};

        // corners: a/b are this rectangle's top-left/bottom-right, c/d are the other's
        final Point2 a = new Point2(this.getX(), this.getY());
        final Point2 b = new Point2(this.getX() + this.getWidth(), this.getY() + this.getHeight());
        final Point2 c = new Point2(other.getX(), other.getY());
        final Point2 d = new Point2(other.getX() + other.getWidth(), other.getY() + other.getHeight());

        // horizontal gap
        horizontal:
        {
            // This rectangle ends before the other one starts along x. When flag is 0 the
            // trailing-side check is skipped.
            if (b.getX() < c.getX()) {
                result[0] += Math.abs(c.getX() - b.getX());
                if (flag == 0) {
                    break horizontal;
                }
            }
            if (a.getX() > d.getX()) {
                result[0] += Math.abs(d.getX() - a.getX());
            }
        }

        // vertical gap
        if (b.getY() < c.getY()) {
            result[0] += Math.abs(c.getY() - b.getY());
            // Same early exit for the vertical gap: with flag at 0, the opposite-side y test never
            // runs.
            if (flag == 0) {
                return result[0];
            }
        }
        if (a.getY() > d.getY()) {
            result[0] += Math.abs(d.getY() - a.getY());
        }

        return result[0];
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final Point2 getOrigin() {
        // Builds the point on the first call and returns the same instance afterwards.
        return origin == null ? (origin = new Point2(x, y)) : origin;
    }

    /** Same as {@link #getOrigin()}. */
    public final Point2 getLocation() {
        return getOrigin();
    }

    public final double width() {
        return width;
    }

    public final double height() {
        return height;
    }

    public Rectangle2 getBounds() {
        return this;
    }

    public boolean contains(final double px, final double py) {
        return containsPointEdges(x, y, width, height, px, py, false /* exclude the far edges */);
    }

    public static boolean containsPoint(final double x, final double y, final double width, final double height, final double px, final double py) {
        return containsPointEdges(x, y, width, height, px, py, false /* exclude the far edges */);
    }

    /**
     * @param x                  reference x boundary
     * @param y                  reference y boundary
     * @param width              boundary width
     * @param height             boundary height
     * @param px                 x to test for containment within reference boundary
     * @param py                 y to test for containment within reference boundary
     * @param includeForwardEdge true to include the right & bottom boundary edges
     * @return true if this boundary contains the point (px, py)
     */
    public static boolean containsPointEdges(final double x, final double y, final double width, final double height,
                                             final double px, final double py, final boolean includeForwardEdge) {
        if (includeForwardEdge) {
            // The far edges are inclusive here: with x=0 and width=10, px=10 is inside. In the
            // half-open branch below, it is outside.
            return px >= x && px - x <= width && py >= y && py - y <= height;
        } else {
            return px >= x && px - x < width && py >= y && py - y < height;
        }
    }

    public boolean contains(final Point2 p) {
        return contains(p.x, p.y);
    }

    public boolean containsRectangle(final Rectangle2 r) {
        return containsRect(r.x, r.y, r.width, r.height);
    }

    public boolean containsRect(double x, double y, double w, double h) {
        // Tests only the two opposite corners. The far corner goes through the half-open contains,
        // so r has to end strictly before this rectangle's right and bottom edges.
        return contains(x, y) && contains(x + w, y + h);
    }

    public static boolean intersects(Rectangle2 r1, Rectangle2 r2) {
        // Strict comparisons mean rectangles that only touch do not intersect; (0,0,2,2) and
        // (2,0,1,1) fail the first test because 2 > 2 is false.
        return ((r1.x + r1.width > r2.x) &&
                (r1.y + r1.height > r2.y) &&
                (r1.x < r2.x + r2.width) &&
                (r1.y < r2.y + r2.height));
    }

    public String toString() {
        return ("[" + x + ',' + y + ',' + width + ',' + height + ']');
    }

    public int hashCode() {
        // Combines the size hash from the superclass with a hash folded from the x and y bits.
        final long bits = (Double.doubleToLongBits(x) >> 1) ^ Double.doubleToLongBits(y);
        return (super.hashCode() << 1) ^ (int) (bits ^ (bits >> 32));
    }

    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Rectangle2)) {
            return false;
        }

        final Rectangle2 other = (Rectangle2) o;
        return this.x == other.x
                && this.y == other.y
                && this.width == other.width
                && this.height == other.height;
    }

    public int compareTo(final Object o) {
        final Rectangle2 other = (Rectangle2) o;
        if (x < other.x) {
            return -1;
        }
        if (x > other.x) {
            return 1;
        }
        if (y < other.y) {
            return -1;
        }
        if (y > other.y) {
            return 1;
        }

        // When x and y are equal, the order comes from the superclass comparison of the size.
        return super.compareTo(o);
    }
}
