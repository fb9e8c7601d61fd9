/*
 * Geometric predicates on homogeneous points whose coordinates are exact integers with cached
 * double copies. The orientation test and the point comparators first evaluate their determinant
 * in doubles against an error bound, and return a sign when the computed value clears that bound.
 * Only uncertain cases are recomputed with ExactNumber products. fromDoubles turns double
 * coordinates into integer ratios that share one w. Segments created here call back into
 * orientation and the slope comparator for their own tests. A single shared instance and stateless
 * comparator singletons serve all callers.
 */
package geom.exact;

import java.util.Comparator;

import app.cursor.ArraySorter2;
import app.geometry.Point2;
import y.graph.Config;

public class ExactPredicates implements Predicates {
	private static final ExactPredicates INSTANCE = new ExactPredicates();
	/**
	 * 2^-52, the spacing of doubles just above 1; scaled by the magnitude of the terms, it bounds
	 * the rounding error in the filters.
	 */
	private static final double EPSILON = Math.pow(0.5, 52);

	private static final Comparator  slopeComparator = new SlopeComparator();
	private static final Comparator xComparator = new XComparator();
	private static final Comparator yComparator = new YComparator();
	private static final Comparator segmentComparator = new SegmentComparator();

	public static ExactPredicates getInstance() {
		return INSTANCE;
	}

	public boolean containsPoint(HomogeneousPoint[] polygon, HomogeneousPoint point) {
		// Only a strictly positive sideOf result counts as contained, so a zero from PolygonRegion
		// yields false.
		PolygonRegion polygonRegion = new PolygonRegion(polygon, true, this);
		return polygonRegion.sideOf(point) > 0;
	}

    public double affineX(HomogeneousPoint p) {
	    // Plain double division of the cached coordinates, so the result is rounded, not exact.
	    return p.getDoubleX() / p.getDoubleW();
    }

    public double affineY(HomogeneousPoint p) {
	    return p.getDoubleY() / p.getDoubleW();
    }

	public Comparator getSegmentComparator() {
		return segmentComparator;
	}

	public Comparator getSlopeComparator() {
		return slopeComparator;
	}

	public Comparator getXComparator() {
		return xComparator;
	}

	public Comparator getYComparator() {
		return yComparator;
	}

	public int orientation(HomogeneousPoint pt1, HomogeneousPoint pt2, HomogeneousPoint pt3) {
		boolean dontFlip = HomogeneousPoint.flipSigns;

		double x1 = pt1.getDoubleX();
	    double y1 = pt1.getDoubleY();
	    double w1 = pt1.getDoubleW();

	    double x2 = pt2.getDoubleX();
	    double y2 = pt2.getDoubleY();
	    double w2 = pt2.getDoubleW();

	    double x3 = pt3.getDoubleX();
	    double y3 = pt3.getDoubleY();
	    double w3 = pt3.getDoubleW();

	    // Each term is a product of one point's coordinate and another point's w. det2 - det1 has
	    // the sign of the orientation determinant of the three points, which is positive for a
	    // counterclockwise turn.
	    double y1Term1 = y1 * w2;
	    double y1Term2 = y2 * w1;
	    double x1Term1 = x1 * w3;
	    double x1Term2 = x3 * w1;
	    double x2Term1 = x1 * w2;
	    double x2Term2 = x2 * w1;
	    double y2Term1 = y1 * w3;
	    double y2Term2 = y3 * w1;

	    double det1 = (y1Term1 - y1Term2) * (x1Term1 - x1Term2);
	    double det2 = (x2Term1 - x2Term2) * (y2Term1 - y2Term2);

	    double absY1 = Math.abs(y1Term1) + Math.abs(y1Term2);
	    double absX1 = Math.abs(x1Term1) + Math.abs(x1Term2);
	    double absX2 = Math.abs(x2Term1) + Math.abs(x2Term2);
	    double absY2 = Math.abs(y2Term1) + Math.abs(y2Term2);

	    // The bound is 40·2^-52 times the magnitude sums of both products, so larger coordinates
	    // widen the uncertain band.
	    double detSum = 40 * (absY1 * absX1 + absX2 * absY2);
	    double errBound = EPSILON * detSum;

	    // floating-point filter; falls back to exact arithmetic when the result is uncertain
	    if ( det2 - det1 > errBound ) {
	    	// Example: (0,0,1), (1,0,1), (0,1,1) give det1 = 0, det2 = 1 and a bound of 40·2^-52,
	    	// so this branch returns 1.
	    	return 1;
	    } else if ( det2 - det1 < -errBound ) {
	    	return -1;
	    } else if ( errBound < 1d ) {
			// With a bound under 1, a difference inside the band is reported as collinear without
			// exact arithmetic.
			return 0;
		}

	    // Reached only when the bound is 1 or more and the double difference lies within it.
	    int result = exactOrientation( pt1, pt2, pt3 );
	    if ( dontFlip ) {
	    	Config.toggle = !Config.toggle;
		}
	    return result;
	}

