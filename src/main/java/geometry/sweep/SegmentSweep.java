package geometry.sweep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import geom.exact.HomogeneousPoint;
import geom.exact.Predicates;
import geom.exact.Segment;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeMap;
import graph.cursor.EmbeddedGraph;
import app.cursor.ArraySorter2;

/**
 * Sweep-line computation of segment intersections.
 *
 * <p>Events are ordered by the slope comparator of the geometry kernel. The
 * sweep status is an ordered list of {@link SweepSegment}s; segments that
 * coincide share one list cell and are chained through their {@code next}
 * reference.</p>
 *
 * <p>In full mode the sweep builds a structure graph with one node per event
 * point and one edge per piece of segment between two event points. In
 * partial mode every pair of segments meeting at an event point is reported
 * to a {@link PairListener}.</p>
 */
public class SegmentSweep
{
  // Global flag, read once at the start of each method; changes control flow when set.
  public static boolean STEP_MODE = false;

  // Running mode of the sweep:
  //   MODE_FULL: builds the sweep structure graph.
  //   MODE_PARTIAL: reports segment pairs to the pair listener.
  protected static final int MODE_FULL = 0;
  protected static final int MODE_PARTIAL = 1;

  protected int mode;

  // Geometry kernel.
  private Predicates graph_;

  // Optional listener used to watch sweep events.
  private SweepEventListener listener;

  // Sweep structure filled in full mode.
  private Graph sweepStructure;

  // Maps each structure edge to the {@link SweepSegment} it represents.
  private EdgeSet segmentMap;

  // Maps each structure node to its event point.
  private NodeMap pointNodeMap;

  // Receives segment pairs in partial mode.
  private PairListener pairListener;

  /**
   * Sets the listener that receives sweep events.
   */
  public void setListener(SweepEventListener listener)
  { this.listener = listener; }

  /**
   * Prepares a sweep in partial mode that reports segment pairs to the given listener.
   */
  public void setup(Predicates grph, Collection segments, PairListener pairListener)
  {
    // Only the pair listener is kept; the full-mode graph and maps are dropped.
    this.pairListener = pairListener;

    sweepStructure = null;
    segmentMap = null;
    pointNodeMap = null;

    mode = MODE_PARTIAL;
  }

  /**
   * Runs the sweep in full mode on the graph of the given flags, then doubles
   * every structure edge and maps both copies to their source segment.
   *
   * @param g             the geometry kernel
   * @param segments      the segments to sweep
   * @param controlFlags  provides the structure graph and receives the edge links and flags
   * @param pointNodeMap  map of structure node to {@code HomogeneousPoint}
   * @param segmentMap    map of structure edge to segment
   */
  public void layoutEvents(Predicates g,
                           Collection segments,
                           EmbeddedGraph controlFlags,
                           NodeMap pointNodeMap,
                           EdgeSet segmentMap)
  {
    boolean stepMode_ = STEP_MODE;

    this.sweepStructure = controlFlags.getGraph();
    // The structure graph is cleared, and each sweep fills it from scratch.
    this.sweepStructure.clear();

    this.pointNodeMap = pointNodeMap;
    this.segmentMap = segmentMap;

    mode = MODE_FULL;
    sweepSegments(g, segments);

    ArrayList edgeList = new ArrayList(sweepStructure.edgeCount());
    EdgeCursor ec = sweepStructure.edgeCursor();
    while (true)
    {
      if (ec.valid())
      {
        edgeList.add(ec.edge());
        ec.next();
        if (stepMode_)
          break;
        if (!stepMode_)
          continue;
        Config.debug = !Config.debug;
      }
      // The sort reads SweepSegments from segmentMap, so it must run before the loop below
      // replaces them with input segments.
      ArraySorter2.sort(edgeList, new SegmentSortComparator(segmentMap));
      break;
    }

    for (int i = 0; i < edgeList.size(); i++)
    {
      Edge referenceEdge = (Edge) edgeList.get(i);
      // The copy runs from the target back to the source of the edge it doubles, and linkEdges
      // pairs the two.
      Edge newEdge = sweepStructure.createEdge(
          referenceEdge.getTarget(), referenceEdge.getTarget().lastEdge(),
          referenceEdge.getSource(), null,
          1, 1);
      controlFlags.setReverse(referenceEdge, newEdge);
      SweepSegment sweepSegment = (SweepSegment) segmentMap.get(referenceEdge);

      // Flag the copy whose direction matches the source segment.
      if (sweepSegment.isStartOfSourceEdge())
      {
        // The original edge gets the flag when the segment kept its input direction, and the copy
        // gets it when registration swapped the end points.
        controlFlags.markForward(referenceEdge);
        if (stepMode_)
          controlFlags.markForward(newEdge);
      } else
      {
        controlFlags.markForward(newEdge);
      }

      // Both edges now map to the input Segment, so after this loop segmentMap no longer holds
      // SweepSegments.
      segmentMap.put(referenceEdge, sweepSegment.sourceEdge);
      segmentMap.put(newEdge, sweepSegment.sourceEdge);
      if (stepMode_)
        break;
    }
  }

