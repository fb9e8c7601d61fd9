/*
 * Adds a routing cost for edges that meet a node too close to its corners, where the allowed zone
 * is each node side shortened by the configured margin at both ends. onLayoutBound enables it only
 * when both the margin and the corner penalty are positive, registers it as a neighbor filter on
 * the group, and precomputes the inset limits from the edge's target node; onLayerReady and
 * processLayer unregister it. While active, visit clips candidate segments entering the target
 * node to the inset zone, and computeSegmentCost charges the penalty when a segment reaches past
 * it. processItems and computeCost apply the same inset rule to the source node's bounds for steps
 * leaving the incoming cells.
 */
package y.layout.router.polyline;

import java.util.Iterator;
import java.util.List;

import app.geometry.Rectangle2;
import app.layout.LayoutGraph;
import app.layout.PortSide;

class CornerPenalty extends RouterBase implements EdgeRouteVisitor {
  private static final double EPSILON = 1.0E-6D;
  private double penalty;
  /**
   * Length kept free at each end of a node side; 0 or less turns the penalty off.
   */
  private double cornerDistance;
  private Rectangle2 nodeBounds;
  /**
   * These four limits are the target node's bounds inset by cornerDistance, set in onLayoutBound
   * and shared by computeSegmentCost and visit.
   */
  private double minXLimit;
  private double minYLimit;
  private double maxXLimit;
  private double maxYLimit;
  private boolean active = false;

  protected void onLayoutBound( NodeInfo info ) {
    super.onLayoutBound(info);
    cornerDistance = info.getPortState().getMargin();
    penalty = info.getPortState().getPenaltySettings().getCornerDistancePenalty();
    // When this is false, computeCost, processItems and computeSegmentCosts only return or record
    // 0.
    active = penalty > 0.0D && cornerDistance > 0.0D;
    if (active) {
      info.getGroup().addNeighborFilter((EdgeRouteVisitor) this);
      nodeBounds = getContext().getGraph().getRectangle(this.getLayout().getEdge().target());
      this.minYLimit = nodeBounds.getY() + cornerDistance;
      this.maxYLimit = nodeBounds.getY() + nodeBounds.getHeight() - cornerDistance;
      this.minXLimit = nodeBounds.getX() + cornerDistance;
      this.maxXLimit = nodeBounds.getX() + nodeBounds.getWidth() - cornerDistance;
    }
  }

  protected void onLayerReady( NodeInfo info ) {
    super.onLayerReady(info);
    if (active) {
      info.getGroup().removeNeighborFilter(this);
    }
  }

  protected void processLayer( NodeInfo info ) {
    super.processLayer(info);
    if (active) {
      info.getGroup().removeNeighborFilter(this);
    }
  }

  /**
   * visit and computeSegmentCosts read nodeBounds, which is set again only by onLayoutBound with
   * the penalty active.
   */
  protected void reset() {
    super.reset();
    nodeBounds = null;
  }

  protected double computeCost( PathStep step ) {
    if (!active) {
      return 0.0D;
    } else {
      // Only a step from an incoming node of the layout into a node outside that set is priced;
      // every other step costs 0.
      if (!this.getLayout().hasIncoming(step.getNode()) && step.getPrevious() != null && this.getLayout().hasIncoming(step.getPrevious().getNode())) {
        Rectangle2 bounds = this.getContext().getGraph().getRectangle(this.getLayout().getEdge().source());
        CellBorder segment = step.getBorder();
        double low;
        double high;
        if (segment.isVertical()) {
          low = bounds.getY() + cornerDistance;
          high = bounds.getY() + bounds.getHeight() - cornerDistance;
          if (abortRequested) {
            low = bounds.getX() + cornerDistance;
            high = bounds.getX() + bounds.getWidth() - cornerDistance;
          }
        } else {
          low = bounds.getX() + cornerDistance;
          high = bounds.getX() + bounds.getWidth() - cornerDistance;
        }

        // Example: source bounds y=0, height 100 and margin 10 give the range 10..90. A vertical
        // border spanning 5..50 starts before 10 and costs the full penalty, while 12..88 costs 0.
        // The 1e-6 tolerance keeps a border lying exactly on a limit from being charged.
        if (!(segment.getMin() + 1.0E-6D < low) && !(segment.getMax() - 1.0E-6D > high)) {
          return 0.0D;
        }

        return penalty;
      } else {
        return 0.0D;
      }
    }
  }

