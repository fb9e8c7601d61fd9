/*
 * Gathers group segments of edges into runs of consecutive bends, hands those runs from a routing
 * node to the neighbouring nodes the bends pass through, and finally turns each run filed under a
 * node into an EdgeRouteState for that node's channel router. onLayout builds the runs into a
 * pending list, flushPending files that list under one node, distributeBends splits a node's runs
 * across the given other nodes and drops the node's own entry, and emitRuns routes whatever is
 * filed under a node. All of these share runsByNode, which onLayout creates and finish clears, so
 * the calls belong between those two.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import app.geometry.SegmentIterator;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import app.layout.LayoutGraph;
import app.layout.PortSide;

class EdgeBendGrouper extends AbstractLayouter {

  private static final double EPSILON = 1E-6;
  /**
   * Maps each routing node to the list of bend runs currently assigned to it.
   */
  private HashMap runsByNode;
  /**
   * Runs built by onLayout that belong to no node until flushPending files them.
   */
  private List pendingRuns;

  @Override
  public void finish() {
    super.finish();
    runsByNode = null;
    pendingRuns = null;
  }

  /**
   * Walks each run bend by bend and hands its pieces to the other node containing the bends' ends;
   * the bend that leaves a node is given to both the old and the new node. Example: if bends b0
   * and b1 end inside A, b2 ends in B and b3 in B, then A gets b0 to b2 and B gets b2 and b3. If
   * no node contains the first end, the rest of that run is dropped.
   */
  public void distributeBends( final RoutingNode node, final List otherNodes ) {
    final boolean abortRequested = RouterBase.abortRequested;
    final List path = (List) runsByNode.get(node);
    if (path != null) {

      for (final Iterator i = path.iterator(); i.hasNext(); ) {
        BendRun part = (BendRun) i.next();
        int offset = 0;

        final Edge edge = part.edge;
        RoutingNode otherNode = null;

        for (int j = 0; j < part.bends.length; ++j) {
          final Segment segment = part.bends[j];
          if (abortRequested)
            break;

          // split the run where it leaves the current neighbor
          if (otherNode != null && !otherNode.getBounds().contains(segment.getEnd())) {
            addRun(otherNode, subRun(edge, part, offset, j - offset + 1));
          } else if (otherNode != null)
            continue;

          offset = j;
          otherNode = findNeighbor(otherNodes, segment, otherNode, part.offset + j, edge);
          if (otherNode == null)
            break;
        }
        if (otherNode != null) {
          addRun(otherNode, subRun(edge, part, offset, part.bends.length - offset));
          if (abortRequested)
            return;
        }
      }
      // The node's own entry is removed once its runs are passed on, so a repeat call for it does
      // nothing.
      runsByNode.remove(node);
    }
  }

  /**
   * The new run's offset adds the slice start to the parent's, keeping each bend's index within
   * the edge's full path.
   */
  private BendRun subRun( final Edge edge, final BendRun part, final int offset, final int length ) {
    final Segment[] bends = new Segment[length];
    System.arraycopy(part.bends, offset, bends, 0, bends.length);
    return new BendRun(edge, bends, part.offset + offset);
  }

  /**
   * Returns the last touched node whose bounds contain the bend's end. Touched nodes that do not
   * contain it, apart from the current one, each receive this single bend as a run of its own.
   */
  private RoutingNode findNeighbor( final List otherNodes, final Segment firstBend, final RoutingNode current, final int offset, final Edge edge ) {
    final boolean abortRequested = RouterBase.abortRequested;
    RoutingNode result = null;

    for( final Iterator j = matchingNodes(otherNodes, firstBend).iterator(); j.hasNext(); ) {
      final RoutingNode routingNode = ( RoutingNode ) j.next();
      if( routingNode.getBounds().contains(firstBend.getEnd())) {
        result = routingNode;
        if( !abortRequested )
          continue;
      }

      if(routingNode == current)
        continue;

      addRun(routingNode, new BendRun(edge, new Segment[]{firstBend}, offset));
      if(abortRequested)
        break;
    }

    return result;
  }

  private void addRun( final RoutingNode routingNode, final BendRun bendRun ) {
    List children = (List) runsByNode.get(routingNode);
    if( children == null ) {
      children = new ArrayList();
      runsByNode.put(routingNode, children);
    }

    children.add(bendRun);
  }

  /**
   * Keeps the input order and returns only nodes whose bounds the bend touches; an empty result
   * makes findNeighbor return null.
   */
  private List matchingNodes( final List otherNodes, final Segment firstBend ) {
    final boolean abortRequested = RouterBase.abortRequested;
    final ArrayList nodes = new ArrayList();
    for( final Iterator i = otherNodes.iterator(); i.hasNext(); ) {
      final RoutingNode routingNode = ( RoutingNode ) i.next();
      if( !firstBend.touches(routingNode.getBounds()))
        continue;

      if( abortRequested )
        break;
      nodes.add(routingNode);
    }
    return nodes;
  }

  /**
   * Runs are not removed here, so calling this twice for one node routes them twice.
   */
  public void emitRuns( final RoutingNode node ) {
    final boolean abortRequested = RouterBase.abortRequested;
    final List path = ( List ) runsByNode.get(node);
    if( path == null || path.size() <= 0)
      return;

    final ChannelRouter router = node.getParentGroup();
    for( final Iterator i = path.iterator(); i.hasNext(); ) {
      final BendRun part = ( BendRun ) i.next();
      final Rectangle2 nodeBounds = node.getBounds();
      final Point2 sourceEndPoint = part.bends[0].getStart();
      final Segment lastBend = part.bends[part.bends.length - 1];
      final Point2 targetEndPoint = lastBend.getEnd();

      // The first bend's start is classified as the source and the last bend's end as the target,
      // each against the same node bounds.
      final Anchor source = classifyEnd(nodeBounds, sourceEndPoint, true);
      final Anchor target = classifyEnd(nodeBounds, targetEndPoint, false);
      final EdgeRouteState edgeRouteState = new EdgeRouteState(part.edge,
          node,
          source.point,
          target.point,
          source.side,
          target.side,
          part.offset);
      router.route(edgeRouteState);
      if( abortRequested )
        break;
    }
  }

  /**
   * Sides are tested left, right, top, bottom in that order, so a corner point counts as left or
   * right. A source keeps the side it lies on and a target gets the opposite one. Example: for
   * bounds 0..100 by 0..50, point (0,20) yields LEFT as source, RIGHT as target, and a zero-length
   * border at x=0 from y=20 to 20. Interior points give null side and border.
   */
  private Anchor classifyEnd( final Rectangle2 nodeBounds, final Point2 endPoint, final boolean source ) {
    final double left = nodeBounds.getX();
    final double right = left + nodeBounds.getWidth();
    final double top = nodeBounds.getY();
    final double bottom = top + nodeBounds.getHeight();
    final double x = endPoint.getX();
    final double y = endPoint.getY();
    Anchor result;
    if( x < left + 1E-6 ) {
      result = new Anchor(source ? PortSide.LEFT : PortSide.RIGHT, new CellBorder(y, y, left, true));
      return result;
    }
    if( x > right - 1E-6 ) {
      result = new Anchor(source ? PortSide.RIGHT : PortSide.LEFT, new CellBorder(y, y, right, true));
      return result;
    }
    if( y < top + 1E-6 ) {
      result = new Anchor(source ? PortSide.TOP : PortSide.BOTTOM, new CellBorder(x, x, top, false));
      return result;
    }
    if( y > bottom - 1E-6 ) {
      result = new Anchor(source ? PortSide.BOTTOM : PortSide.TOP, new CellBorder(x, x, bottom, false));
      return result;
    }

    result = new Anchor(null, null);
    return result;
  }

  /**
   * Files the pending runs under the given node and clears them, so only the first call after
   * onLayout has any effect.
   */
  public void flushPending( final RoutingNode me ) {
    if( pendingRuns == null )
      return;

    runsByNode.put(me, pendingRuns);
    pendingRuns = null;
  }

  @Override
  public void onLayout( final LayoutContext context, final PathLayerManager layerManager ) {
    final boolean abortRequested = RouterBase.abortRequested;
    super.onLayout(context, layerManager);
    final LayoutGraph graph = context.getGraph();
    runsByNode = new HashMap();
    final PolylineRouter config = context.getConfig();

    final DataMap groupKey = graph.getDataMap(config.getKey());
    // With zero spacing or no group data map, no runs are built and runsByNode stays empty.
    if( config.getSpacing().getDistance() == 0 || groupKey == null )
      return;

    pendingRuns = new ArrayList();
    for( EdgeCursor edges = graph.edges(); edges.valid(); edges.next() ) {
      Edge edge = edges.edge();
      // Edges flagged true in the group data map are left out entirely.
      if( groupKey.getBool(edge))
        continue;

      final SegmentIterator segments = graph.getEdgePath(edge).segments();
      // Such an edge becomes a single run of its whole path starting at offset 0, and per-segment
      // scanning is skipped unless abortRequested is set.
      if( PolylineRouter.hasGroupSegments(edge, graph) ) {
        final Segment[] bends = PolylineRouter.getPathSegments(edge, graph);
        pendingRuns.add(new BendRun(edge, bends, 0));
        if( !abortRequested )
          continue;
      }

      int offset;
      Segment segment;
      boolean isGroupSegment;
      // Otherwise each group segment becomes its own one-bend run, with offset counting its
      // position along the edge path.
      for( offset = 0; segments.valid(); segments.next(), ++offset ) {
        segment = segments.current();
        isGroupSegment = PolylineRouter.isGroupSegment(segment);
        if( abortRequested )
          break;

        if( !isGroupSegment )
          continue;

        pendingRuns.add(new BendRun(edge, new Segment[]{segment}, offset));
        if( abortRequested )
          break;
      }

      if( abortRequested )
        break;
    }
  }

  /**
   * Side and zero-length border of where a run's end meets a node's bounds; both are null for
   * interior points.
   */
  private static class Anchor {
    final PortSide side;
    final CellBorder point;

    private Anchor( final PortSide side, final CellBorder point ) {
      this.side = side;
      this.point = point;
    }
  }

  /**
   * A run of consecutive bends of one edge; offset is the index of its first bend within that
   * edge's path.
   */
  private static class BendRun {
    private final y.graph.Edge edge;
    private final Segment[] bends;
    private final int offset;

    private BendRun( final y.graph.Edge edge, final Segment[] bends, final int offset ) {
      this.edge = edge;
      this.bends = bends;
      this.offset = offset;
    }
  }
}
