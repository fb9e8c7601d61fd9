package app.geometry;

/**
 * An implementation of a line segment.
 */
public class Segment implements BoundsProvider {
    /**
     * The start point of the line.
     */
    private Point2 p1;

    /**
     * The target point of the line.
     */
    private Point2 p2;

    /**
     * The slope and y-intercept are fixed when the segment is built. For an exactly vertical
     * segment the slope is plus or minus Double.MAX_VALUE, with the sign taken from the direction,
     * and the intercept is NaN.
     */
    private double slope;
    private double yIntercept;
    private static double EPSILON = 0.00000001;

    /**
     * Constructs a new instance using the specified start point and
     * target point.
     *
     * @param p1 The start point.
     * @param p2 The target point.
     */
    public Segment(final Point2 p1, final Point2 p2) {
        this.p1 = p1;
        this.p2 = p2;

        // The test here is exact, unlike the EPSILON tolerance in isVertical, so a nearly vertical
        // segment gets a very large finite slope. For example, (1,1) to (3,5) gives slope 2 and
        // intercept -1.
        if(p2.x != p1.x) {
            this.slope = (p2.y-p1.y)/(p2.x-p1.x);
            this.yIntercept = p1.y - p1.x*this.slope;
        } else if(p1.y < p2.y) {
            this.slope = Double.MAX_VALUE;
            this.yIntercept = Double.NaN;
        } else {
            this.slope = -Double.MAX_VALUE;
            this.yIntercept = Double.NaN;
        }
    }

    /**
     * Returns true if the line is "close" to being vertical.
     *
     * @return True if the line is "close" to being vertical.
     */
    public boolean isVertical() {
        return Math.abs(getStart().x - getEnd().x) < EPSILON;
    }

    /**
     * Returns true if the line is "close" to being horizontal.
     *
     * @return True if the line is "close" to being horizontal.
     */
    public boolean isHorizontal() {
        return Math.abs(getStart().y - getEnd().y) < EPSILON;
    }

    /**
     * Returns the start point of the line.
     *
     * @return The start point of the line.
     */
    public Point2 getStart() {
        return p1;
    }

    /**
     * Returns the target point of the line.
     *
     * @return The target point of the line.
     */
    public Point2 getEnd() {
        return p2;
    }

    /**
     * Checks whether this line strictly contains a given y location.
     */
    public boolean containsY(double y){
        // The containment is strict and shrunk by EPSILON at both ends, so endpoints never count.
        // A horizontal segment contains no y at all.
        if(p1.y<p2.y){
            return (y>p1.y+EPSILON) && (y<p2.y-EPSILON);
        }
        else {
            return (y>p2.y+EPSILON) && (y<p1.y-EPSILON);
        }
    }

     /**
     * Checks whether this line strictly contains a given x location.
     */
    public boolean containsX(double x){
        if(p1.x<p2.x){
            return (x>p1.x+EPSILON) && (x<p2.x-EPSILON);
        }
        else {
            return (x>p2.x+EPSILON) && (x<p1.x-EPSILON);
        }
    }

    /**
     * Returns the yIntercept of the current line.
     */
    public double getYIntercept() {
        return this.yIntercept;
    }

    /**
     * Returns the slope of the current line.
     */
    public double getSlope() {
        return this.slope;
    }
    
    public double getLength(){
        return getDirection().length();
    }

    /**
     * {@inheritDoc}
     */
    public Rectangle2 getBounds() {
        double x = p1.x < p2.x ? p1.x : p2.x;
        double x2 = p1.x > p2.x ? p1.x : p2.x;
        double y = p1.y < p2.y ? p1.y : p2.y;
        double y2 = p1.y > p2.y ? p1.y : p2.y;
        return new Rectangle2(x, y, x2-x, y2-y);
    }

    public boolean intersects(final Rectangle2 rect) {
        return segmentCrossesRect(rect, p1.x, p1.y, p2.x, p2.y);
    }

    public boolean containsPoint(final Point2 p) {
        // Tests whether the segment passes through a square of side 2*EPSILON centered on p.
        return segmentCrossesRect(new Rectangle2(p.x-EPSILON, p.y-EPSILON, 2*EPSILON, 2*EPSILON), p1.x, p1.y, p2.x, p2.y);
    }

    public boolean isNear(final Point2 p) {
        // Uses a fixed square of side 0.02 around p, independent of EPSILON.
        return segmentCrossesRect(new Rectangle2(p.x-0.01, p.y-0.01, 0.02, 0.02), p1.x, p1.y, p2.x, p2.y);
    }

    public static final boolean segmentIntersectsRect(final Rectangle2 rect, final Point2 a, final Point2 b) {
        return segmentCrossesRect(rect, a.x, a.y, b.x, b.y);
    }

