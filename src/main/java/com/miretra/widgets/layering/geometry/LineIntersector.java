package com.miretra.widgets.layering.geometry;

import java.awt.Point;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;

public class LineIntersector {

  /**
   * Returns null when the segments do not touch and throws when they overlap along one line.
   * Coordinates are truncated to int, so 2.9 becomes 2.
   */
  public static Point intersect( Line2D a, Line2D b ) throws NoIntersectionException {

    Point res = null;

    if( a.intersectsLine( b ) ) {

      // Line AB represented as a1x + b1y = c1 
      // Line CD represented as a2x + b2y = c2 

      double x0 = a.getX1(), y0 = a.getY1();
      double x1 = a.getX2(), y1 = a.getY2();
      double a0 = b.getX1(), b0 = b.getY1();
      double a1 = b.getX2(), b1 = b.getY2();

      // tests if they share exactly any endpoints
      // allows you to avoid floating point inaccuracy

      // common start
      if( x0 == a0 && y0 == b0 )
        return new Point( (int) x0, (int) y0 );

      // start of first, end of second
      if( x0 == a1 && y0 == b1 )
        return new Point( (int) x0, (int) y0 );

      // end of first, start of second
      if( x1 == a0 && y1 == b0 )
        return new Point( (int) x1, (int) y1 );

      // end of both
      if( x1 == a1 && y1 == b1 )
        return new Point( (int) x1, (int) y1 );

      // Each line is written as a*x + b*y + c = 0 from its endpoints; the crossing point follows
      // from Cramer's rule below.
      double a1a = -( y1 - y0 );
      double b1a = x1 - x0;
      double c1a = -( a1a * x0 ) - ( b1a * y0 );

      double a2a = -( b1 - b0 );
      double b2a = a1 - a0;
      double c2a = -( a2a * a0 ) - ( b2a * b0 );

      double det = ( a1a * b2a ) - ( a2a * b1a );

      // det is zero only for parallel lines; since intersectsLine passed, these lie on the same
      // line.
      if( det == 0 )
        throw new NoIntersectionException();
      else {
        double x = -( c1a * b2a - b1a * c2a ) / det;
        double y = -( a1a * c2a - a2a * c1a ) / det;
        res = new Point( (int) x, (int) y );
      }
    }

    return res;
  }

  /**
   * Uses Line intersection calculations to work out how a line intersects a
   * path. Caches the distance from the `from' point to each intersection point
   * so that the hit point closest to the `from' point is the one finally
   * returned.
   */
  public static Point intersectPath( Line2D line, PathIterator pathIterator ) {

    // recycled line object for each segment in a path
    Line2D.Double segment = new Line2D.Double();
    Point result = null;
    Point intersection = null;

    // used to work out the closest intersection point 
    Point from = new Point( (int) line.getX1(), (int) line.getY1() );

    // Only the first point in coords is used, because the flattening iterator emits only moves and
    // straight lines.
    double[] coords = new double[6];
    // -1 marks that no move has been seen yet, so a line before any move is skipped.
    double prevX = -1, prevY = -1;
    double startX = -1, startY = -1;

    // Flatness 1 replaces curves with segments that stray at most one unit from them.
    FlatteningPathIterator walker = new FlatteningPathIterator( pathIterator, 1 );
    while( !walker.isDone() ) {
      switch( walker.currentSegment( coords ) ) {

        case PathIterator.SEG_MOVETO: // 0
          startX = coords[0];
          startY = coords[1];
          prevX = coords[0];
          prevY = coords[1];
          break;

        case PathIterator.SEG_CLOSE: // 4
          coords[0] = startX;
          coords[1] = startY;
        case PathIterator.SEG_LINETO: // 1
        case PathIterator.SEG_QUADTO: // 2
        case PathIterator.SEG_CUBICTO: // 3          
          if( prevX != -1 && prevY != -1 ) {
            segment.setLine( prevX, prevY, coords[0], coords[1] );
            try {
              intersection = LineIntersector.intersect( line, segment );
            }
            catch( NoIntersectionException e ) {
              intersection = null;
            }

            // if we have an intersection, and it's closer than previous
            // intersection - set that
            if( intersection != null ) {
              Point old = result;
              result = intersection;

              if( old != null ) {
                // Keeps whichever hit is nearer to the start of the line.
                double d1 = from.distance( result );
                double d2 = from.distance( old );
                if( d1 > d2 )
                  result = old;
              }
            }
          }
          prevX = coords[0];
          prevY = coords[1];
          break;
      }

      walker.next();
    }

    // Null when no segment crosses the line.
    return result;
  }

}
