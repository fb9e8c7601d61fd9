/*
 * Holds one edge's passage through a single routing node: the side it enters by, the side it
 * leaves by, and a segment range for each side. The constructor derives the sequence of sides the
 * passage turns through. The first call to getSegments or getKind builds the passage's PathItems
 * and caches them. That build also sets kind and sourceIndex as side effects. Setting a window
 * replaces the matching range and drops the cached window pair. updateInfo collapses both ranges
 * onto segment positions taken from a newer EdgeSegment and rebuilds the constraint object.
 */
package y.layout.router.polyline;

import java.util.ArrayList;

import y.graph.Edge;
import y.graph.Config;
import app.layout.PortSide;

public class EdgeRouteState
{
  private static final byte NONE = -1;
  public static final byte LEFT = 0;
  public static final byte RIGHT = 1;
  public static final byte UP = 2;
  public static final byte DOWN = 3;
  public static final byte CENTER = 4;
  private final PortSide sourceNode;
  private SegmentRange sourceRange;
  private final Edge edge;
  private final RoutingNode path;
  private final PortSide targetNode;
  private SegmentRange targetRange;
  private Config segments;
  private int sourceIndex;
  private int index;
  private final PortSide[] nodes;
  /**
   * Stays -1 until createSegments runs, then holds a shape code from 0 to 4; getKind relies on -1
   * to trigger the build.
   */
  private byte kind = -1;
  private PortSideConstraints edgeInfo;
  private EndpointPair windowPair;
  private PathGroup sourceWindow;
  private PathGroup targetWindow;
  /**
   * Package-visible working lists filled by other classes; nothing in this class reads or writes
   * segmentList.
   */
  ArrayList segmentList;
  /** The side ranges of the crossings found for this passage, or null. */
  ArrayList sideRanges;
  
  public EdgeRouteState(Edge edge, RoutingNode path, SegmentRange sourceRange, SegmentRange targetRange, PortSide sourceNode, PortSide targetNode, int startIndex)
  {
    this.edge = edge;
    this.path = path;
    this.sourceRange = sourceRange;
    this.targetRange = targetRange;
    this.sourceNode = sourceNode;
    this.targetNode = targetNode;
    this.index = startIndex;
    this.nodes = computeNodes();
  }
  
  /**
   * Built on first request and kept until updateInfo replaces it with a fresh instance.
   */
  PortSideConstraints getEdgeInfo()
  {
    if (this.edgeInfo == null) {
      this.edgeInfo = new PortSideConstraints(this);
    }
    return this.edgeInfo;
  }
  
  /**
   * Counts the turns between sides, not the sides themselves: a passage with sides UP, RIGHT, DOWN
   * yields 2, and a single-side passage yields 0.
   */
  public int getNodeCount()
  {
    return this.nodes.length - 1;
  }
  
  /**
   * The argument must describe this same edge, otherwise a RuntimeException is thrown. A non-null
   * source range is rebuilt with both of its first two values set to the position of segment
   * index, keeping its lower and upper bounds. A non-null target range uses the segment at
   * sourceIndex instead, which createSegments sets to the last item index. The cached segments are
   * not rebuilt here.
   */
  void updateInfo(EdgeSegment newInfo)
  {
    if (newInfo.getEdge() != this.edge) {
      throw new RuntimeException("edgeInfo does not match edge!");
    }
    if (this.sourceRange != null)
    {
      double C = newInfo.getSegment(this.index).getPosition();
      this.sourceRange = new SegmentRange(C, C, this.sourceRange.getLower(), this.sourceRange.getUpper());
    }
    if (this.targetRange != null)
    {
      double C = newInfo.getSegment(this.sourceIndex).getPosition();
      this.targetRange = new SegmentRange(C, C, this.targetRange.getLower(), this.targetRange.getUpper());
    }
    this.edgeInfo = new PortSideConstraints(this);
  }
  
