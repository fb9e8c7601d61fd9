package app.geometry;

import java.util.Comparator;

import y.graph.Config;
import y.graph.ListCell;
import y.graph.NodeIterator;

/**
 * Computes the convex hull of a list of points by processing the points in sorted order.
 */
class ConvexHull
{
	/**
	 * Builds the hull from a sorted list of the points and returns it as a new list. No points
	 * give an empty hull, and only one distinct point gives a one-point hull.
	 */
	public static Config convexHull(Config points)
	{
		Config hull = new Config();
		Config sourcePoints = new Config(points.cursor());

		sourcePoints.sort();

		if (sourcePoints.isEmpty()) return hull;
		Point2 p = (Point2) sourcePoints.pop(); // extract
		hull.append(p); // insert into hull
		// Drops repeats of the first point, so the second hull point differs from it.
		while (!sourcePoints.isEmpty() && p.equals(sourcePoints.first()))
			sourcePoints.pop(); // extract all points with the same coordinates as p.

		if (sourcePoints.isEmpty()) return hull; // all points with same x-,y-coordinates
		p = (Point2) sourcePoints.pop(); // extract the next point
		ListCell v; // element in hull
		v = hull.append(p); // insert p into hull
		for (NodeIterator it = sourcePoints.cursor(); it.ok(); it.next())
		{
			Point2 pi = (Point2) it.current();
			// Compares only with the previous point, so only consecutive repeats are skipped.
			if (pi.equals(p)) continue; // skip duplicate p
			p = pi;

			// hull has exactly two points and they are collinear with pi
			if (hull.size() == 2 && GeometryUtils.isCollinear((Point2) hull.first(), (Point2) hull.last(), pi))
			{
				// While the hull is still a single segment, a collinear point extends it: the end
				// point is replaced instead of adding a third point.
				v.setValue(pi); // replace v
				continue;
			}

			// walk backwards from v along the hull
			ListCell c1 = v;
			// Move back from v while the turn (predecessor, cell, pi) is not clockwise; c1 stops
			// at the first cell where it is.
			while (true)
			{
				ListCell cT = hull.cyclicPred(c1);
				Point2 p1 = (Point2) cT.getValue();
				Point2 p2 = (Point2) c1.getValue();
				if (!(GeometryUtils.isClockwise(p1, p2, pi))) //step down
				{
					c1 = cT;
				}
				else
				{
					break;
				}
			}

			ListCell c2 = v;
			// Mirror of the walk above, moving forward from v until the turn becomes
			// counter-clockwise.
			while (true)
			{
				ListCell cT = hull.cyclicSucc(c2); // step up
				Point2 p1 = (Point2) c2.getValue();
				Point2 p2 = (Point2) cT.getValue();
				if (!(GeometryUtils.isCounterClockwise(p2, p1, pi))) // step up
				{
					c2 = cT;
				}
				else
				{
					break;
				}
			}
			// remove the cells between c1 and c2
			while (c2 != hull.cyclicSucc(c1))
			{
				// Cells strictly between c1 and c2 drop off the hull once pi is added; c1 and c2
				// themselves stay.
				hull.removeCell(hull.cyclicSucc(c1));
			}
			// v tracks the newest point, so the next walks start from it.
			v = hull.insertAfter(p, c1); // insert pi after c1
		}
		return hull;
	}

	static class PointComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			Point2 p1 = (Point2) o1;
			Point2 p2 = (Point2) o2;
			if (p1.getX() < p2.getX()) return -1;
			else if (p1.getX() > p2.getX()) return 1;
			else if (p1.getY() < p2.getY()) return -1;
			else if (p1.getY() > p2.getY()) return 1;
			return 0;
		}
	}
}
