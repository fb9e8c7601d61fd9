/*
 * Turns the list of cost factors stored on a routing node into one penalty and writes it into
 * every slot of the first-cost array. The weight is read when a layout is bound, and a weight of
 * zero or less turns the penalty off.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class LabelCrossingPenalty extends RouterBase {

  private double weight;
  private boolean enabled;

  protected void onLayoutBound(NodeInfo layout) {
    //only apply if label crossing is activated
    super.onLayoutBound(layout);

    weight = getLayout().getPortState().getPenaltySettings().getWeight();
    enabled = weight > 0;
  }

  void computeSegmentCosts(PathStep step, RoutingNode rNode,
                           CellBorder[] outgoing, EdgeRouteState[] states, double[] firstCost, double[] inter) {
    final double lcp = crossingPenalty(rNode);

    configureDouble("punish edge label crossing", lcp, false);

    // A zero penalty leaves the array untouched, so values already in it are kept.
    if (lcp > 0) {
      Arrays.fill(firstCost, lcp);
    }
  }

  private double crossingPenalty(RoutingNode node) {
    final boolean debug = RouterBase.debug;

    if (!enabled) {
      return 0d;
    }

    // A missing or empty list means no crossing, giving penalty 0.
    final List costs = (List) node.getAttribute(DataKeys.crossingCosts);
    if (costs == null || costs.size() == 0) {
      return 0;
    }

    double def = 0;

    for (final Iterator it = costs.iterator(); it.hasNext();) {
      final Double factor = (Double) it.next();
      // Each factor is scaled by the weight and summed, e.g. factors 1.0 and 2.5 with weight 4
      // give 14.
      def += factor * weight;
      if (debug) {
        break;
      }
    }

      return def;
  }

}