  /**
   * Runs the sweep in full mode on the given structure graph and maps each
   * structure edge to its source segment.
   */
  public void layoutWithStructure(Predicates g,
                                  Collection segments,
                                  Graph structure,
                                  NodeMap pointNodeMap,
                                  EdgeSet segmentMap)
  {
    boolean stepMode_ = STEP_MODE;

    this.sweepStructure = structure;
    structure.clear();

    this.pointNodeMap = pointNodeMap;
    this.segmentMap = segmentMap;

    mode = MODE_FULL;
    sweepSegments(g, segments);

    EdgeCursor ec = structure.edgeCursor();
    while (ec.valid())
    {
      Edge structureEdge = ec.edge();
      SweepSegment sweepSegment = (SweepSegment) segmentMap.get(structureEdge);
      // Replaces the SweepSegment with its input Segment, so callers see input segments only.
      segmentMap.put(structureEdge, sweepSegment.sourceEdge);
      ec.next();

      if (stepMode_)
        break;
    }
  }

  /**
   * Sweeps the given segments, using the provided {@code Predicates} for
   * all geometric computations. Depending on the mode, the structure graph
   * is built or segment pairs are reported.
   * @param g the Predicates used for computation
   * @param segments the segments to be swept
   */
  public void sweepSegments(Predicates g, Collection segments)
  {
    boolean stepMode_ = STEP_MODE;

    // graph_ must be set before the SweepStatus below is built, because its comparators read the
    // segment comparator from graph_ at construction. registerSegments and every SweepSegment
    // constructor also use it.
    this.graph_ = g;

    TreeMap eventMap = new TreeMap(g.getSlopeComparator());
    SweepStatus sweepStatus = new SweepStatus();

    registerSegments(segments, eventMap, sweepStatus);

    Object topPoint, bottomPoint;

    SweepSegment[] xSegs = new SweepSegment[2];
    ArrayList sweepSegments = new ArrayList();
    SweepSegment sweepSegment = null;
    Node partitionNode = null;

    boolean hasEvents = !eventMap.isEmpty();
    eventLoop:
    while (hasEvents)
    {
      // Take the event point from the event map.
      topPoint = eventMap.firstKey();
      // firstKey is the smallest point under the slope comparator. The event leaves the map before
      // processing, and new events found below always lie after it.
      SweepEvent sweepEvent = (SweepEvent) eventMap.get(topPoint);
      HomogeneousPoint sweepPoint = sweepEvent.point;
      eventMap.remove(topPoint);

      if (this.listener != null)
        this.listener.onEvent(sweepEvent);

      // Collect the segments through the sweep point and the neighbours on either side.
      sweepStatus.collectNeighbours(sweepPoint, sweepSegments, xSegs);

      int i = 0;
      linkPassing:
      {
        // Link a new structure node to the nodes where the passing segments were last split.
        if (this.mode == MODE_FULL)
        {
          partitionNode = sweepStructure.createNode();
          pointNodeMap.put(partitionNode, sweepPoint);

          while (i < sweepSegments.size())
          {
            sweepSegment = (SweepSegment) sweepSegments.get(i);

            // Edges point from the new node back to the node where the segment was last split, so
            // the source of each structure edge is the later event point.
            Edge newEdge = sweepStructure.createEdge(
                partitionNode, partitionNode.lastEdge(), sweepSegment.treeNode, null, 1, 1);

            segmentMap.put(newEdge, sweepSegment);
            // The segment's next piece starts at this node.
            sweepSegment.treeNode = partitionNode;

            i++;
            if (stepMode_)
              break linkPassing;
          }
        }
        // Resets the counter for the removal loop below, which indexes from 0.
        i = 0;
      }

      // Remove the ending segments, then reverse the segments through the point.
      while (true)
      {
        // Ending segments are removed before the reversal, so only segments continuing past the
        // point get reversed. Starting segments are inserted afterwards, when the crossing
        // segments already have their new order.
        if (i < sweepEvent.endingSegments.size())
        {
          sweepSegment = (SweepSegment) sweepEvent.endingSegments.get(i);
          sweepStatus.removeSegment(sweepSegment);
          i++;
          if (!stepMode_)
            continue;
        } else
        {
          sweepStatus.reverseSegmentsAt(sweepPoint);
        }
        break;
      }

      insertStarting:
      {
        for (int j = 0; j < sweepEvent.startingSegments.size(); j++)
        {
          sweepSegment = (SweepSegment) sweepEvent.startingSegments.get(i = j);
          // Starting segments begin their first piece here. In partial mode partitionNode stays
          // null.
          sweepSegment.treeNode = partitionNode;
          sweepStatus.insertSegment(sweepPoint, sweepSegment);
          if (stepMode_)
            break insertStarting;
        }

        // In partial mode, report every pair of segments at the sweep point.
        if (this.mode == MODE_PARTIAL)
        {
          // The list now holds passing, ending and starting segments, including every member of a
          // coincident chain.
          sweepSegments.addAll(sweepEvent.startingSegments);

          for (int j = 0; j < sweepSegments.size(); j++)
          {
            bottomPoint = sweepSegments.get(j);
            if (stepMode_)
              continue eventLoop;
            // k starts at 0, so each segment is paired with itself and each pair is reported in
            // both orders. Three segments give nine calls.
            for (int k = 0; k < sweepSegments.size(); k++)
            {
              topPoint = sweepSegments.get(k);
              pairListener.onPair(bottomPoint, topPoint);
            }
          }
        }
      }

      // Detect upcoming intersections with the new neighbours.
      SweepSegment topNeighbour = sweepStatus.successorOf(xSegs[0]);
      // Removal, reversal and insertion at this point change which cells are adjacent. The cell
      // after the last positive-side neighbour and the cell before the first negative-side
      // neighbour are the new pairs to test.
      checkIntersection(sweepPoint, eventMap, xSegs[0], topNeighbour);
      SweepSegment bottomNeighbour = sweepStatus.predecessorOf(xSegs[1]);
      checkIntersection(sweepPoint, eventMap, bottomNeighbour, xSegs[1]);

      if (stepMode_)
        break;
      hasEvents = !eventMap.isEmpty();
    }
    if (Config.debug)
      SegmentSweep.STEP_MODE = !stepMode_;
  }