  /**
   * For each incoming node and each partition neighbor outside the incoming set, clips their
   * shared border to the source node's side minus the margin at both ends. It adds a PathStep into
   * the neighbor with the clipped border, its entrance side, and the incoming node as previous.
   */
  protected void processItems( List items ) {
    boolean abort = abortRequested;
    if (!active) {
      return;
    } else {
      LayoutGraph graph = this.getContext().getGraph();
      NodeInfo info = this.getLayout();
      Rectangle2 bounds = graph.getRectangle(info.getEdge().source());
      int i = 0;

      for (int count = info.incomingCount(); i < count; ++i) {
        RoutingNode node = info.getIncoming(i);
        PathStep step = new PathStep(node);
        Iterator neighbors = getContext().getConfig().getPartition().getNodesOf(node).iterator();

        while (neighbors.hasNext()) {
          RoutingNode neighbor = (RoutingNode) neighbors.next();
          if (info.hasIncoming(neighbor)) {
            continue;
          }

          CellBorder border = PathSearch.borderBetween(node, neighbor);
          boolean vertical = border.isVertical();
          if (abort) {
            return;
          }

          double low;
          double high;
          double coordinate;
          CellBorder segment;
          PortSide entrance;
          PathStep entry;
          if (vertical) {
            // A side no longer than twice the margin has no allowed zone, so that neighbor is
            // skipped.
            if (!(bounds.getHeight() > 2.0D * cornerDistance)) {
              continue;
            }
            low = Math.max(border.getMin(), bounds.getY() + cornerDistance);
            high = Math.min(border.getMax(), bounds.getY() + bounds.getHeight() - cornerDistance);
            // Example: border 0..40 against the source y range 10..90 clips to 10..40; a border of
            // 0..8 gives low 10 and high 8 and is skipped.
            if (!(low < high)) {
              continue;
            }
            coordinate = border.getCoordinate();
            segment = new CellBorder(low, high, coordinate, true);
            entrance = PathSearch.getEntranceType(step, neighbor);
            entry = new PathStep(neighbor);
            entry.setPrevious(step);
            entry.setBorder(segment);
            entry.setSide(entrance);
            items.add(entry);
            // In a normal run, a vertical border ends here, so the horizontal branch below handles
            // only horizontal borders.
            if (!abort) {
              continue;
            }
          }

          if (!(bounds.getWidth() > 2.0D * cornerDistance)) {
            continue;
          }
          low = Math.max(border.getMin(), bounds.getX() + cornerDistance);
          high = Math.min(border.getMax(), bounds.getX() + bounds.getWidth() - cornerDistance);
          if (!(low < high)) {
            continue;
          }
          coordinate = border.getCoordinate();
          segment = new CellBorder(low, high, coordinate, false);
          entrance = PathSearch.getEntranceType(step, neighbor);
          entry = new PathStep(neighbor);
          entry.setPrevious(step);
          entry.setBorder(segment);
          entry.setSide(entrance);
          items.add(entry);
          if (abort) {
            return;
          }
        }

        if (abort) {
          return;
        }
      }

    }
  }

  void computeSegmentCosts( PathStep step, RoutingNode node, CellBorder[] segments, EdgeRouteState[] states, double[] costs, double[] totals ) {
    boolean abort = abortRequested;
    if (!active) {
      this.configureDouble("min node corner dist penalty", 0.0D, false);
      if (!abort) {
        return;
      }
    }

    RoutingNode current = step.getNode();
    // Only a move from a cell outside the target node into a cell inside it is priced; any other
    // move records 0 and returns.
    boolean entering = !containsNode(nodeBounds, current) && containsNode(nodeBounds, node);
    if (!entering) {
      this.configureDouble("min node corner dist penalty", 0.0D, false);
      if (!abort) {
        return;
      }
    }

    super.computeSegmentCosts(step, node, segments, states, costs, totals);
  }

  /**
   * Charges the penalty when the segment extends past the inset limits by more than 1e-6. The
   * penalty is truncated to an int, so 2.7 is charged as 2, and the charged value is recorded
   * under the corner distance key.
   */
  protected double computeSegmentCost( PathStep step, RoutingNode node, CellBorder segment, EdgeRouteState state, double cost ) {
    int result = 0;
    double low = segment.isVertical() ? minYLimit : minXLimit;
    double high = segment.isVertical() ? maxYLimit : maxXLimit;
    if (segment.getMin() + 1.0E-6D < low || segment.getMax() - 1.0E-6D > high) {
      result = (int) (result + penalty);
    }

    this.configureString("min node corner dist penalty", result, false);
    return (double) result;
  }

  /**
   * When a move enters the target node, adds a copy of the segment clipped to the inset limits.
   * Nothing is added when the side is too short, the move does not enter the node, or the clipped
   * span is empty.
   */
  public void visit( PathStep step, RoutingNode node, CellBorder segment, List segments, NodeInfo info ) {
    if (!(cornerDistance <= 0.0D)) {
      boolean vertical = segment.isVertical();
      double extent = vertical ? nodeBounds.getHeight() : nodeBounds.getWidth();
      if (extent > 2.0D * cornerDistance && !containsNode(nodeBounds, step.getNode()) && containsNode(nodeBounds, node)) {
        double low = Math.max(segment.getMin(), vertical ? minYLimit : minXLimit);
        double high = Math.min(segment.getMax(), vertical ? maxYLimit : maxXLimit);
        if (low < high) {
          CellBorder clipped = new CellBorder(low, high, segment.getCoordinate(), vertical);
          segments.add(clipped);
        }

      }
    }
  }

  /**
   * True when the cell lies within the bounds, with 1e-6 of slack on every side so cells touching
   * the border still count.
   */
  private static boolean containsNode( Rectangle2 bounds, RoutingNode node ) {
    return bounds.getX() - 1.0E-6D < node.getMinX() && bounds.getY() - 1.0E-6D < node.getMinY() && node.getMaxX() < bounds.getX() + bounds.getWidth() + 1.0E-6D && node.getMaxY() < bounds.getY() + bounds.getHeight() + 1.0E-6D;
  }
}
