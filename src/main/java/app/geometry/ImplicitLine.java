package app.geometry;

/**
 * An implementation of a line using the implicit form of a line.
 * The form is ax+by+c = 0. The coefficients are stored in
 * coeffA, coeffB, and coeffC respectively.
 */
public class ImplicitLine {
	
    /**
     * This tolerance is looser than the one Segment uses.
     */
    private static final double EPSILON = 0.00001;
	
    /**
     * The A coefficient in ax + by + c = 0.
     */
    private double coeffA;

    /**
     * The B coefficient in ax + by + c = 0.
     */
    private double coeffB;

    /**
     * The C coefficient in ax + by + c = 0.
     */
    private double coeffC;

    /**
     * Constructs a new instance using a point on the line and a vector
     * direction from that point.
     *
     * @param p1 The start point.
     * @param direction The direction the line extends.
     */
    public ImplicitLine(final Point2 p1, final Offset direction) {
        // The second point is p1 moved by direction. A zero-length direction makes both points
        // equal, which gives the vertical form x = p1.x.
        this(p1, Offset.translate(p1, direction));
    }
	
    /**
     * Constructs a new instance using the specified start point and
     * target point.
     *
     * @param p1 The start point.
     * @param p2 The target point.
     */
    public ImplicitLine(final Point2 p1, final Point2 p2) {
        // A near-vertical line is stored as 1*x + 0*y - x1 = 0. For example, p1.x=2 gives a=1,
        // b=0, c=-2.
        if(nearlyEqual(p1.x, p2.x)) {
            this.coeffA = 1;
            this.coeffB = 0;
            this.coeffC = -p1.x;
        } else {
            // A non-vertical line is stored as slope*x - y + intercept = 0, so b is exactly -1.
            // For example, (0,1) and (2,5) give a=2, b=-1, c=1.
            this.coeffB = -1;
            final double slope = (p2.y - p1.y)/(p2.x - p1.x);
            final double yIntercept = p1.y - p1.x*slope;
            this.coeffA = slope;
            this.coeffC = yIntercept;
        }
    }

    public double getCoeffA(){
        return coeffA;
    }

    public double getCoeffB(){
        return coeffB;
    }

    public double getCoeffC(){
        return coeffC;
    }
	
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("a: ").append(coeffA);
        sb.append(" b: ").append(coeffB);
        sb.append(" c: ").append(coeffC);
        return sb.toString();
    }
	
    /**
     * Returns where on this line intersects the line that goes
     * vertically through the point <code>p</code>.
     *
     * @return The point on this line where x=p.x.
     *         Null is returned only in the case that the line
     *         does not have a y-coordinate which changes
     *         with x.
     */
    public Point2 yAt(Point2 p) {
        if(isZero(coeffB)) {
            // Vertical line: y does not depend on x
            return null;
        } else {
            final double y = (-coeffA*p.x - coeffC)/coeffB;
            return new Point2(p.x, y);
        }
    }
    
    /**
     * Returns where on this line intersects the line that goes
     * horizontally through the point <code>p</code>.
     *
     * @return The point on this line where y=p.y.
     *         Null is returned only in the case that
     *         the line does not have an x-coordinate
     *         which changes with y.
     */
    public Point2 xAt(Point2 p) {
        if(isZero(coeffA)) {
            // Horizontal line: x does not depend on y
            return null;
        } else {
            final double x = (-coeffB*p.y - coeffC)/coeffA;
            return new Point2(x, p.y);
        }
    }
	
    /**
     * Returns the point where two lines intersect. If both
     * lines are horizontal or both are vertical, then null is returned.
     * @param h1 a line
     * @param h2 another line
     * @return Null if there is no intersection point.
     */
    public static Point2 intersect(ImplicitLine h1, ImplicitLine h2) {
        if(isZero(h1.getCoeffA()) && isZero(h2.getCoeffA())) {
            return null;
        } else if(isZero(h1.getCoeffB()) && isZero(h2.getCoeffB())) {
            return null;
        }

        // The check above guarantees that at least one line has a non-zero B, so after the swap h2
        // has one.
        if(isZero(h2.getCoeffB())) {
            // Swap the lines so that h2 will have a non-zero B coefficient.
            ImplicitLine temp = h1;
            h1 = h2;
            h2 = temp;
        }

        final double a = h1.getCoeffA();
        final double b = h1.getCoeffB();
        // C is negated so that h1 reads a*x + b*y = c.
        final double c = -h1.getCoeffC();

        if(!isZero(a)) {
            // Eliminate x from h2 using h1 (a*x + b*y = c),
            // solve for y, then substitute back to get x.
            final double d = h2.getCoeffB() - (h2.getCoeffA()/a)*b;
            if(isZero(d)) {
                return null;
            }
            final double f = (-h2.getCoeffC() - (h2.getCoeffA()/a)*c)/d;
            final double e = (c - f*b)/a;
            return new Point2(e, f);
        } else {
            // h1 is horizontal (a = 0): y = c/b, then solve h2 for x.
            final double y = c/b;
            // h2's A is non-zero here, because the case where both lines have zero A returned
            // earlier.
            final double x = (h2.getCoeffC() + h2.getCoeffB()*y)/-h2.getCoeffA();
            return new Point2(x, y);
        }
    }
	
    private static boolean isZero(double value) {
        return nearlyEqual(value, 0);
    }

    private static boolean nearlyEqual(double a, double b) {
        return Math.abs(a-b) < EPSILON;
    }
}
