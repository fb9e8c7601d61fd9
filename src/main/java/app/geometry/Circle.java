package app.geometry;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A circle given by its center and radius.
 */
public class Circle implements Comparable {
    public final Point2 center;
    public final double radius;

    /**
     * Construct the unique circle with a center at Point2.ZERO and a given radius
     * @param radius
     */
    public Circle(double radius){
        this.center = Point2.ZERO;
        this.radius = radius;
    }

    /**
     * Returns a circle with the given radius that passes through both points given.
     * Of the two possible circles, the one whose center lies in the direction of
     * Offset.perpendicular of the chord from p1 to p2 is chosen.
     */
    public Circle(Point2 p1, Point2 p2, double radius){
        // disp is half the chord from p1 to p2, and m is the chord's midpoint. The center lies
        // sqrt(r*r - half*half) from m along the perpendicular. For example, (0,0), (6,0) and r=5
        // give the center (3,4). A radius shorter than half the chord gives NaN.
        Offset disp = new Offset(p2, p1);
        disp.scale(.5);
        Point2 m = Offset.translate(p1, disp);
        Offset off = Offset.perpendicular(disp);
        double halfD = disp.length();
        off.scale(Math.sqrt(radius*radius - halfD*halfD));
        this.center = Offset.translate(m, off);
        this.radius = radius;
    }

    /**
     * Constructs the unique circle that will pass through the three given points
     * as long as they are not collinear.
     */
    public Circle(Point2 p1, Point2 p2, Point2 p3){
        // These are the circumcenter determinants. For example, (0,0), (2,0) and (0,2) give
        // centerX=8, centerY=8 and det=8, so the center is (1,1) and the radius is sqrt(2).
        double ax = p1.getX(), ay = p1.getY(),
                bx = p2.getX(), by = p2.getY(),
                cx = p3.getX(), cy = p3.getY();
        double t1 = ax*ax + ay*ay, t2 = bx*bx + by*by, t3 = cx*cx + cy*cy;
        double temp = t1*(by-cy) + t2*(cy - ay) + t3*(ay-by);
        double centerX = temp;
        temp = -t1*(bx - cx) - t2*(cx - ax) - t3*(ax - bx);
        double centerY = temp;
        double det = 2*( (bx-ax)*(cy-ay) - (cx-ax)*(by-ay) );

        // Only an exact zero is rejected. Nearly collinear points give a very distant center.
        if(det==0) throw new IllegalArgumentException("Points are collinear");

        center = new Point2(centerX/det, centerY/det);
        radius = Point2.distance(center, p1);
    }

    /**
     * Constructs a circle with the given center and radius
     * @param c The center of the circle
     * @param r The radius of the circle
     */
    public Circle(Point2 c, double r){
        center = c;
        radius = r;
    }

    public Point2 getCenter(){
        return center;
    }

    public final double getRadius(){
        return radius;
    }

    /**
     * Returns an array containing up to two intersection points of this circle
     * with the vertical line x=a.
     *
     * Returns an array of length 2 if there are two intersections,
     * and an array of length 1 if there is one intersection.
     * If there are no intersections, null is returned.
     * @param x the vertical line's equation of x=a
     * @return an array of up to two Point2s
     */
    public Point2[] intersectVerticalLine(double x){
        //Substitute x into the circle equation, giving y^2 + by + c = 0
        double b = -2*getCenter().getY();
        double c = getCenter().getY()*getCenter().getY() +
                x*x -
                2*getCenter().getX()*x +
                getCenter().getX()*getCenter().getX() -
                radius*radius;

        //Quadratic Formula
        double r = b*b/4 - c;
        if(r<0) return null;
        // A single tangent point is returned only when the discriminant is exactly zero.
        if(r==0) return new Point2[]{new Point2(x, -b/2)};

        Point2[] ms = new Point2[2];
        double root = Math.sqrt(r);
        // The point with the smaller y comes first.
        ms[0] = new Point2(x, -b/2 - root);
        ms[1] = new Point2(x, -b/2 + root);
        return ms;
    }

    public Point2[] intersectHorizontalLine(double y){
        //Substitute y into the circle equation, giving x^2 + bx + c = 0
        double b = -2*getCenter().getX();
        double c = getCenter().getX()*getCenter().getX() +
                y*y -
                2*getCenter().getY()*y +
                getCenter().getY()*getCenter().getY() -
                radius*radius;

        double r = b*b/4 - c;
        if(r<0) return null;
        if(r==0) return new Point2[]{new Point2(-b/2, y)};

        Point2[] ms = new Point2[2];
        double root = Math.sqrt(r);
        ms[0] = new Point2(-b/2 - root, y);
        ms[1] = new Point2(-b/2 + root, y);
        return ms;
    }