  /**
   * Decision table for the sides. A missing end gives one side. The same side gives one side if
   * the target interval contains the source interval, otherwise three. Opposite sides give three,
   * with a middle side rotated toward the target. Any other pair gives two sides.
   */
  private PortSide[] computeNodes()
  {
    if (this.sourceNode == null) {
      return new PortSide[] { this.targetNode };
    }
    if (this.targetNode == null) {
      return new PortSide[] { this.sourceNode };
    }
    if (this.sourceNode == this.targetNode)
    {
      if (this.targetRange.getInterval().containsWithin(
        this.sourceRange.getInterval(), 0.0D)) {
        return new PortSide[] { this.sourceNode };
      }
      PortSide middle = isLeftOf(this.sourceRange, this.sourceNode, this.targetRange) ? this.sourceNode
        .rotateClockwise() : this.sourceNode.rotateCounterClockwise();
      
      return new PortSide[] { this.sourceNode, middle, this.targetNode };
    }
    if (this.sourceNode.opposite() == this.targetNode)
    {
      PortSide middle = isLeftOf(this.sourceRange, this.sourceNode, this.targetRange) ? this.sourceNode
        .rotateClockwise() : this.sourceNode.rotateCounterClockwise();
      
      return new PortSide[] { this.sourceNode, middle, this.targetNode };
    }
    return new PortSide[] { this.sourceNode, this.targetNode };
  }
  