  /**
   * Fills the event map with the end points of all segments and registers
   * each segment as starting and ending there. Two bounding segments that
   * enclose all end points are inserted into the sweep status, so that it
   * is never empty.
   *
   * @param segments      the segments to use as input
   * @param spaceTreeMap  the event map, ordered by the slope comparator
   * @param sweepStatus   the status receiving the two bounding segments
   */
  private void registerSegments(Collection segments, TreeMap spaceTreeMap, SweepStatus sweepStatus)
  {
    boolean stepMode_ = STEP_MODE;

    // Half-width of a square around the origin containing all end points.
    double w = 1;
    SweepEvent sweepEvent1, sweepEvent2;
    SweepSegment sweepSegment;
    int index = 0;
    HomogeneousPoint bottomRight, bottomLeft, topRight, topLeft;
    Segment bottomSegment, topSegment;

    Comparator c = graph_.getSlopeComparator();
    Iterator iterator = segments.iterator();
    while (true)
    {
      if (!iterator.hasNext())
      {
        bottomLeft = graph_.fromDoubles(-w, w);
        break;
      }

      Segment segment = ((Segment) iterator.next());
      HomogeneousPoint bottomPoint = segment.getStart();
      HomogeneousPoint topPoint = segment.getEnd();

      if (stepMode_)
      {
        bottomLeft = topPoint;
        break;
      }

      // After this swap the start precedes the end under the slope comparator, so each segment
      // starts at the event processed first. isStartOfSourceEdge later tells whether the swap
      // happened.
      if (c.compare(bottomPoint, topPoint) > 0)
      {
        // Orient every segment along the sweep order.
        HomogeneousPoint temp = topPoint;
        topPoint = bottomPoint;
        bottomPoint = temp;
      }
      double wx = graph_.affineX(bottomPoint);
      double wy = graph_.affineY(bottomPoint);
      double wxt = graph_.affineX(topPoint);
      double wyt = graph_.affineY(topPoint);
      wx = (wx < 0) ? -wx : wx;
      wy = (wy < 0) ? -wy : wy;
      wxt = (wxt < 0) ? -wxt : wxt;
      wyt = (wyt < 0) ? -wyt : wyt;

      // The test uses >=, so every end point lies strictly inside the square. For a largest
      // absolute coordinate of 4 the loop goes 1, 2, 4, 8 and stops at w = 8.
      while (wx >= w || wy >= w || wxt >= w || wyt >= w)
      {
        w *= 2;
      }

      // add bottom event
      sweepEvent1 = (SweepEvent) spaceTreeMap.get(bottomPoint);
      if (sweepEvent1 == null)
      {
        sweepEvent1 = new SweepEvent(bottomPoint);
        spaceTreeMap.put(bottomPoint, sweepEvent1);
      }

      // add upper event
      sweepEvent2 = (SweepEvent) spaceTreeMap.get(topPoint);
      if (sweepEvent2 == null)
      {
        sweepEvent2 = new SweepEvent(topPoint);
        spaceTreeMap.put(topPoint, sweepEvent2);
      }

      // A zero-length segment still yields an event point, and so a structure node in full mode,
      // but it gets no SweepSegment and no index.
      if (bottomPoint.equals(topPoint))
        continue;

      // add segment to the lists
      sweepSegment = new SweepSegment(bottomPoint, topPoint, segment, index++);
      sweepEvent1.startingSegments.add(sweepSegment);
      sweepEvent2.endingSegments.add(sweepSegment);
    }

    // construct the two bounding segments
    topLeft = graph_.fromDoubles(w, w);
    topRight = graph_.fromDoubles(-w, -w);
    bottomRight = graph_.fromDoubles(w, -w);

    topSegment = graph_.createSegment(bottomLeft, topLeft);
    bottomSegment = graph_.createSegment(topRight, bottomRight);

    SweepSegment xBottomSegment =
      new SweepSegment(bottomLeft, topLeft, topSegment, index++);
    SweepSegment xTopSegment =
      new SweepSegment(topRight, bottomRight, bottomSegment, index++);

    sweepStatus.insertSegment(bottomLeft, xBottomSegment);
    sweepStatus.insertSegment(topRight, xTopSegment);
  }