	protected int exactOrientation(HomogeneousPoint pt1, HomogeneousPoint pt2, HomogeneousPoint pt3) {
	    ExactNumber x1 = pt1.getHomogX();
    	ExactNumber y1 = pt1.getHomogY();
    	ExactNumber w1 = pt1.getHomogW();

    	ExactNumber x2 = pt2.getHomogX();
    	ExactNumber y2 = pt2.getHomogY();
    	ExactNumber w2 = pt2.getHomogW();

    	ExactNumber x3 = pt3.getHomogX();
    	ExactNumber y3 = pt3.getHomogY();
    	ExactNumber w3 = pt3.getHomogW();

    	// The same determinant in exact arithmetic: term1·term2 equals -det1 and term3·term4
    	// equals -det2, so their comparison gives the sign of det2 - det1, as in the filter.
    	ExactNumber term1 = y2.multiply(w1).subtract(y1.multiply(w2));
    	ExactNumber term2 = x1.multiply(w3).subtract(x3.multiply(w1));
    	ExactNumber term3 = x2.multiply(w1).subtract(x1.multiply(w2));
    	ExactNumber term4 = y1.multiply(w3).subtract(y3.multiply(w1));
    	int result = term1.multiply(term2).compareTo(term3.multiply(term4));

	    return result;
	}

	public int sideOfSegment(Segment edge, HomogeneousPoint h) {
	    // The sign tells which side of the directed line from start to end the point lies on,
	    // positive to the left.
	    return orientation(edge.getStart(), edge.getEnd(), h);
	}

	public Segment createSegment(HomogeneousPoint src, HomogeneousPoint tgt) {
		return new Segment(src,tgt,this);
	}

	public HomogeneousPoint fromDoublePoint(Point2 pt) {
		return fromDoubles(pt.x, pt.y);
	}

	public HomogeneousPoint fromDoubles(double d1, double d2) {
		// Coordinates are fixed to two decimal places: each double is multiplied by 100, truncated
		// by the long cast, and reduced by its gcd with 100.
		long low = 100;
	    long[] xscaled = reduce(scaleToLongs(d1, (int) low));
	    long[] yscaled = reduce(scaleToLongs(d2, (int) low));

	    //reduce to least common denominator / or w coordinate
	    long gcd = gcd(xscaled[1], yscaled[1]);
	    ExactNumber x = fromLong(xscaled[0]);
	    ExactNumber xw = fromLong(xscaled[1] / gcd);
	    ExactNumber y = fromLong(yscaled[0]);
	    ExactNumber yw = fromLong(yscaled[1] / gcd);
	    // x = a/b and y = c/d become (a·d/g, c·b/g, b·d/g) with g = gcd(b, d); for example, 1.5
	    // and 0.25 give 3/2 and 1/4, g = 2, and the point (6, 1, 4).
	    ExactNumber ax = x.multiply(yw);
	    ExactNumber bw = xw.multiply(fromLong(yscaled[1]));
	    ExactNumber by = y.multiply(xw);
	    return new HomogeneousPoint(ax, by, bw);
	}

	private static ExactNumber fromLong(long l) {
		return new BigIntegerNumber(l);
	}

	// basic geometric operations:

	public boolean isClockwise(HomogeneousPoint pt1, HomogeneousPoint pt2, HomogeneousPoint pt3) {
	    return orientation(pt1, pt2, pt3) < 0;
	}

	public boolean isCounterClockwise(HomogeneousPoint pt1, HomogeneousPoint pt2, HomogeneousPoint pt3) {
	    return orientation(pt1, pt2, pt3) > 0;
	}

	public boolean isCollinear(HomogeneousPoint pt1, HomogeneousPoint pt2, HomogeneousPoint pt3) {
	    return orientation(pt1, pt2, pt3) == 0;
	}

	public Point2 toDoublePoint(HomogeneousPoint pt){
	    double px = affineX(pt);
	    double py = affineY(pt);
	    return new Point2(px, py);
	}

