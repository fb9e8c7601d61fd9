/*
 * Exercises the static segment, ray and rectangle helpers in GeometryUtils, along with the small
 * shape classes built on Point2. Each expected value is a hand-computed case, such as a crossing,
 * a touching pair, a gap or a tangent, so the boundary behaviour is pinned down.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class GeometryUtilsTest {

    @Test
    void rectangleAndSegmentOperations() {
        // crossing, touching end to end, and disjoint collinear segments
        assertEquals(true, GeometryUtils.segmentsIntersect(0, 0, 4, 4, 0, 4, 4, 0));
        // The segments share only the point (2,0), and that touch counts as an intersection.
        assertEquals(true, GeometryUtils.segmentsIntersect(0, 0, 2, 0, 2, 0, 4, 0));
        // Collinear but separated by the gap from x=1 to x=2.
        assertEquals(false, GeometryUtils.segmentsIntersect(0, 0, 1, 0, 2, 0, 4, 0));
        assertEquals(new Point2(2, 2), GeometryUtils.segmentIntersection(new Point2(0, 0), new Point2(4, 4),
                new Point2(0, 4), new Point2(4, 0)));
        // Both directions are horizontal, so the rays are parallel and no point is expected.
        assertNull(GeometryUtils.rayIntersection(new Point2(0, 0), new Offset(1, 0), new Point2(0, 1), new Offset(2, 0)));
        // The foot of the perpendicular from (1,3) is (1,0), inside the segment, giving distance
        // 3.
        assertEquals(3.0, GeometryUtils.distanceToSegment(1, 3, 0, 0, 4, 0));
        // The projection falls past the end (4,0), so the distance is to that end: a 3-by-4 offset
        // gives 5.
        assertEquals(5.0, GeometryUtils.distanceToSegment(7, 4, 0, 0, 4, 0));

        // touching rectangles meet in a line of width 0; disjoint ones give a negative width
        Rectangle2D touch = GeometryUtils.intersectRectangles(new Rectangle2D.Double(0, 0, 2, 2),
                new Rectangle2D.Double(2, 0, 2, 2), null);
        assertEquals(new Rectangle2D.Double(2, 0, 0, 2), touch);
        assertEquals(true, GeometryUtils.intersectRectangles(new Rectangle2D.Double(0, 0, 1, 1),
                new Rectangle2D.Double(5, 0, 1, 1), null).getWidth() < 0);
        assertEquals(new Rectangle2D.Double(0, 0, 4, 4), GeometryUtils.unionRectangles(
                new Rectangle2D.Double(0, 0, 2, 2), new Rectangle2D.Double(3, 3, 1, 1), null));
        Rectangle2 r = new Rectangle2(0, 0, 10, 10);
        assertEquals(15.0, r.overlap(new Rectangle2(15, 20, 5, 5)));
        assertEquals(true, r.containsRectangle(new Rectangle2(1, 1, 2, 2)));
        assertEquals(true, new Segment(new Point2(0, 0), new Point2(4, 0)).intersects(new Rectangle2(1, -1, 1, 2)));

        // lines, circles and paths
        assertEquals(new Point2(2, 2), ImplicitLine.intersect(new ImplicitLine(new Point2(0, 0), new Point2(2, 2)),
                new ImplicitLine(new Point2(0, 4), new Point2(4, 0))));
        Circle c = new Circle(new Point2(0, 0), 5);
        // On x=3 a radius-5 circle has y = ±4, and the lower point comes first.
        assertArrayEquals(new Point2[] {new Point2(3, -4), new Point2(3, 4)}, c.intersectVerticalLine(3));
        // x=5 is tangent, so one point.
        assertEquals(1, c.intersectVerticalLine(5).length);
        // y=6 misses the circle, which gives null rather than an empty array.
        assertNull(c.intersectHorizontalLine(6));
        // The circle through (0,0), (2,0) and (0,2) has its center at (1,1).
        Circle c3 = new Circle(new Point2(0, 0), new Point2(2, 0), new Point2(0, 2));
        assertEquals(new Point2(1, 1), c3.getCenter());

        PointPath path = new PointPath(new Point2[] {new Point2(0, 0), new Point2(3, 0), new Point2(3, 4)});
        // Segment lengths 3 and 4 add up to 7.
        assertEquals(7.0, path.length());
        assertEquals(new Point2(3, 4), path.reversed().first());
        int n = 0;
        // The iterator is expected to yield the same segments, in the same order, as segmentAt.
        for (SegmentIterator it = path.segments(); it.ok(); it.next()) {
            assertEquals(path.segmentAt(n++).getEnd(), it.segment().getEnd());
        }
        assertEquals(2, n);
        // A single point has no segment, so the iterator starts out not ok.
        assertEquals(false, new PointPath(new Point2[] {new Point2(1, 1)}).segments().ok());
    }
}