  /**
   * Checks whether the two segments (3rd and 4th param) intersect beyond the
   * given event point (1st param). If so, a sweep event for the intersection
   * point is added to the event map.
   */
  protected void checkIntersection(Object _py, TreeMap events, SweepSegment aa, SweepSegment bb)
  {
    boolean stepMode_ = STEP_MODE;

    HomogeneousPoint np = aa.segment.lineIntersection(bb.segment);
    if (np == null)
      return;

    // Only points strictly after the current event in sweep order become events, so points already
    // processed are never queued again.
    if (graph_.getSlopeComparator().compare(_py, np) < 0)
    {
      boolean seenA = false;

      while (true)
      {
        // Walk the chain of a until one of its segments ends beyond np or the chain ends.
        if (graph_.getSlopeComparator().compare(np, aa.end) < 0)
          seenA = true;
        aa = aa.next;
        if (aa != null && !seenA)
          continue;

        if (stepMode_)
          continue;

        boolean seenB = false;
        do
        {
          if (graph_.getSlopeComparator().compare(np, bb.end) < 0)
            seenB = true;
          bb = bb.next;
        } while (bb != null && !seenB);

        // Only add the event if both chains extend beyond np.
        if (seenA && seenB && !events.containsKey(np))
          events.put(np, new SweepEvent(np));
        return;
      }
    }
  }

