/*
 * Charges a configured bend penalty on routing segments, based on where the nodes listed on the
 * current routing node lie relative to cached bounds and to the edge's source and target ranges.
 * onLayoutBound caches the penalty and those bounds. computeSegmentCosts skips all work when the
 * penalty is not positive or the routing node lists no candidates; otherwise it stores the
 * candidate list and hands over to the base class. computeSegmentCost then picks each segment's
 * cost from the state's kind byte and the geometric helpers below. The candidate list and bounds
 * are shared fields, so computeSegmentCost depends on both having been set for the current step
 * and layout.
 */
package y.layout.router.polyline;

import java.util.Iterator;
import java.util.List;
import app.geometry.Rectangle2;
import y.graph.Node;
import app.layout.MutableBounds;
import app.layout.PortSide;

class BendNodeProximityPenalty extends RouterBase {

  /**
   * Nodes read from the current routing node's EDGE_NODES attribute; refreshed on each
   * computeSegmentCosts call and cleared by reset.
   */
  private List candidateEdges;
  /**
   * Bounds taken from the node info's minimum outgoing element when a layout is bound; candidates
   * are tested for intersection against it.
   */
  private Rectangle2 nodeBounds;
  /**
   * Cost charged per penalised segment; every nonzero result equals this value.
   */
  private double bendPenalty;
  /**
   * True only for a strictly positive penalty, so a zero or negative setting turns the whole cost
   * model off.
   */
  private boolean penaltyEnabled;

  /**
   * Only the per-layout geometry is cleared; the penalty and its flag keep their values until the
   * next onLayoutBound.
   */
  @Override
  protected void reset() {
    super.reset();
    nodeBounds = null;
    candidateEdges = null;
  }

  @Override
  protected void onLayoutBound( NodeInfo nodeInfo ) {
    super.onLayoutBound(nodeInfo);
    bendPenalty = nodeInfo.getPortState().getPenaltySettings().getBendPenalty();
    penaltyEnabled = bendPenalty > 0;
    nodeBounds = nodeInfo.getMinOutgoing().getBounds();
  }

  @Override
  void computeSegmentCosts( 
      final PathStep step, 
      final RoutingNode routingNode, 
      final CellBorder[] segments, 
      final EdgeRouteState[] states, 
      final double[] costs, 
      final double[] backwardCosts) {
    // With no penalty the base class is never invoked, so no per-segment cost is produced by this
    // router.
    if( !penaltyEnabled) {
      configureDouble("punish bends in node to edge distance", 0d, false);
      return;
    }

    // Cached for computeSegmentCost, which iterates this list for every segment of the same step.
    candidateEdges = edgesOf(step.getNode());
    if (candidateEdges.isEmpty()) {
      configureDouble("punish bends in node to edge distance", 0d, false);
      // The early exit is taken only while abortRequested is clear; otherwise control still
      // reaches the base class.
      if (!abortRequested)
        return;
    }

    super.computeSegmentCosts(step, routingNode, segments, states, costs, backwardCosts);
  }

  /**
   * Kinds 0 and 4 cost nothing and kind 1 always costs the penalty. Kind 3 charges it when some
   * candidate either intersects the cached bounds or fails the overlap test. Any other kind also
   * lets a candidate that is outside the bounds, does not overlap and is not blocked trigger the
   * charge.
   */
  @Override
  protected double computeSegmentCost( final PathStep step, final RoutingNode node, final CellBorder segment, final EdgeRouteState state, final double bias) {
    byte kind = state.getKind();
    double result = 0;
    if( kind == 4 || kind == 0 ) {
      result = 0;
      // Each early return here is taken only while abortRequested is clear; with it set,
      // evaluation falls through to the later kind checks.
      if( !abortRequested ) {
        configureDouble("punish bends in node to edge distance", result, false);
        return result;
      }
    }

    if( kind == 1 ) {
      result = bendPenalty;
      if( !abortRequested ) {
        configureDouble("punish bends in node to edge distance", result, false);
        return result;
      }
    }

    if( kind == 3 ) {
      for( final Iterator i = candidateEdges.iterator(); i.hasNext(); ) {
        final Node safe = ( Node ) i.next();
        // A candidate is excused only when it lies outside the bounds and its outer border
        // overlaps the step's border; the first unexcused one sets the penalty and ends the loop.
        if( !hitsNodeBounds(safe) && overlapsSegment(step.getBorder(), step.getSide(), safe) )
          continue;

        result = bendPenalty;
        if( abortRequested )
          return result;
        break;
      }

      configureDouble("punish bends in node to edge distance", result, false);
      return result;
    }

    for( final Iterator i = candidateEdges.iterator(); i.hasNext(); ) {
      final Node safe = ( Node ) i.next();
      // Candidates that intersect the cached bounds skip these tests and go straight to the
      // penalty.
      if( !hitsNodeBounds(safe) ) {
        if( overlapsSegment(step.getBorder(), step.getSide(), safe) )
          continue;

        if( abortRequested ) {
          configureDouble("punish bends in node to edge distance", result, false);
          return result;
        }

        // Blocked candidates are excused; an unblocked one that reaches the next line sets the
        // penalty.
        if( isBlockedBy(state, safe) )
          continue;
      }

      result = bendPenalty;
      break;
    }

    configureDouble("punish bends in node to edge distance", result, false);
    return result;
  }

