/*
 * Contract for the geometric kernel. It covers conversion between double points and homogeneous
 * points, comparators on points and segments, the orientation test with clockwise,
 * counterclockwise and collinear shortcuts, and polygon containment. Segment holds one of these
 * and routes its side and ordering tests through it.
 */
package geom.exact;

import java.util.Comparator;

import app.geometry.Point2;

public interface Predicates {
	double affineX(HomogeneousPoint h);

	double affineY(HomogeneousPoint h);

	Point2 toDoublePoint(HomogeneousPoint p);

	HomogeneousPoint fromDoubles(double d1, double d2);

	HomogeneousPoint fromDoublePoint(Point2 p);

	Comparator getSlopeComparator();

	Comparator getXComparator();

	Comparator getYComparator();

	int orientation(HomogeneousPoint pt1, HomogeneousPoint pt2, HomogeneousPoint pt3);

	int sideOfSegment(Segment edge, HomogeneousPoint h);

	Segment createSegment(HomogeneousPoint s, HomogeneousPoint t);

	Comparator getSegmentComparator();

	boolean isClockwise(HomogeneousPoint pt1, HomogeneousPoint pt2, HomogeneousPoint pt3);

	boolean isCounterClockwise(HomogeneousPoint pt1, HomogeneousPoint pt2, HomogeneousPoint pt3);

	boolean isCollinear(HomogeneousPoint pt1, HomogeneousPoint pt2, HomogeneousPoint pt3);

	boolean containsPoint(HomogeneousPoint polygon[], HomogeneousPoint h);
}