  public String toString()
  {
    // The abort flag is read once, so a request raised during the loop is only seen by later
    // calls.
    boolean abort = RouterBase.abortRequested;
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < this.nodes.length; i++)
    {
      buff.append(this.nodes[i].toString());
      if (abort) {
        break;
      }
    }
    return buff.toString();
  }
  
  PortSide[] getNodesArray()
  {
    return this.nodes;
  }
  
  /**
   * May build and cache the whole segment list as a side effect, just to learn the shape.
   */
  public byte getKind()
  {
    if (this.kind == -1) {
      getSegments();
    }
    return this.kind;
  }
  
  public int getIndex()
  {
    return this.index;
  }
  
  public void setIndex(int index)
  {
    this.index = index;
  }
  
  public int getSourceIndex()
  {
    return this.sourceIndex;
  }
  
  public void setSourceIndex(int i)
  {
    this.sourceIndex = i;
  }
  
  public PathGroup getSourceWindow()
  {
    return this.sourceWindow;
  }
  
  /**
   * sourceRange must already be non-null, because its lower and upper bounds are copied into the
   * new range built from the window.
   */
  public void setSourceWindow(PathGroup sw)
  {
    this.sourceWindow = sw;
    this.sourceRange = new SegmentRange(sw.getWindow(), this.sourceRange
      .getLower(), this.sourceRange
      .getUpper());
    this.windowPair = null;
  }
  
  public PathGroup getTargetWindow()
  {
    return this.targetWindow;
  }
  
  public void setTargetWindow(PathGroup tw)
  {
    this.targetWindow = tw;
    this.targetRange = new SegmentRange(tw.getWindow(), this.targetRange
      .getLower(), this.targetRange
      .getUpper());
    this.windowPair = null;
  }
  
  /**
   * Returns null while neither window is set; otherwise a pair is built once and reused until a
   * window setter clears it.
   */
  EndpointPair getWindowPair()
  {
    if ((this.windowPair == null) && (
      (this.sourceWindow != null) || (this.targetWindow != null))) {
      this.windowPair = new EndpointPair(this.sourceWindow, this.targetWindow);
    }
    return this.windowPair;
  }
  
  public Edge getEdge()
  {
    return this.edge;
  }
  
  public RoutingNode getPath()
  {
    return this.path;
  }
  
  public SegmentRange getSourceRange()
  {
    return this.sourceRange;
  }
  
  public SegmentRange getTargetRange()
  {
    return this.targetRange;
  }
  
  public PortSide getSourceNode()
  {
    return this.sourceNode;
  }
  
  public PortSide getTargetNode()
  {
    return this.targetNode;
  }
  
  public Config getSegments()
  {
    if (this.segments == null) {
      this.segments = createSegments();
    }
    return this.segments;
  }
  
  /**
   * Builds the PathItems with consecutive indices starting at index, and stores the last index
   * used in sourceIndex; for example, index 5 with three items gives 5, 6 and 7 and sets
   * sourceIndex to 7. When either range is null no item is built, kind becomes 4 and sourceIndex
   * equals index.
   */
  private Config createSegments()
  {
    boolean abort = RouterBase.abortRequested;
    Config path = new Config();
    int tmpindex = this.index;
    if ((this.sourceRange != null) && (this.targetRange != null))
    {
      Interval normalRange = null;
      // Equal upper bounds on both sides select the single-item or three-item shapes; unequal ones
      // fall through to the two-item shape below.
      if (this.sourceRange.getUpper() == this.targetRange.getUpper())
      {
        normalRange = Interval.union(this.sourceRange
          .getInterval(), this.targetRange
          .getInterval());
        
        // The perpendicular extent spans the routing node's full height when the source side is
        // vertical, and its full width otherwise.
        Interval perpRange = this.sourceNode.isVertical() ? new Interval(this.path
          .getMinY(), this.path.getMaxY()) : new Interval(this.path
          .getMinX(), this.path.getMaxX());
        
        Interval altNormalRange = Interval.overlapRange(this.sourceRange
          .getInterval(), this.targetRange
          .getInterval());
        
        // A side change forces a detour (kind 3), and so does a same-side target interval that
        // does not cover the source interval (kind 1). In both cases the route goes out on the
        // source side, across on a rotated middle side, and back on the target side.
        boolean splitRoute = this.sourceNode != this.targetNode;
        boolean adjustRoute = !this.targetRange.getInterval().containsWithin(this.sourceRange
          .getInterval(), 0.0D);
        if ((splitRoute) || (adjustRoute))
        {
          this.kind = (splitRoute ? (byte) 3 : (byte) 1);
          
          path.add(new PathItem(this.edge, tmpindex, this.sourceNode, this.sourceRange
            .getInterval(), new Interval(this.sourceRange
            .getLower(), this.sourceRange
            .getLower()), perpRange, this.path));
          tmpindex++;
          
          PortSide s = isLeftOf(this.sourceRange, this.sourceNode, this.targetRange) ? this.sourceNode
            .rotateClockwise() : this.sourceNode.rotateCounterClockwise();
          path.add(new PathItem(this.edge, tmpindex, s, perpRange, altNormalRange, normalRange, this.path));
          tmpindex++;
          
          path.add(new PathItem(this.edge, tmpindex, this.targetNode, this.targetRange.getInterval(), new Interval(this.targetRange.getLower(), this.targetRange.getLower()), perpRange, this.path));
          if (!abort)
          {
            setSourceIndex(tmpindex);
            return path;
          }
        }
        // Same side with the target interval covering the source interval: one straight item is
        // enough (kind 0).
        this.kind = 0;
        path.add(new PathItem(this.edge, tmpindex, this.sourceNode, this.targetRange.getInterval(), perpRange, perpRange, this.path));
        if (!abort)
        {
          setSourceIndex(tmpindex);
          return path;
        }
      }
      // Two-item shape (kind 2): each item's normal range is the other side's interval stretched
      // to include this side's lower bound, so the two items can meet at a corner.
      this.kind = 2;
      normalRange = Interval.unionWithValue(this.targetRange.getInterval(), this.sourceRange.getLower());
      
      Interval perpRange = new Interval(this.sourceRange.getLower(), this.targetRange.getInterval().clamp(this.sourceRange.getLower()));
      
      path.add(new PathItem(this.edge, tmpindex, this.sourceNode, this.sourceRange
        .getInterval(), perpRange, normalRange, this.path));
      tmpindex++;
      
      normalRange = Interval.unionWithValue(this.sourceRange.getInterval(), this.targetRange.getLower());
      
      perpRange = new Interval(this.targetRange.getLower(), this.sourceRange.getInterval().clamp(this.targetRange.getLower()));
      
      path.add(new PathItem(this.edge, tmpindex, this.targetNode, this.targetRange
        .getInterval(), perpRange, normalRange, this.path));
      setSourceIndex(tmpindex);
      return path;
    }
    setSourceIndex(tmpindex);
    this.kind = 4;
    return path;
  }
  
  /**
   * Compares interval centres, with the sense flipped for horizontal sides. For example, side UP
   * with centres 5 and 3 returns true, so callers rotate clockwise. For LEFT or RIGHT the same
   * centres return false.
   */
  private static boolean isLeftOf(SegmentRange e0, PortSide node, SegmentRange e2)
  {
    double mid1 = e0.getInterval().center();
    double mid2 = e2.getInterval().center();
    if ((PortSide.RIGHT != node) && (PortSide.LEFT != node)) {
      return mid1 > mid2;
    }
    return mid1 <= mid2;
  }
}