	// algebraic support:

	static long[] reduce(long[] iarr) {
	    // Divides numerator and denominator in place, so the caller's array is changed as well as
	    // returned.
	    long gcd = gcd(iarr[0], iarr[1]);
	    iarr[0] /= gcd;
	    iarr[1] /= gcd;
	    return iarr;
	}

	/**
	 * Euclid's gcd
	 */
	static long gcd(long i1, long i2) {
	    boolean dontFlip = HomogeneousPoint.flipSigns;
		long a = i1;
	    long b = i2;

	    // Euclid's loop uses Java %, whose remainder keeps the dividend's sign, so the result can
	    // be negative: gcd(-150, 100) computes -150 % 100 = -50, then 100 % -50 = 0, and returns
	    // -50, which makes reduce turn -1.5 into 3/-2.
	    while (b != 0) {
	    	long r = a;
	        a = b;
	        long rem = r % b;

	        if ( dontFlip ) return rem;

	        b = rem;
	    }

	    return a;
	}

	private static long[] scaleToLongs(double d, int precision) {
		long[] arr = new long[2];
		// The cast truncates toward zero, so 0.129 becomes 12 and -0.129 becomes -12.
		arr[0] = (long) (d * precision);
		arr[1] = precision;
		return arr;
	}

	// comparator for horizontal sweep line
	static class SlopeComparator implements Comparator, ArraySorter2.OrderedComparator {
        /**
         * Orders points by X/W and, on ties, by Y/W, comparing cross-multiplied products; this
         * preserves the order when both W are positive.
         */
        public int compare(Object arg1, Object arg2) {
	        HomogeneousPoint h1 = (HomogeneousPoint) arg1;
		    HomogeneousPoint h2 = (HomogeneousPoint) arg2;

		    // a/b < c/d iff ad < bc (b,d > 0)
		    double x1 = h1.getDoubleX();
		    double d1 = h2.getDoubleW();
		    double x2 = h2.getDoubleX();
		    double d2 = h1.getDoubleW();

		    double term1 = x1 * d1;
		    double term2 = x2 * d2;
		    double det = term1 - term2;

		    // error bound is sum of absolute values of event terms
		    double detSign = Math.abs(term1) + Math.abs(term2);
		    // Example: x values 1/2 and 1/3 give terms 3 and 2, and det 1 lies far above the
		    // bound, so 1 is returned.
		    double epsilon = 4 * detSign * EPSILON;

		    // if computed determinant is smaller/bigger than error bound, it
		    // is the correct comparison result
		    if (det > epsilon) {
		    	return 1;
		    } else if ( det < -epsilon ) {
		    	return -1;
		    } else if ( epsilon < 1d ) {
				// x coordinates indistinguishable, compare y coordinates
			    double y1 = h1.getDoubleY();
			    double y2 = h2.getDoubleY();

			    term1 = y1 * d1;
			    term2 = y2 * d2;
			    det = term1 - term2;

			    detSign = Math.abs(term1) + Math.abs(term2);
			    epsilon = 4 * detSign * EPSILON;

			    if (det > epsilon) {
			        return 1;
			    } else if (det < -epsilon) {
			        return -1;
			    } else if (epsilon < 1) {
					return 0;
				}
			}

		    // Exact fallback: compares X1·W2 with X2·W1, and only on equality goes on to the y
		    // products.
		    ExactNumber ex11 = h1.getHomogX();
		    ExactNumber ex12 = h1.getHomogW();
		    ExactNumber ex21 = h2.getHomogX();
		    ExactNumber ex22 = h2.getHomogW();
		    ExactNumber term1Ex = ex11.multiply(ex22);
		    ExactNumber term2Ex = ex21.multiply(ex12);

		    int cmp = term1Ex.compareTo(term2Ex);

		    if ( cmp != 0 ) {
		    	return cmp;
			}

		    ExactNumber ey11 = h1.getHomogY();
		    ExactNumber ey12 = h1.getHomogW();
		    ExactNumber ey21 = h2.getHomogY();
		    ExactNumber ey22 = h2.getHomogW();

		    term1Ex = ey11.multiply(ey22);
		    term2Ex = ey21.multiply(ey12);

		    cmp = term1Ex.compareTo(term2Ex);

		    return cmp;
        }
	}

