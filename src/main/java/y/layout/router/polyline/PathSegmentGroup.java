/*
 * Extends a path edge with a list of PathItems plus an offset, a fixed flag and a window
 * reference. updateWindow applies a window to the edge itself and then to every listed item. The
 * items list is only set by the interval constructor. With the single-segment constructor it stays
 * null, so size and getSegment fail while updateWindow skips the items. updateWindow does not
 * change the reference that getWindow returns; only setWindow does.
 */
package y.layout.router.polyline;

import java.util.Iterator;
import java.util.List;

import y.graph.Edge;
import app.geometry.Segment;
import app.layout.PortSide;

public class PathSegmentGroup extends AbstractPathEdge
{
  private List segments;
  private double offset;
  private boolean fixed;
  private PathGroup window;
  
  public PathSegmentGroup(Edge edge, int index, PortSide direction, Interval spatialRange, Interval orthogonalRange, Interval normalRange, List segments)
  {
    super(edge, index, direction, spatialRange, orthogonalRange, normalRange);
    this.segments = segments;
  }
  
  public PathSegmentGroup(Edge edge, int index, Segment segment)
  {
    super(edge, index, segment);
  }
  
  PathGroup getWindow()
  {
    return this.window;
  }
  
  void setWindow(PathGroup w)
  {
    this.window = w;
  }
  
  public int size()
  {
    return this.segments.size();
  }
  
  public PathItem getSegment(int index)
  {
    return (PathItem)this.segments.get(index);
  }
  
  public void updateWindow(PathGroup window)
  {
    boolean abort = RouterBase.abortRequested;
    super.updateWindow(window);
    if (this.segments != null) {
      for (Iterator iter = this.segments.iterator(); iter.hasNext();)
      {
        PathItem se = (PathItem)iter.next();
        se.updateWindow(window);
        if (abort) {
          break;
        }
      }
    }
  }
  
  double getOffset()
  {
    return this.offset;
  }
  
  void setOffset(double offset)
  {
    this.offset = offset;
  }
  
  public boolean isFixed()
  {
    return this.fixed;
  }
  
  public void setFixed(boolean fixed)
  {
    this.fixed = fixed;
  }
}
