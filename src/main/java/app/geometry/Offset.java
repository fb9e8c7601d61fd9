package app.geometry;

/**
 * An offset to a two-dimensional coordinate system.
 */
public class Offset {
    /**
     * The current X-offset.
     */
    private double x;

    /**
     * The current Y-offset.
     */
    private double y;

    /**
     * Creates a new offset from the specified X and Y coordinates.
     *
     * @param x The X-offset.
     * @param y The Y-offset.
     */
    public Offset(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Creates a new offset from the specified offset.
     *
     * @param offset The offset on which the new offset is based.
     */
    public Offset(final Offset offset) {
        this.x = offset.getX();
        this.y = offset.getY();
    }

    /**
     * Creates a new offset from the difference between two points.
     *
     * @param p1 The first point.
     * @param p2 The second point.
     */
    public Offset(final Point2 p1, final Point2 p2) {
        // The result is p1 minus p2, so it points from p2 to p1. For example, p1=(5,3) and
        // p2=(2,1) give (3,2).
        this.x = p1.getX() - p2.getX();
        this.y = p1.getY() - p2.getY();
    }

    /**
     * Creates a new offset from the specified point.
     *
     * @param p The point.
     */
    public Offset(final Point2 p) {
        this.x = p.getX();
        this.y = p.getY();
    }

    /**
     * Creates a new Offset from (currentX, currentY) to (newX, newY).
     *
     * @param newX     The x-coordinate of the new position.
     * @param newY     The y-coordinate of the new position.
     * @param currentX The x-coordinate of the original position.
     * @param currentY The y-coordinate of the original position.
     */
    public Offset(final double newX, final double newY, final double currentX, final double currentY) {
        this.x = newX - currentX;
        this.y = newY - currentY;
    }

    /**
     * Returns the current X-offset.
     *
     * @return The current X-offset.
     */
    public double getX() {
        return x;
    }

    /**
     * Returns the current Y-offset.
     *
     * @return The current Y-offset.
     */
    public double getY() {
        return y;
    } 

    /** Same as {@link #getX()}. */
    public double x() {
        return x;
    }

    /** Same as {@link #getY()}. */
    public double y() {
        return y;
    }

    /**
     * Scales the offset to the given length, keeping its direction. A zero offset stays zero.
     */
    public void setLength(final double length) {
        normalize();
        scale(length);
    }

    /**
     * Normalizes the current offset.
     */
    public void normalize() {
        // A zero-length offset is left as it is, because dividing by its length would give NaN
        // components.
        if(this.x==0 && this.y==0){
            return;
        }
        double len = this.length();
        this.x = this.x/len;
        this.y = this.y/len;
    }

    /**
     * Rotates the current offset about the origin by the given angle.
     *
     * @param angle The angle by which to rotate the current offset.
     * @return A rotated offset.
     */
    public Offset rotate(final double angle) {
        // This is the standard rotation about the origin, and a positive angle turns
        // counterclockwise when y points up. This offset is not changed. For example, (1,0)
        // rotated by PI/2 gives about (0,1).
        double rx = Math.cos(angle)*this.x - Math.sin(angle)*this.y;
        double ry = Math.sin(angle)*this.x + Math.cos(angle)*this.y;
        return new Offset(rx, ry);
    }

    /**
     * Adds the specified offset to this one.
     *
     * @param offset The offset to be added.
     */
    public void add(final Offset offset) {
        this.x += offset.getX();
        this.y += offset.getY();
    }

    
    
    
    /**
     * Returns the sum of the two offset objects as a new offset object.
     * 
     * @param a One offset.
     * @param b A second offset.
     * @return The sum of the two offsets.
     */
    public static Offset sum(final Offset a, final Offset b) {
        // The sum starts from a copy of a, so neither argument is modified.
        Offset os = new Offset(a);
        os.add(b);
        return os;
    }
    
    /**
     * Adds the specified offset to the specified point.
     *
     * @param p The point to be offset.
     * @param offset The offset to be added.
     * @return The translated point.
     */
    public static Point2 translate(final Point2 p, final Offset offset) {
        return new Point2(p.getX() + offset.getX(), p.getY() + offset.getY());
    }

    /**
     * Scales the offset by a given factor.
     *
     * @param factor The factor by which to scale the offset.
     */
    public void scale(final double factor) {
        this.x *= factor;
        this.y *= factor;
    }

    /**
     * Returns the length of the current offset.
     *
     * @return The length of the current offset.
     */
    public double length() {
        return Math.sqrt(x*x+y*y);
    }


    /**
     * Returns true if b is counterclockwise from a.
     *
     * @return True if b is counterclockwise from a.
     */
    public static boolean isCounterClockwise(final Offset a, final Offset b) {
        // This is the sign of the z-component of the cross product. Parallel or anti-parallel
        // offsets give zero and count as not counterclockwise. For example, a=(1,0) and b=(0,1)
        // give 1*1-0*0=1.
        return (a.getX()*b.getY() - a.getY()*b.getX()) > 0;
    }

    /** The offset turned by a right angle: (x, y) becomes (-y, x). */
    public static Offset orthogonal(final Offset o) {
        return new Offset(-o.getY(), o.getX());
    }

    /**
     * Returns a normalized offset. The object passed
     * in will remain unchanged.
     * 
     * @return A normalized copy of the offset passed in.
     */
    public static Offset normalized(final Offset o) {
        Offset os = new Offset(o.getX(), o.getY());
        os.normalize();
        return os;
    }

    /**
     * Returns an normalized offset that is perpendicular to
     * the offset passed in. perpendicular will be a 90 degree
     * rotation counterclockwise to the offset passed in.
     */
    public static Offset perpendicular(final Offset o) {
        final double len = o.length();
        // The result always has unit length. A zero-length offset gives NaN components. For
        // example, (3,4) gives (-0.8,0.6).
        return new Offset(-o.getY()/len, o.getX()/len);
    }

    /**
     * Returns the dot product of two offset vectors.
     */
    public static double dot(final Offset a, final Offset b) {
        return (a.getX()*b.getX()) + (a.getY()*b.getY());
    }

    /**
     * Returns the counterclockwise angle from a to b, in the range [0, 2*PI]. Offsets pointing the
     * same way have a zero cross product and so yield 2*PI, not 0. A zero-length argument yields
     * NaN.
     */
    public static double angle(final Offset a, final Offset b) {
        final double cosAngle = dot(a, b)/(a.length()*b.length());
        double angle;
        
        // Round errors can place cosAngle slightly outside
        // the range [-1,1], and Math.acos is only defined
        // in [-1,1].
        if(cosAngle > 1) {
            angle = Math.acos(1);
        } else if(cosAngle < -1) {
            angle = Math.acos(-1);
        } else {
            angle = Math.acos(Math.min(1, cosAngle));
        }

        // Angle calculation is always finding the smallest angle
        // between the two vectors, but we want the angle as we travel
        // counterclockwise from a to b.
        if(!isCounterClockwise(a, b)) {
            angle = (Math.PI*2) - angle;
        }

        return angle;
    }

    /**
     * Whether a comes before b when offsets are ordered by x, then by y.
     */
    public static boolean isBefore(final Offset a, final Offset b) {
        return a.getX() < b.getX() || (a.getX() == b.getX() && a.getY() < b.getY());
    }

    /**
     * Returns a string of the form "X: x Y: y".
     *
     * @return A string describing this offset.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("X: ").append(getX()).append(" Y: ").append(getY());
        return sb.toString();
    }
}
