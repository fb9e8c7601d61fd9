/*
 * An immutable 2D point with double coordinates, plus helpers for distance, vector arithmetic and
 * swapping axes. Each helper comes as an instance method and as a static method that takes points
 * or raw coordinates. The arithmetic helpers return new points instead of changing one, so a
 * shared instance such as ZERO keeps its value. equals, hashCode and compareTo all use the exact x
 * and y values. The public static ints are shared mutable switches, and Rectangle2.overlap reads
 * flag.
 */
package app.geometry;

public final class Point2 implements Comparable {
    public final double x;
    public final double y;

    public static final Point2 ZERO = new Point2(0f, 0f);
    /**
     * Read by Rectangle2.overlap. At 0 it stops adding once it finds a gap on the leading side of
     * an axis; any other value also lets it check the trailing side.
     */
    public static int flag = 0;
    /**
     * Shared switches read by the loops of PointPath, GeometryUtils, IntervalSweep and
     * Triangulator. Nothing sets them; at 0 the loops run to completion.
     */
    public static int debugFlag = 0;
    public static int traceFlag = 0;

    public Point2() {
        x = 0.0;
        y = 0.0;
    }

    public Point2(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    /** Same as {@link #getX()}. */
    public final double x() {
        return x;
    }

    /** Same as {@link #getY()}. */
    public final double y() {
        return y;
    }

    /** Same as {@link #translate(double, double)}. */
    public Point2 moved(final double dx, final double dy) {
        return translate(dx, dy);
    }

    /**
     * Euclidean distance from this point to (tx, ty); for example, (0,0) to (3,4) gives 5.
     */
    public double distanceTo(double tx, double ty) {
        final double dx = tx - this.x;
        final double dy = ty - this.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double distanceTo(Point2 t) {
        final double dx = this.x - t.x;
        final double dy = this.y - t.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the point with x and y exchanged.
     */
    public static Point2 swapAxes(Point2 p) {
        return new Point2(p.y, p.x);
    }

    public static double distance(Point2 s, Point2 t) {
        return Math.sqrt((s.x - t.x) * (s.x - t.x) + (s.y - t.y) * (s.y - t.y));
    }

    public static double distance(double sx, double sy, double tx, double ty) {
        final double dx = sx - tx;
        final double dy = sy - ty;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static Point2 add(final Point2 a, final Point2 b) {
        return new Point2(a.x + b.x, a.y + b.y);
    }

    public static Point2 subtract(final Point2 a, final Point2 b) {
        return new Point2(a.x - b.x, a.y - b.y);
    }

    public static Point2 midpoint(final Point2 a, final Point2 b) {
        // Halves the sum of each coordinate, so (0,0) and (4,2) give (2,1).
        return new Point2((a.x + b.x) / 2d, (a.y + b.y) / 2d);
    }

    /**
     * Gives the same result as swapAxes.
     */
    public static Point2 transpose(final Point2 p) {
        return new Point2(p.y, p.x);
    }

    public Point2 translate(final double tx, final double ty) {
        return new Point2(x + tx, y + ty);
    }

    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Point2)) {
            return false;
        }

        final Point2 other = (Point2) o;

        // Compares exactly with ==, with no tolerance, so points that differ only by rounding are
        // unequal.
        return this.x == other.x
                && this.y == other.y;
    }

    public int hashCode() {

        // Shifting x's bits before the XOR makes swapped coordinates such as (1,2) and (2,1)
        // usually hash differently. The return line then folds the high 32 bits into the low ones.
        final long bits = (Double.doubleToLongBits(x) << 1) ^ Double.doubleToLongBits(y);
        return (int) (bits ^ (bits >> 32));
    }

    public String toString() {
        return new StringBuffer().append("X: ").append(x).append(" Y: ").append(y).toString();
    }

    public int compareTo(final Object o) {
        if (this == o) {
            return 0;
        }

        // Any argument that is not a Point2 makes this cast throw ClassCastException.
        final Point2 other = (Point2) o;

        // Orders by x first and uses y only to break ties, so (1,9) sorts before (2,0).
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

        return 0;
    }
}