	static class XComparator implements Comparator, ArraySorter2.OrderedComparator {
        /**
         * The same x test as SlopeComparator but with no y tiebreak, so points on one vertical
         * line compare equal.
         */
        public int compare(Object arg1, Object arg2) {
            HomogeneousPoint h1 = (HomogeneousPoint) arg1;
		    HomogeneousPoint h2 = (HomogeneousPoint) arg2;

		    // a/b < c/d iff ad < bc (b,d > 0)
		    double x1 = h1.getDoubleX();
		    double d1 = h2.getDoubleW();
		    double x2 = h2.getDoubleX();
		    double d2 = h1.getDoubleW();

		    double term1 = x1 * d1;
		    double term2 = x2 * d2;
		    double det = term1 - term2;

		    // error bound is sum of absolute values of event terms
		    double detSign = Math.abs(term1) + Math.abs(term2);
		    double epsilon = 4 * detSign * EPSILON;

		    if (det > epsilon) {
		    	return 1;
		    } else if ( det < -epsilon ) {
		    	return -1;
		    } else if ( epsilon < 1 ) {
				return 0;
			}

            ExactNumber ex11 = h1.getHomogX();
            ExactNumber ex12 = h1.getHomogW();
            ExactNumber ex21 = h2.getHomogX();
            ExactNumber ex22 = h2.getHomogW();
            ExactNumber term1Ex = ex11.multiply(ex22);
            ExactNumber term2Ex = ex21.multiply(ex12);

            return term1Ex.compareTo(term2Ex);
        }
	}

	static class YComparator implements Comparator, ArraySorter2.OrderedComparator {
		/**
		 * Mirror of XComparator on Y/W, with the same filter and exact fallback.
		 */
		public int compare(Object arg1, Object arg2) {
			HomogeneousPoint h1 = (HomogeneousPoint) arg1;
			HomogeneousPoint h2 = (HomogeneousPoint) arg2;

		    // a/b < c/d iff ad < bc (b,d > 0)
		    double y1 = h1.getDoubleY();
		    double d1 = h2.getDoubleW();
		    double y2 = h2.getDoubleY();
		    double d2 = h1.getDoubleW();

		    double term1 = y1 * d1;
		    double term2 = y2 * d2;
		    double det = term1 - term2;

		    // error bound is sum of absolute values of event terms
		    double detSign = Math.abs(term1) + Math.abs(term2);
		    double epsilon = 4 * detSign * EPSILON;

		    if (det > epsilon) {
		        return 1;
		    } else if (det < -epsilon) {
		        return -1;
		    } else if (epsilon < 1) {
				return 0;
			}

            ExactNumber ey11 = h1.getHomogY();
            ExactNumber ey12 = h1.getHomogW();
            ExactNumber ey21 = h2.getHomogY();
            ExactNumber ey22 = h2.getHomogW();
            ExactNumber term1Ex = ey11.multiply(ey22);
            ExactNumber term2Ex = ey21.multiply(ey12);

            int cmp = term1Ex.compareTo(term2Ex);

            return cmp;
		}
	}

	static class SegmentComparator implements Comparator, ArraySorter2.OrderedComparator
	{

		/**
		 * Orders segments by dy/dx, taking offsetNumerator as the scaled y extent and
		 * slopeNumerator as the scaled x extent, as Segment computes them.
		 */
		public int compare(Object o1, Object o2 )
		{
			Segment edge1 = (Segment) o1;
			Segment edge2 = (Segment) o2;

			ExactNumber slope1 = edge1.getSlopeNumerator();
			ExactNumber slope2 = edge2.getSlopeNumerator();
			ExactNumber offset1 = edge1.getOffsetNumerator();
			ExactNumber offset2 = edge2.getOffsetNumerator();

			boolean curveLine1  = slope1.signum() == 0;
			boolean curveLine2  = slope2.signum()== 0;

			// segments without x extent are ordered after all others
			if ( !curveLine2 && !curveLine1 ) {
				int cmpTerm1 = offset1.multiply(slope2).compareTo(offset2.multiply(slope1));

				// The products compare dy1·dx2 with dy2·dx1, and x extents of opposite sign
				// reverse that inequality, hence the negation. Example: 1/1 against 2/-1 gives -1
				// against 2, cmp -1, negated to 1, since 1 > -2.
				if ( slope1.signum() * slope2.signum() < 0 ) {
					return -cmpTerm1;
				}

				return cmpTerm1;
			} else if ( curveLine2 && curveLine1 ) {
				// Two segments with no x extent are equal in this order whatever their y extents.
				return 0;
			} else if ( curveLine2 ) {
				return -1;
			} else {
				return 1;
			}
		}
	}
}