  /**
   * Orders structure edges by their sweep segments in descending order,
   * then by descending segment index.
   */
  class SegmentSortComparator implements Comparator, ArraySorter2.OrderedComparator
  {

    /**
     * Lookup table for getting the SweepSegment of a structure edge.
     */
    private EdgeSet lookup;

    /**
     * The base comparator for the sweep segments.
     */
    private DescendingSegmentComparator segmentComparator;

    /**
     * Builds the comparator.
     */
    public SegmentSortComparator(EdgeSet _lookup)
    {
      lookup = _lookup;

      segmentComparator = new DescendingSegmentComparator();
    }

    public int compare(Object O1, Object O2)
    {
      if (O1 == O2)
        return 0;

      // Base comparison.
      int c = segmentComparator.compare(
          lookup.get(O1), lookup.get(O2));

      if (c != 0)
        return c;

      SweepSegment ss1 = (SweepSegment) lookup.get(O1);
      SweepSegment ss2 = (SweepSegment) lookup.get(O2);

      // Arguments are swapped, so segments that compare equal sort by descending index.
      return ArraySorter2.compareInts(ss2.getIndex(), ss1.getIndex());
    }
  }

  class DescendingSegmentComparator implements Comparator, ArraySorter2.OrderedComparator {

    /**
     * Initialised at construction, so graph_ must already be set when this comparator is created.
     */
    Comparator baseComparator = graph_.getSegmentComparator();

    public int compare(Object O1, Object O2) {
      if (O1 == O2) {
        return 0;
      }
      SweepSegment xS1 = (SweepSegment) O1;
      SweepSegment xS2 = (SweepSegment) O2;
      // Arguments are swapped to reverse the kernel's segment order.
      return baseComparator.compare(xS2.segment, xS1.segment);
    }
  }

  class AscendingSegmentComparator implements Comparator, ArraySorter2.OrderedComparator {

    Comparator baseComparator = graph_.getSegmentComparator();

    public int compare(Object O1, Object O2) {
      if (O1 == O2) {
        return 0;
      }
      SweepSegment xS1 = (SweepSegment) O1;
      SweepSegment xS2 = (SweepSegment) O2;
      return baseComparator.compare(xS1.segment, xS2.segment);
    }
  }

  /**
   * Orders segments by their orientation relative to the sweep point;
   * segments with degenerate orientation are ordered by the descending
   * segment comparator.
   */
  class SweepPointComparator implements Comparator, ArraySorter2.OrderedComparator
  {

    /**
     * Point used as sweep location.
     */
    HomogeneousPoint sweepPoint;

    /** Comparator used when the orientation is degenerate. */
    Comparator fallback;

    SweepPointComparator()
    {
      fallback = new DescendingSegmentComparator();
    }

    /**
     * Sets the point used as sweep location for subsequent comparisons.
     */
    void setSweepPoint(HomogeneousPoint sweepPoint)
    { this.sweepPoint = sweepPoint; }