  /**
   * Takes the candidate's border on the same side as the step and requires it to lie at or beyond
   * the step's border along that side and to share part of its interval.
   */
  private boolean overlapsSegment( final CellBorder part, final PortSide side, final Node candidate ) {
    final CellBorder candidateEdge = computeSegment(candidate, side, true);
    return isBefore(candidateEdge, part, side) && part.getInterval().overlaps(candidateEdge.getInterval());
  }

  /**
   * The comparison flips with the side: for LEFT and TOP the first lower value must be at least
   * the second's, otherwise at most, both within 1e-6. Example: for LEFT, lowers 10 and 10 give 10
   * > 9.999999, so true.
   */
  private boolean isBefore( final SegmentRange first, final SegmentRange second, final PortSide side ) {
    if( side == PortSide.LEFT || side == PortSide.TOP )
      return first.getLower() > second.getLower() - 1e-6;
    else
      return first.getLower() < second.getLower() + 1e-6;
  }

  /**
   * Tests the candidate's border opposite the source side. If the source range is before it, the
   * candidate does not block. If the ranges coincide within 1e-6, it blocks. Otherwise the answer
   * comes from the same before-test on the target side.
   */
  private boolean isBlockedBy( final EdgeRouteState state, final Node safe ) {
    final PortSide sourceSide = state.getSourceNode();
    final CellBorder source = computeSegment(safe, sourceSide, false);
    if( isBefore(state.getSourceRange(), source, sourceSide))
      return false;
    if( state.getSourceRange().matches(source.getInterval(), 1.0E-6))
      return true;

    final PortSide targetSide = state.getTargetNode();
    final CellBorder target = computeSegment(safe, targetSide, false);
    return isBefore(state.getTargetRange(), target, targetSide);
  }

  /**
   * A true dir picks the border on the named side, and false picks the opposite border. Example: a
   * node at x=10 with width 30 gives, for LEFT, x=10 when dir is true and x=40 when false,
   * spanning the node's full height. Any side other than LEFT, RIGHT or TOP is handled as BOTTOM.
   */
  private CellBorder computeSegment( final Node node, final PortSide targetSide, final boolean dir ) {
    final MutableBounds nodeBounds = getContext().getGraph().getNodeBounds(node);
    if( targetSide.equals(PortSide.LEFT))
      return new CellBorder(nodeBounds.getY(),
                      nodeBounds.getY() + nodeBounds.getHeight(),
                      nodeBounds.getX() + (dir ? 0 : nodeBounds.getWidth()),
                      true);
    if( targetSide.equals(PortSide.RIGHT))
      return new CellBorder(nodeBounds.getY(),
                      nodeBounds.getY() + nodeBounds.getHeight(),
                      nodeBounds.getX() + (dir ? nodeBounds.getWidth() : 0),
                      true);
    if( targetSide.equals(PortSide.TOP))
      return new CellBorder(nodeBounds.getX(),
                      nodeBounds.getX() + nodeBounds.getWidth(),
                      nodeBounds.getY() + (dir ? 0 : nodeBounds.getHeight()),
                      false);
    else
      return new CellBorder(nodeBounds.getX(),
                      nodeBounds.getX() + nodeBounds.getWidth(),
                      nodeBounds.getY() + (dir ? nodeBounds.getHeight() : 0),
                      false);
  }

  private boolean hitsNodeBounds( final Node edge ) {
    return intersectsBox(nodeBounds, edge);
  }

  /**
   * Example: a 10 by 10 rectangle at the origin is tested as spanning -0.000001 to 10.000001 on
   * both axes.
   */
  private boolean intersectsBox( final Rectangle2 bounds, final Node edge ) {
    final Rectangle2 nodeRectangle = getContext().getGraph().getRectangle(edge);
    // enlarge the node rectangle by a small tolerance on every side
    final Rectangle2 box = new Rectangle2(nodeRectangle.getX() - 1E-6, nodeRectangle.getY() - 1E-6, nodeRectangle
        .getWidth()
                                                         + 2E-6, nodeRectangle.getHeight() + 2E-6);
    return Rectangle2.intersects(box, bounds);
  }

  /**
   * The attribute's elements are cast to Node by the callers.
   */
  private static List edgesOf( final RoutingNode node ) {
    return ( List ) node.getAttribute(DataKeys.EDGE_NODES);
  }
}
