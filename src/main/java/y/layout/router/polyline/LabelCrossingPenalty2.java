package y.layout.router.polyline;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The label crossing penalty punishes path steps whose target crosses node labels.
 * The penalty is the sum of the label crossing values stored at the target,
 * each multiplied by the configured label crossing penalty.
 */
class LabelCrossingPenalty2 extends RouterBase {
  
  private double penalty;
  private boolean active;


  protected void onLayoutBound(NodeInfo layout) {
    super.onLayoutBound(layout);
    penalty = getLayout().getPortState().getPenaltySettings().getLabelCrossingPenalty();
    active = penalty > 0d;
  }
  
  void computeSegmentCosts(PathStep step, RoutingNode target, CellBorder[] edges, EdgeRouteState[] routes, double[] costs, double[] orthogonalCosts) {
    // configureDouble receives the cost even when it is zero.
    double penalty = computeLabelCost(target);
    configureDouble("punish node label crossing", penalty, false);
    if(penalty > 0) {
      Arrays.fill(costs, penalty);
    }
  }
  
  /**
   * Example: crossing values 1.0 and 0.5 with a penalty of 10 give 15. An abort request returns
   * the partial sum.
   */
  private double computeLabelCost(RoutingNode target) {
    if(!active) {
      return 0d;
    }
    
    List labels = (List) target.getAttribute(DataKeys.LABEL_CROSSINGS);
    if(labels != null && labels.size() != 0) {
      double penalty = 0d;
      for(Iterator it = labels.iterator(); it.hasNext();) {
        penalty += ((Double) it.next()).doubleValue() * this.penalty;
        if(abortRequested) {
          break;
        }
      }
      return penalty;
    }
    return 0d;
  }
  
}