    /**
     * Returns the intersection points of the circle with "h".
     * The intersection point may be one point, two points, or null (for no intersection).
     * @param h our known ImplicitLine
     * @return an array of the intersection points
     */
    public Point2[] intersectLine(final ImplicitLine h){
        double a = h.getCoeffA();
        double b = h.getCoeffB();
        double c = h.getCoeffC();
        double x_a = getCenter().getX();
        double y_b = getCenter().getY();

        // When A is exactly zero, this branch solves for x directly. It reuses b and c as the
        // coefficients of the quadratic in x.
        if(h.getCoeffA()==0){ //the line is horizontal; do that easy case
            double y = -c/b;
            c = (c/b + y_b)*(c/b + y_b) - radius*radius + x_a*x_a;
            b = -2*x_a;

            double r = b*b/4 - c;
            if(r<0) return null;
            if(r==0) return new Point2[]{new Point2(-b/2, y)};

            Point2[] ms = new Point2[2];
            double root = Math.sqrt(r);
            ms[0] = new Point2(-b/2 - root, y);
            ms[1] = new Point2(-b/2 + root, y);
            return ms;
        }

        //Substitute x = (-b*y - c)/a into the circle equation and
        //solve the resulting quadratic y^2 + t*y + (...) = 0 for y.
        double t = (2*b*c + 2*b*a*x_a)/(a*a) - 2*y_b;
        t /= 1 + b*b/(a*a);
        double r = t*t/4 - (c*c/(a*a) + 2*c*x_a/a + x_a*x_a + y_b*y_b - radius*radius)
                                                           / (1 + b*b/(a*a));
        if(r<0) return null;

        //There is one solution!
        if(r==0){
            Point2[] ms = new Point2[1];
            double y = -t/2;
            ms[0] = new Point2((-b*y - c)/a, y);
            return ms;
        }

        //There are Two!
        Point2[] ms = new Point2[2];
        double root = Math.sqrt(r);
        double y = -t/2 - root;
        ms[0] = new Point2((-b*y - c)/a, y);
        y = -t/2 + root;
        ms[1] = new Point2((-b*y - c)/a, y);
        return ms;
    }

    /**
     * Compute the intersection points between a box and this circle.
     *
     * If the circle does not intersect the box, returns null.
     * If there are exactly two intersection points, they are ordered by
     * their angle relative to the direction of the center of the box.
     * Otherwise, an array containing all intersection points is returned.
     *
     * @param p Upper left corner of the box.
     * @param dim Dimensions of the box.
     * @return null or the intersection points.
     */
    public Point2[] intersectBox(Point2 p, NodeSize dim){
        // p is the corner with the smallest x and y. The top and bottom edges are filtered by x
        // range, and the left and right edges by y range. A point exactly on a corner passes both
        // filters and appears twice.
        ArrayList out = new ArrayList(2);

        ArrayList arr = new ArrayList(4);
        Point2[] ms = intersectHorizontalLine(p.getY());
        if(ms!=null)
            for(int i = 0; i < ms.length; ++i)
                arr.add(ms[i]);
        ms = intersectHorizontalLine(p.getY() + dim.getHeight());
        if(ms!=null)
            for(int i = 0; i < ms.length; ++i)
                arr.add(ms[i]);
        Iterator iter = arr.iterator();
        while(iter.hasNext()){
            Point2 pt = (Point2)iter.next();
            if(pt.getX() >= p.getX() && pt.getX() <= p.getX() + dim.getWidth())
                out.add(pt);
        }

        arr = new ArrayList(4);
        ms = intersectVerticalLine(p.getX());
        if(ms!=null)
            for(int i = 0; i < ms.length; ++i)
                arr.add(ms[i]);
        ms = intersectVerticalLine(p.getX() + dim.getWidth());
        if(ms!=null)
            for(int i = 0; i < ms.length; ++i)
                arr.add(ms[i]);
        iter = arr.iterator();
        while(iter.hasNext()){
            Point2 pt = (Point2)iter.next();
            if(pt.getY() >= p.getY() && pt.getY() <= p.getY() + dim.getHeight())
                out.add(pt);
        }


        if(out.size()==0) return null;

        Point2[] out2 = new Point2[out.size()];
        if(out.size()!=2){
            for(int i = 0; i < out.size(); ++i){
                out2[i] = (Point2)out.get(i);
            }
            return out2;
        }
        Offset ref = new Offset(1, 0);
        Point2 center = new Point2(p.getX() + dim.getWidth()/2,
                                   p.getY() + dim.getHeight()/2);

        // These offsets are the points' position vectors from the origin, not from the circle
        // center.
        Offset os1 = new Offset((Point2)out.get(0));
        Offset os2 = new Offset((Point2)out.get(1));
        
        // Both point angles are shifted by the angle of the box center's position vector before
        // comparing. The resulting order therefore depends on that direction.
        double fromCenter = Offset.angle(ref, new Offset(center));
        double o1Angle = Offset.angle(ref, os1);
        double o2Angle = Offset.angle(ref, os2);

        if(AngleMath.addAngles(o1Angle, -fromCenter) < AngleMath.addAngles(o2Angle, -fromCenter)){
            out2[0] = (Point2)out.get(0);
            out2[1] = (Point2)out.get(1);
        }
        else{
            out2[0] = (Point2)out.get(1);
            out2[1] = (Point2)out.get(0);
        }
        return out2;
    }

    public boolean equals(Object o){
        if(this == o) return true;
        if(!(o instanceof Circle)) return false;
        Circle c = (Circle)o;
        // Radius and center are compared exactly, without tolerance.
        return c.radius == radius && c.center.equals(center);
    }

    public int hashCode(){
        // Only the low 32 bits of the radius bit pattern enter the hash.
        return center.hashCode() ^ (int)Double.doubleToLongBits(radius);
    }

    /**
     * Orders by center x, then center y, then radius.
     */
    public int compareTo(Object o){
        Circle c = (Circle)o;
        if(center.x < c.center.x) return -1;
        if(center.x > c.center.x) return 1;
        if(center.y < c.center.y) return -1;
        if(center.y > c.center.y) return 1;
        if(radius > c.radius) return 1;
        if(radius < c.radius) return -1;
        return 0;
    }
}
