/*
 * A directed segment between two homogeneous points that answers containment and intersection
 * tests and computes the intersection point exactly. At construction it stores the scaled x and y
 * extents, which SegmentComparator reads as a slope. It also orders its endpoints into low and
 * high using the slope comparator of the Predicates it was given. containsPoint and intersects
 * combine orientation signs with that order. lineIntersection builds the crossing point from cross
 * products, so the result is again an exact homogeneous point.
 */
package geom.exact;

import java.util.Comparator;

public class Segment {
	private final Predicates predicates;
    private final HomogeneousPoint start;
    private final HomogeneousPoint end;
    /**
     * Endpoints in slope-comparator order, so containment can test a range without knowing the
     * segment's direction.
     */
    private HomogeneousPoint low;
	private HomogeneousPoint high;

	private final ExactNumber slopeNumerator;
    private final ExactNumber offsetNumerator;

    public Segment ( HomogeneousPoint src, HomogeneousPoint tgt, Predicates predicates) {
	    this.start     = src;
	    this.end	   = tgt;

	    // scaled x and y extents of the segment
	    slopeNumerator = this.end.getHomogX().multiply(this.start.getHomogW()).subtract(
			    this.start.getHomogX().multiply(this.end.getHomogW()));

	    // Both extents are multiplied through by Ws·We: (1,1,1) to (6,4,2) gives an x extent of
	    // 6·1 - 1·2 = 4 and a y extent of 4·1 - 1·2 = 2, twice the affine (2, 1).
	    offsetNumerator = this.end.getHomogY().multiply(this.start.getHomogW()).subtract(
			    this.start.getHomogY().multiply(this.end.getHomogW()));

		this.predicates = predicates;

		// Comparing start with end under the slope comparator decides which endpoint is low.
		if ( this.predicates.getSlopeComparator().compare(this.start, this.end) < 0 ) {
            low     = this.start;
            high    = this.end;
            if ( !HomogeneousPoint.flipSigns ) {
            	return;
            }
        } else {
            low     = this.end;
            high    = this.start;
        }
    }

    public HomogeneousPoint getEnd() {
	    return end;
    }

    public HomogeneousPoint getStart() {
	    return start;
    }

    public ExactNumber getSlopeNumerator() {
	    return slopeNumerator;
    }

    public ExactNumber getOffsetNumerator() {
        return offsetNumerator;
    }

    /**
     * Zero extents in both directions mean both endpoints are the same point.
     */
    public boolean isDegenerate() {
	    return slopeNumerator.signum() == 0
			    && offsetNumerator.signum() == 0;
    }

    public boolean containsPoint(HomogeneousPoint p) {
        if ( isDegenerate() ) {
            // A point segment contains only points whose ratios equal its start.
            return start.equals(p);
        }

	    if ( predicates.orientation(start, end, p) != 0 ) {
		    return false;
	    }

        Comparator comparator = predicates.getSlopeComparator();

        // A collinear point is inside when it falls between low and high in x-then-y order,
        // endpoints included.
        return comparator.compare(low, p) <= 0 && comparator.compare(p, high) <= 0;
    }

	public boolean intersects(Segment s) {
	    if ( isDegenerate() ) {
		    return s.containsPoint(start);
	    }

	    if ( s.isDegenerate() ) {
		    return containsPoint(s.getStart());
	    }

	    // Each segment's endpoints are tested against the other's line. A zero side differs from
	    // either sign, so an endpoint touching the other segment's line still passes the crossing
	    // test below.
	    int side1start = predicates.sideOfSegment(this, s.getStart());
	    int side1end = predicates.sideOfSegment(this, s.getEnd());
	    int side2start = predicates.sideOfSegment(s, start);
	    int side2end = predicates.sideOfSegment(s, end);

	    // special treatment for collinear edges
	    if ( side1start == 0 && side1end == 0 ) {
	        // Collinear segments overlap exactly when one contains an endpoint of the other.
	        return s.containsPoint(getStart()) ||
                    s.containsPoint(getEnd()) ||
                    containsPoint(s.getStart()) ||
                    containsPoint(s.getEnd() );
	    }

		// normal treatment otherwise
	    return side1start != side1end && side2start != side2end;
    }

    public HomogeneousPoint intersection(Segment s) {
	    HomogeneousPoint sStart = s.getStart();
	    HomogeneousPoint sEnd   = s.getEnd();

        if ( isDegenerate() ) {
            return s.containsPoint(start) ? start : null;
        }

        if ( s.isDegenerate() ) {
            return containsPoint(sStart) ? sStart : null;
        }
        int side1start  = predicates.sideOfSegment(this, sStart);
	    int side1end    = predicates.sideOfSegment(this, sEnd);
	    int side2start  = predicates.sideOfSegment(s, start);
	    int side2end    = predicates.sideOfSegment(s, end);

	    // special treatment for collinear edges
	    if ( side1start == 0 && side1end == 0 ) {
            // For a collinear overlap, returns the first shared endpoint found, checking this
            // segment's endpoints first; an overlap longer than a point still yields one point.
            if ( s.containsPoint(start) ) {
                return start;
            }

            if ( s.containsPoint( end) ) {
                return end;
            }

            if ( containsPoint(sStart)) {
                return sStart;
            }

            if ( containsPoint(sEnd) ) {
                return sEnd;
            }

	        return null;
	    }

	    // normal treatment otherwise
	    if ( side1start != side1end && side2start != side2end ) {
		    return lineIntersection(s);
	    }

	    return null;
    }

    public HomogeneousPoint lineIntersection ( Segment s ) {
	    HomogeneousPoint sStart = s.getStart();
	    HomogeneousPoint sEnd   = s.getEnd();

	    // The denominator is the cross product of the two extent vectors; it is zero when the
	    // lines are parallel or either segment has no extent, and null is returned then.
	    ExactNumber denominator = offsetNumerator.multiply(s.getSlopeNumerator())
			    .subtract(s.getOffsetNumerator().multiply(slopeNumerator));

	    if(denominator.signum() == 0 ) {
	        return null;
	    }

	    // l1 and l2 are each line's constant term, Xe·Ys - Xs·Ye. Example: (0,0,1)→(2,2,1) and
	    // (0,2,1)→(2,0,1) give denominator 8, l1 = 0 and l2 = 4, so the point is (8,8,8), that is
	    // (1,1).
	    ExactNumber l1 = end.getHomogX().multiply(start.getHomogY())
	            .subtract(start.getHomogX().multiply(end.getHomogY()));

	    ExactNumber l2 = sEnd.getHomogX().multiply(sStart.getHomogY())
	            .subtract(sStart.getHomogX().multiply(sEnd.getHomogY()));

	    ExactNumber x = l2.multiply(slopeNumerator).subtract(
	            l1.multiply(s.getSlopeNumerator()));

	    ExactNumber y = l2.multiply(offsetNumerator).subtract(
	            l1.multiply(s.getOffsetNumerator()));

	    return new HomogeneousPoint(x,y,denominator);
    }

	public boolean equals(Object o ) {
		if ( o == this ) {
			return true;
		}

		if ( ! (o instanceof Segment) ) {
			return false;
		}

		Segment that = (Segment) o;

		// Directed equality: the same endpoints in reverse order make a different segment.
		return that.getStart().equals(start) && that.getEnd().equals(end);
	}

	public int hashCode() {
		// Consistent with equals, because HomogeneousPoint hashes only coordinate signs.
		return 31 * start.hashCode() + end.hashCode();
	}

	public String toString(){
		return "[S: " + start + " - T:" + end + ']';
	}
}
