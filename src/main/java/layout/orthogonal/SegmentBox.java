/*
 * Wraps a segment with its length, bounding box, an orientation flag and a reversed flag, and can
 * create one layout-graph node covering it. The stored segment is normalized so its start has the
 * smaller x, or the smaller y when x is equal.
 */
package layout.orthogonal;

import java.awt.geom.Rectangle2D;

import y.graph.Node;
import app.layout.LayoutGraph;

class SegmentBox
{
  /**
   * Smallest width and height placeNode gives a node; thinner extents are padded evenly on both
   * sides.
   */
  final static double minSize = 4;
  private final Segment segment;
  private final double length;
  private final Rectangle2D bounds;
  private final boolean flipped;
  private final boolean reversed;

  private Node node;

  SegmentBox(Segment seg)
  {
    this(seg, false, null);
  }

  SegmentBox(Segment seg, boolean reversed, Rectangle2D bounds)
  {
    this.segment = normalize(seg);
    length = seg.getStart().distanceTo(seg.getEnd());
    this.bounds = (bounds != null) ? bounds :
                  new Rectangle2D.Double(Math.min(seg.getStartX(), seg.getEndX()),
                                         Math.min(seg.getStartY(), seg.getEndY()),
                                         Math.abs(seg.getEndX() - seg.getStartX()),
                                         Math.abs(seg.getEndY() - seg.getStartY()));
    this.reversed = reversed;
    // flipped is true for horizontal segments, so getCoordinate then returns their shared y, and
    // otherwise the start x.
    flipped = seg.getStartY() == seg.getEndY();
  }

  boolean isFlipped()
  {
    return flipped;
  }

  Segment getSegment()
  {
    return segment;
  }

  Rectangle2D getBounds()
  {
    return bounds;
  }

  double getLength()
  {
    return length;
  }

  double getCoordinate()
  {
    return flipped ? segment.getStartY() : segment.getStartX();
  }

  boolean isReversed()
  {
    return reversed;
  }

  void placeNode(LayoutGraph graph)
  {
    // Only the first call creates a node; e.g. a vertical segment at x=10 from y=0 to y=20 has
    // width 0, padded to 4 with x moved to 8.
    if(node != null)
      return;

    double width = Math.abs(segment.getEndX() - segment.getStartX());
    double height = Math.abs(segment.getEndY() - segment.getStartY());
    double x = Math.min(segment.getStartX(), segment.getEndX());
    double y = Math.min(segment.getStartY(), segment.getEndY());

    if(width < minSize)
    {
      double dx = (minSize - width) / 2;
      width = minSize;
      x -= dx;
    }
    if(height < minSize)
    {
      double dy = (minSize - height) / 2;
      height = minSize;
      y -= dy;
    }

    node = graph.createNode();
    graph.setSize(node, width, height);
    graph.setLocation(node, x, y);
  }

  Node getNode()
  {
    return node;
  }

  static Segment normalize(Segment segment)
  {
    // e.g. (3,5)-(3,1) has equal x and a larger start y, so it is returned as (3,1)-(3,5); equal
    // endpoints are kept as given.
    if(segment.getStartX() < segment.getEndX())
    {
      return segment;
    }
    else if(segment.getStartX() > segment.getEndX())
    {
      return new Segment(segment.getEnd(), segment.getStart());
    }
    else if(segment.getStartY() <= segment.getEndY())
    {
      return segment;
    }
    else
    {
      return new Segment(segment.getEnd(), segment.getStart());
    }
  }
}
