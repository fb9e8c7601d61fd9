/*
 * Represents a straight segment by its two end points, kept in the order given, and offers its
 * bounding rectangle and a test for crossing another segment; getBounds reads the global swapOrder
 * switch.
 */
package layout.orthogonal;

import app.geometry.GeometryUtils;
import app.geometry.Point2;
import app.geometry.Rectangle2;

class Segment
{
  final Point2 start;
  final Point2 end;

  Segment(double startX, double startY, double endX, double endY)
  {
    this(new Point2(startX, startY), new Point2(endX, endY));
  }

  /**
   * Creates a segment.
   */
  Segment(Point2 start, Point2 end)
  {
    this.start = start;
    this.end = end;
  }

  Point2 getStart()
  {
    return start;
  }

  double getStartX()
  {
    return start.x;
  }

  double getStartY()
  {
    return start.y;
  }

  Point2 getEnd()
  {
    return end;
  }

  double getEndX()
  {
    return end.x;
  }

  double getEndY()
  {
    return end.y;
  }

  Rectangle2 getBounds()
  {
      boolean swapCoordinates = OrthogonalEdgeRouter.swapOrder;
    double x, y, w, h;

    // Without swapOrder the box starts at the smaller coordinate with non-negative size, e.g.
    // start (5,2) and end (1,8) give x=1, w=4, y=2, h=6; with swapOrder an increasing axis takes
    // the end coordinate and a negative size.
    if(start.x < end.x)
    {
      x = start.x;
      w = end.x - start.x;
      if(swapCoordinates)
      {
          x = end.x;
          w = start.x-end.x;
      }
    }
    else
    {
      x = end.x;
      w = start.x - end.x;
    }
    if(start.y < end.y)
    {
      y = start.y;
      h = end.y - start.y;
      if(swapCoordinates)
      {
          y = end.y;
          h = start.y-end.y;
      }
    }
    else
    {
      y = end.y;
      h = start.y - end.y;
    }

    return new Rectangle2(x, y, w, h);
  }

  /** Returns whether this segment intersects the given one. */
  boolean intersects(Segment lineSegment)
  {
    return GeometryUtils.segmentsIntersect(lineSegment.getStartX(), lineSegment.getStartY(),
        lineSegment.getEndX(), lineSegment.getEndY(), getStartX(), getStartY(),
        getEndX(), getEndY());
  }
}
