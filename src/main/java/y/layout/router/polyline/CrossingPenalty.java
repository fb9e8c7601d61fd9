/*
 * Prices a route step by the crossings it makes with other edges' routes, multiplied by the edge
 * crossing penalty from the port state. When that penalty is positive, onLayoutBound registers the
 * object as an entrance listener on the group, and onLayerReady or processLayer remove it. Counts
 * come from the route states that start in the step's group, resolved against side ranges stored
 * on the step. A full count stores new pending ranges in the route state, and routeAlong copies
 * them onto the step so findCrossingPair can find them for later steps.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashSet;

import y.graph.Config;
import y.graph.ListCell;

class CrossingPenalty extends RouterBase implements EdgeObstacle {
  private double crossingCost;

  protected void onLayoutBound( NodeInfo info ) {
    super.onLayoutBound(info);
    crossingCost = info.getPortState().getPenaltySettings().getEdgeCrossingPenalty();
    if (hasCrossingCost()) {
      info.getGroup().addEntranceListener(this);
    }
  }

  protected void onLayerReady( NodeInfo info ) {
    super.onLayerReady(info);
    if (hasCrossingCost()) {
      getLayout().getGroup().removeEntranceListener((EdgeObstacle) this);
    }
  }

  protected void processLayer( NodeInfo info ) {
    super.processLayer(info);
    if (hasCrossingCost()) {
      getLayout().getGroup().removeEntranceListener((EdgeObstacle) this);
    }
  }

  private boolean hasCrossingCost() {
    return crossingCost > 0.0D;
  }

  /**
   * With no positive penalty, records 0 and returns without counting.
   */
  void computeSegmentCosts( PathStep step, RoutingNode node, CellBorder[] segments, EdgeRouteState[] states, double[] costs, double[] totals ) {
    if (!hasCrossingCost()) {
      configureDouble("crossing cost", 0.0D, false);
      if (!abortRequested) {
        return;
      }
    }

    super.computeSegmentCosts(step, node, segments, states, costs, totals);
  }

  protected double computeSegmentCost( PathStep step, RoutingNode node, CellBorder segment, EdgeRouteState state, double cost ) {
    boolean abort = abortRequested;
    int crossings;
    // For the first state of a step whose source and target ranges differ, the count is adjusted
    // backwards along earlier steps instead of being counted once between the two ranges.
    if (state != null && state.getIndex() == 0 && !state.getSourceRange().isSameAs(state.getTargetRange())) {
      Interval oldInterval = state.getSourceRange().getInterval();
      Interval newInterval = segment.getInterval();
      crossings = countCrossings(step, state, newInterval, newInterval, false);
      boolean continuing = true;
      EdgeRouteState previousState = step.getRouteState();
      PathStep previous = step.getPrevious();

      // Walks back through previous steps, removing crossings counted with the earlier interval
      // and adding those counted with the new one. Once a step's state index is not 0, both
      // intervals switch to that state's source interval, and the walk stops on the next pass.
      do {
        if (!continuing || previous == null || previousState == null) {
          // Subtractions can drive the total below 0, so it is clamped before scaling; e.g. 3
          // crossings at a penalty of 5 cost 15.
          cost = (double) Math.max(crossings, 0) * crossingCost;
          this.configureString("crossing cost", cost, false);
          return cost;
        }

        Interval lastOld = oldInterval;
        Interval lastNew = newInterval;
        continuing = previousState.getIndex() == 0;
        if (!continuing) {
          oldInterval = previousState.getSourceRange().getInterval();
          newInterval = oldInterval;
        }

        crossings -= countCrossings(previous, previousState, oldInterval, lastOld, false);
        crossings += countCrossings(previous, previousState, newInterval, lastNew, false);
        previous = previous.getPrevious();
        previousState = previous == null ? null : previous.getRouteState();
      } while (!abort);
    }

    // Full count between the source and target intervals; true makes countCrossings store pending
    // ranges in the state.
    crossings = countCrossings(step, state, state.getSourceRange().getInterval(), state.getTargetRange().getInterval(), true);
    cost = (double) Math.max(crossings, 0) * crossingCost;
    this.configureString("crossing cost", cost, false);
    return cost;
  }

  /**
   * Sums the resolved penalty costs over the group's start events; an absent or empty list gives
   * 0. Route states sharing a non-null window pair are counted once, and states without one are
   * each counted.
   */
  private int countCrossings( PathStep step, EdgeRouteState state, Interval interval, Interval otherInterval, boolean storeRanges ) {
    boolean abort = abortRequested;
    int crossings = 0;
    Config routeStates = step.getNode().getParentGroup().getStartEvents();
    if (routeStates != null && !routeStates.isEmpty()) {
      ArrayList ranges = new ArrayList(routeStates.size());
      HashSet seenEndpoints = new HashSet();
      ListCell cell = routeStates.firstCell();

      while (cell != null) {
        EdgeRouteState other = (EdgeRouteState) cell.getInfo();
        PortSideConstraints.SideRange range = findCrossingPair(step, this.getLayout().getEdge(), other.getEdge());
        PortSideConstraints.Penalty penalty = other.getEdgeInfo().resolve(state, range, interval, otherInterval);
        EndpointPair endpoints = other.getWindowPair();
        if (abort) {
          return crossings;
        }

        if (endpoints == null || seenEndpoints.add(endpoints)) {
          crossings += penalty.getCost();
        }

        if (penalty.hasPending()) {
          ranges.add(penalty.getPending());
        }

        cell = cell.next();
        if (abort) {
          break;
        }
      }

      // Stored only when requested and non-empty; otherwise any earlier list on the state is kept.
      if (storeRanges && !ranges.isEmpty()) {
        state.sideRanges = ranges;
      }

      return crossings;
    } else {
      return crossings;
    }
  }

  /**
   * Linear search of the step's side ranges for the one running from edge to otherEdge, matched by
   * identity; null when none matches or the step has no ranges.
   */
  private PortSideConstraints.SideRange findCrossingPair( PathStep step, y.graph.Edge edge, y.graph.Edge otherEdge ) {
    boolean abort = abortRequested;
    ArrayList ranges = step.sideRanges;
    if (ranges != null && !ranges.isEmpty()) {
      for (int i = 0; i < ranges.size(); ++i) {
        PortSideConstraints.SideRange range = (PortSideConstraints.SideRange) ranges.get(i);
        if (range.getStart() == edge && range.getEnd() == otherEdge) {
          return range;
        }

        if (abort) {
          break;
        }
      }
    }

    return null;
  }

  public void routeAlong( PathStep step, NodeInfo info, byte mode ) {
    if (mode != 0) {
      if (step.getPrevious() != null && step.getRouteState() != null) {
        // Makes the ranges stored on the state visible to findCrossingPair for this step; mode 0
        // and the first step of a route leave the step unchanged.
        step.sideRanges = step.getRouteState().sideRanges;
      }

    }
  }
}