    public int compare(Object O1, Object O2)
    {
      SweepSegment ss1 = (SweepSegment) O1;
      SweepSegment ss2 = (SweepSegment) O2;

      // Test orientation to know which segment is above.
      int c = graph_.orientation(ss2.start, ss2.end, sweepPoint);
      if (c != 0)
        return -c;

      // Fallback gives the order if orientation is degenerate.
      return fallback.compare(ss1, ss2);
    }
  }

  /**
   * The status of the sweep line: an ordered list of the active segments.
   * Segments that coincide share one cell and are chained through
   * {@code next} in ascending index order.
   */
  private class SweepStatus
  {
    private Config statusList;

    private SweepPointComparator comparator;

    SweepStatus()
    {
      statusList = new Config();
      comparator = new SweepPointComparator();
    }

    /**
     * Collects the segments passing through the given point and determines
     * its neighbour segments on both sides.
     * @param p the point on the sweep line
     * @param collectedSegments the list receiving the segments through the point
     * @param neighbours receives the last segment with positive side and the first with negative side
     */
    void collectNeighbours(HomogeneousPoint p,
                           ArrayList collectedSegments,
                           SweepSegment[] neighbours)
    {
      boolean stepMode_ = STEP_MODE;

      collectedSegments.clear();

      ListCell currentCell = statusList.firstCell();
      SweepSegment currentSegment;

      ListCell topNeighbour = null;
      ListCell bottomNeighbour = null;

      boolean matchIsPast = false;

      int side;

      while (currentCell != null)
      {
        currentSegment = (SweepSegment) statusList.valueAt(currentCell);

        side = graph_.sideOfSegment(currentSegment.segment, p);

        if (stepMode_)
          return;

        // Overwritten on every positive cell, so it ends as the last one before the cells through
        // p.
        if (side > 0)
          bottomNeighbour = currentCell;

        // A cell through p after a cell with negative side means the status order is broken.
        if (side == 0)
        {
          if (matchIsPast)
            throw new RuntimeException("YStruct not correct on get !");

          // Collect every segment chained in this cell.
          while (currentSegment != null)
          {
            collectedSegments.add(currentSegment);
            currentSegment = currentSegment.next;
          }
        } else if (side < 0)
        {
          // Only the first negative cell is kept.
          if (!matchIsPast)
            topNeighbour = currentCell;
          matchIsPast = true;
        }

        currentCell = statusList.next(currentCell);
      }

      neighbours[0] = (SweepSegment) statusList.valueAt(bottomNeighbour);
      neighbours[1] = (SweepSegment) statusList.valueAt(topNeighbour);
    }

    /**
     * Inserts a new {@code SweepSegment} into the sweep status at its
     * position relative to the given sweep point.
     * @param sweepPoint the point on the sweep line
     * @param segment the new segment to be added
     */
    void insertSegment(HomogeneousPoint sweepPoint,
                       SweepSegment segment)
    {
      boolean stepMode_ = STEP_MODE;

      ListCell currentCell = statusList.firstCell();
      SweepSegment stSegm;

      comparator.setSweepPoint(sweepPoint);

      int c = -1;
      SweepSegment previousSegment;

      while (currentCell != null && c < 0)
      {
        // Compare the new segment with the current element.
        stSegm = (SweepSegment) statusList.valueAt(currentCell);
        c = comparator.compare(segment, stSegm);

        // Equal under the comparator means coincident, so the segment joins this cell's chain
        // instead of getting a new cell.
        if (c == 0)
        {
          // Chain the segment into the cell, ordered by index.
          previousSegment = null;
          while (stSegm.getIndex() < segment.getIndex())
          {
            previousSegment = stSegm;
            stSegm = stSegm.next;
            if (stSegm == null)
              break;
          }

          if (previousSegment != null)
          {
            segment.setNext(previousSegment.next);
            previousSegment.setNext(segment);
            if (stepMode_)
            {
              segment.setNext((SweepSegment) statusList.valueAt(currentCell));
              statusList.setValue(currentCell, segment);
            }
          } else
          {
            // The new segment has the smallest index in the chain, so it becomes the cell's value.
            segment.setNext((SweepSegment) statusList.valueAt(currentCell));
            statusList.setValue(currentCell, segment);
          }

          // Every chained segment refers to the shared cell, and removeSegment, reverseRun and
          // successorOf rely on that.
          segment.setListNode(currentCell);

          return;
        }

        if (c > 0)
        {
          segment.setListNode(statusList.insertBefore(segment, currentCell));
          return;
        }

        currentCell = statusList.next(currentCell);

        if (stepMode_)
          break;
      }

      segment.setListNode(statusList.insertAfter(segment, null));
    }

