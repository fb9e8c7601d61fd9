/*
 * Checks segment intersection for crossing, separate and collinear overlapping segments, then
 * finds where a line crosses a rectangle's outline, taking the crossing nearest the line's start.
 */
package com.miretra.widgets.layering.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import org.junit.jupiter.api.Test;

/** Hit-testing a connector against a cell's outline: where a line from a point leaves the cell. */
class LineIntersectorTest {

  @Test
  void findsTheNearestCrossingOfACellOutline() throws Exception {
    // The two diagonals of the 10 by 10 square cross at (5, 5), which comes back as an integer
    // Point.
    assertEquals(new Point(5, 5), LineIntersector.intersect(new Line2D.Double(0, 0, 10, 10), new Line2D.Double(0, 10, 10, 0)));
    // Segments that never meet give null.
    assertNull(LineIntersector.intersect(new Line2D.Double(0, 0, 1, 1), new Line2D.Double(5, 0, 6, 0)));
    // Collinear segments on y = 0 that overlap share more than one point. That case throws
    // NoIntersectionException; it does not return null.
    assertThrows(NoIntersectionException.class,
        () -> LineIntersector.intersect(new Line2D.Double(0, 0, 10, 0), new Line2D.Double(5, 0, 20, 0)));

    Rectangle cell = new Rectangle(100, 100, 50, 20);
    Line2D fromOutside = new Line2D.Double(0, 110, 300, 110);
    // The line at y = 110 enters the rectangle spanning x 100..150 and y 100..120 at x = 100 and
    // leaves at x = 150. The crossing at x = 100 is the one nearest the start at x = 0.
    assertEquals(new Point(100, 110), LineIntersector.intersectPath(fromOutside, cell.getPathIterator(null)),
        "the crossing nearest the line's start");
    Line2D miss = new Line2D.Double(0, 0, 50, 50);
    // The diagonal from (0, 0) stops at (50, 50), short of the rectangle, so it crosses no edge.
    assertNull(LineIntersector.intersectPath(miss, cell.getPathIterator(null)));
  }
}