    /**
     * This is outcode clipping. It returns true when any part of the segment lies in the
     * rectangle, edges included. rect.getY() is taken as the minimum y.
     */
    public static final boolean segmentCrossesRect(final Rectangle2 rect, double x1, double y1, double x2, double y2) {
        double x = rect.getX();
        double y = rect.getY();
        double x0 = x;
        double y0 = y;
        double x8 = x0 + rect.getWidth();
        double y8 = y0 + rect.getHeight();

        int code1, code2;

        /* See if the endpoints are in the rectangle. */
        code1 = computeOutcode(x0, y0, x8, y8, x1, y1);
        if (code1 == 0) return (true);
        code2 = computeOutcode(x0, y0, x8, y8, x2, y2);
        if (code2 == 0) return (true);

        /* Reject the line if the endpoints are on the same side of the rectangle. */
        while ((code1 != 0) && ((code1 & code2) == 0))
        {

            double cx=0,cy=0;

            /* Select an end point outside the rectangle. */
            if ((code1 & (LEFT | RIGHT)) != 0) {
                cx = (((code1 & RIGHT) != 0) ? x8 : x0);
                // The divisor is never zero here, because endpoint 2 is not beyond the same
                // vertical edge as endpoint 1.
                cy = y1 + ((cx - x1) * (y2 - y1)) / (x2 - x1);
            } else if ((code1 & (BOTTOM | TOP)) != 0) {
                cy = (((code1 & TOP) != 0) ? y8 : y0);
                cx = x1 + ((cy - y1) * (x2 - x1)) / (y2 - y1);
            }

            /* Update the line segment. */
            x1 = cx;
            y1 = cy;
            code1 = computeOutcode(x0, y0, x8, y8, x1, y1);
        }
        // code2 is nonzero at this point, since it returned earlier otherwise, so only code1
        // decides the result.
        return ((code1 == 0) | (code2 == 0));
    }

    //////////////////
    //INTERNAL STUFF
    //////////////////

    private static final byte LEFT      = 1;
    private static final byte RIGHT     = 2;
    private static final byte BOTTOM    = 4;
    private static final byte TOP       = 8;

    /**
     * BOTTOM marks y below y0, the smaller y bound, and TOP marks y above y8.
     */
    private static byte computeOutcode(final double x0, final double y0, final double x8, final double y8, final double x, final double y) {
        byte code = 0;

        if (x < x0) {
            code |= LEFT;
        } else if (x > x8) {
            code |= RIGHT;
        }
        if (y < y0) {
            code |= BOTTOM;
        } else if (y > y8) {
            code |= TOP;
        }
        return code;
    }

    /**
     * Finds the intersection point of the two lines, if there is one.
     * @return The intersection point of the two lines, or null if they do not intersect.
     */
    public static Point2 intersection(Segment s1, Segment s2){
        // After this swap, s1 is the vertical segment whenever either segment is vertical.
        if(s2.isVertical()){
            Segment temp = s1;
            s1 = s2;
            s2 = temp;
        }

        if(s1.isVertical()){
            // If both segments are vertical, the strict containsX on s2 fails and null is
            // returned.
            if(!s2.containsX(s1.getStart().x)) return null;
            double slope = s2.getSlope();
            if(Double.isInfinite(slope) || Double.isNaN(slope)) return null;
            double yi = s2.getYIntercept();
            if(Double.isInfinite(yi) || Double.isNaN(yi)) return null;
            double y = s2.getYIntercept() + s2.getSlope()*s1.getStart().x;
            if(!s1.containsY(y)) return null;
            else return new Point2(s1.getStart().x, y);
        }


        double s1slope = s1.getSlope();
        double s2slope = s2.getSlope();
        if(s1slope == s2slope){
            //the lines are parallel
            return null;
        }

        // This solves m1*x+b1 = m2*x+b2. For example, y=x and y=-x+2 meet at x=1, y=1.
        double x = (s2.getYIntercept() - s1.getYIntercept())/(s1slope - s2slope);

        // The strict containment means segments that only touch at an endpoint give null.
        if(!s1.containsX(x) || !s2.containsX(x)) return null;

        double y = x*s1slope + s1.getYIntercept();

        return new Point2(x,y);
    }

    public Offset getDirection(){
        // The direction is p2 minus p1.
        return new Offset(p2, p1);
    }

    public ImplicitLine toImplicitLine(){
        return new ImplicitLine(p2, p1);
    }

    public double getDeltaX(){
        return p2.x - p1.x;
    }

    public double getDeltaY(){
        return p2.y - p1.y;
    }

    // The short names below are the ones several callers use.

    /** Same as {@link #getStart()}. */
    public Point2 start() { return p1; }

    /** Same as {@link #getEnd()}. */
    public Point2 end() { return p2; }

    /** Same as {@link #getDeltaX()}. */
    public double dx() { return getDeltaX(); }

    /** Same as {@link #getDeltaY()}. */
    public double dy() { return getDeltaY(); }

    /** Same as {@link #getLength()}. */
    public double length() { return getLength(); }

    /** Same as {@link #getDirection()}. */
    public Offset direction() { return getDirection(); }

    public double midX() { return (p1.x + p2.x) / 2; }

    public double midY() { return (p1.y + p2.y) / 2; }

    /** Same as {@link #containsPoint(Point2)}. */
    public boolean contains(final Point2 p) { return containsPoint(p); }

    /** Same as {@link #intersects(Rectangle2)}. */
    public boolean touches(final Rectangle2 rect) { return intersects(rect); }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SP: ").append(p1.toString());
        sb.append(" TP: ").append(p2.toString());
        return sb.toString();
    }
}