    /**
     * Removes the sweep segment
     * @param sweepSegment the segment to be removed
     */
    void removeSegment(SweepSegment sweepSegment)
    {
      boolean stepMode_ = STEP_MODE;

      SweepSegment eqSegment = (SweepSegment) statusList.valueAt(sweepSegment.listNode);

      // Removing the head promotes the next chained segment into the cell, and the cell is removed
      // only when the chain is empty. Chained segments already refer to this cell, so no listNode
      // needs updating.
      if (eqSegment == sweepSegment)
      {
        if (sweepSegment.next == null)
        {
          statusList.removeCell(eqSegment.listNode);
          if (!stepMode_)
            return;
        }
        statusList.setValue(sweepSegment.listNode, sweepSegment.next);
        if (!stepMode_)
          return;
      }
      // A segment that is not the head is unlinked from its chain.
      while (eqSegment.next != sweepSegment)
      {
        eqSegment = eqSegment.next;
        if (stepMode_)
          return;
      }
      eqSegment.next = sweepSegment.next;
    }

    /**
     * Reverses the order of all segments containing the given point.
     * The cells stay in place; the segments attached to them are swapped.
     * @param sweepPoint the current event point
     */
    void reverseSegmentsAt(HomogeneousPoint sweepPoint)
    {
      boolean stepMode_ = STEP_MODE;

      ArrayList segments = new ArrayList();
      ListCell currentCell = statusList.firstCell();
      SweepSegment currentSegment;
      ListCell matchCell = null;
      boolean matchIsPast = false;

      while (currentCell != null)
      {
        currentSegment = (SweepSegment) statusList.valueAt(currentCell);

        if (stepMode_)
          return;

        // Segments through the point must occupy consecutive cells, and a second run throws. Only
        // cell heads are collected; their chains move with them in reverseRun.
        if (currentSegment.segment.containsPoint(sweepPoint))
        {
          if (matchIsPast)
            throw new RuntimeException("YStruct not correct on swap !");
          matchCell = currentCell;
          segments.add(currentSegment);
        } else if (matchCell != null)
        {
          matchIsPast = true;
        }

        currentCell = statusList.next(currentCell);
      }

      reverseRun(segments);
    }

    /**
     * Reverses the given consecutive run of cell contents in the status list.
     */
    void reverseRun(ArrayList segments)
    {
      boolean stepMode_ = STEP_MODE;

      if (segments.size() == 0)
        return;

      ListCell currentCell = statusList.firstCell();
      // Finds the cell holding the first collected segment; the run continues in consecutive cells
      // from there.
      while (statusList.valueAt(currentCell) != segments.get(0))
      {
        currentCell = statusList.next(currentCell);
        if (stepMode_)
          break;
      }

      int i = segments.size() - 1;
      while (i >= 0)
      {
        // Each cell must still hold the segment collected for it, in the original order.
        if (!statusList.valueAt(currentCell).equals(segments.get(segments.size() - 1 - i)))
          throw new RuntimeException("Cannot swap segments");

        SweepSegment xSegm = (SweepSegment) segments.get(i);
        // Cell k receives segment size-1-k, so cells holding A, B, C end up holding C, B, A.
        statusList.setValue(currentCell, xSegm);

        // All segments chained to the moved one follow it into the cell.
        while (xSegm != null)
        {
          xSegm.setListNode(currentCell);
          xSegm = xSegm.next;
        }

        do
        {
          currentCell = statusList.next(currentCell);
          i--;
        } while (stepMode_);
      }
    }

    /**
     * Works on the cell, so any member of a chain gives the cell after the whole chain.
     */
    SweepSegment successorOf(SweepSegment sweepSegment)
    {
      ListCell listNode = statusList.next(sweepSegment.listNode);
      if (listNode == null)
        return null;
      return (SweepSegment) statusList.valueAt(listNode);
    }

    SweepSegment predecessorOf(SweepSegment sweepSegment)
    {
      ListCell listNode = statusList.previous(sweepSegment.listNode);
      if (listNode == null)
        return null;
      return (SweepSegment) statusList.valueAt(listNode);
    }
  }

  /** Receives pairs of segments meeting at an event point. */
  public interface PairListener
  {
    public void onPair(Object O1, Object O2);
  }

  /** Receives each sweep event when it is processed. */
  public interface SweepEventListener
  {
    public void onEvent(SweepEvent sweepEvent);
  }

  /**
   * A segment in the sweep. It holds the structure node where it was last
   * split, its cell in the sweep status, its source segment and the next
   * segment chained in the same cell.
   */
  public class SweepSegment
  {

    /**
     * The structure node at which the segment was last split.
     */
    Node treeNode;

    /**
     * The cell of the sweep status holding the segment.
     */
    ListCell listNode;

    /**
     * The starting {@code HomogeneousPoint} of the segment.
     */
    HomogeneousPoint start;

    /**
     * The ending point of the segment.
     */
    HomogeneousPoint end;

    /**
     * The input segment this segment was created from.
     */
    Segment sourceEdge;

    /**
     * The {@code Segment} from start to end.
     */
    Segment segment;

    /**
     * The next segment chained in the same cell.
     */
    SweepSegment next;

    /**
     * The internal index of the segment.
     */
    int index;

    /**
     * @param start Starting point
     * @param end   Ending point
     */
    public SweepSegment(HomogeneousPoint start,
                        HomogeneousPoint end,
                        Segment sourceEdge,
                        int index)
    {
      this.start = start;
      this.end = end;
      this.index = index;

      this.sourceEdge = sourceEdge;
      this.segment = graph_.createSegment(this.start, this.end);

      this.next = null;
    }

    void setNext(SweepSegment next)
    { this.next = next; }

    public SweepSegment getNext()
    { return next; }

    public Object getStart()
    { return start; }

    public Object getEnd()
    { return end; }

    public boolean hasNext()
    { return next != null; }

    /**
     * Sets the cell this segment is enclosed in.
     */
    void setListNode(ListCell listNode)
    { this.listNode = listNode; }

    public String toString()
    {
      return new StringBuffer().append(start).append(" ").append(end).toString();
    }

    /**
     * True when registration kept the input direction, and false when it swapped the end points.
     */
    public boolean isStartOfSourceEdge()
    {
      return start.equals(sourceEdge.getStart());
    }


    int getIndex()
    { return index; }
  }

  /**
   * An event point of the sweep with the segments starting and ending there.
   */
  public static class SweepEvent
  {
    /**
     * The {@code HomogeneousPoint} where the event occurs
     */
    HomogeneousPoint point;

    /**
     * The {@code SweepSegment}s starting at that event.
     */
    public ArrayList startingSegments;

    /**
     * The {@code SweepSegment}s ending at that event.
     */
    public ArrayList endingSegments;

    public SweepEvent(HomogeneousPoint _point)
    {
      point = _point;
      startingSegments = new ArrayList();
      endingSegments = new ArrayList();
    }

    /**
     * Returns the point of the sweep event.
     */
    public Object getPoint() {
      return point;
    }

    public String toString() {
      return point.toString();
    }
  }
}
