/*
 * Adds a fixed penalty to path costs when a route passes into or out of a node that the
 * containment map does not mark as excluded. Passing through a node is tolerated at terminal steps
 * when that node touches the outgoing end rectangle or a target port region. setContext supplies
 * the containment map, and onLayoutBound reads the penalty. When the penalty is positive,
 * onLayoutBound also caches that rectangle. computeCost and computeSegmentCosts share the same
 * crossing test, isCrossing, and return early when the component is inactive.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import y.graph.Node;
import app.geometry.Rectangle2;
import app.layout.PortConstraint2;
import layout.grouping.ContainmentMap;

class NodeCrossingPenalty extends RouterBase
{
  private static final double EPSILON = 1.0E-6D;
  
  private double penalty;
  
  private ContainmentMap nodeFilter;
  
  private Rectangle2 bounds;
  
  private boolean active;
  
  protected void reset()
  {
    super.reset();
    this.bounds = null;
    this.nodeFilter = null;
  }
  
  protected void setContext(LayoutContext context)
  {
    super.setContext(context);
    this.nodeFilter = context.getLookup();
  }
  
  protected void onLayoutBound(NodeInfo layout)
  {
    super.onLayoutBound(layout);
    this.penalty = layout.getPortState().getPenaltySettings().getNodeCrossingPenalty();
    this.active = (this.penalty > 0.0D);
    if (this.active)
    {
      this.bounds = layout.getMinOutgoing().getBounds();
    }
  }
  
  protected double computeCost(PathStep step)
  {
    if (!this.active)
    {
      return 0.0D;
    }
    double ret = 0.0D;
    // The successor's node list is passed as the first list and the current step's list as the
    // second, with the successor as the reference step.
    if (step.getNext() != null)
    {
      RoutingNode source = step.getNode();
      List rn = getNodes(step.getNext().getNode());
      List nodes = getNodes(source);
      if (isCrossing(step.getNext(), rn, nodes)) {
        ret += this.penalty;
      }
    }
    return ret;
  }
  
  /**
   * When a crossing is found, the penalty is written into every result entry; the value reported
   * through configureDouble is 0 when inactive or when there is no crossing.
   */
  void computeSegmentCosts(PathStep pre, RoutingNode end, CellBorder[] directed, EdgeRouteState[] ies, double[] result, double[] fixed)
  {
    if (!this.active)
    {
      configureDouble("punish node crossing", 0.0D, false);
      return;
    }
    double penalty = 0.0D;
    if (crosses(pre, end)) {
      penalty = this.penalty;
    }
    if (penalty > 0.0D) {
      Arrays.fill(result, penalty);
    }
    configureDouble("punish node crossing", penalty, false);
  }
  
  private boolean crosses(PathStep source, RoutingNode target)
  {
    List rn = getNodes(source.getNode());
    List nodes = getNodes(target);
    return isCrossing(source, rn, nodes);
  }
  
  private boolean isCrossing(PathStep pre, List source, List target)
  {
    Node enter = findEnteringNode(source, target);
    // Entering counts at once on a non-terminal step. On a terminal step it counts only if the
    // node neither touches the end rectangle nor overlaps any target port region.
    if ((enter != null) && ((
      (!pre.isTerminal()) || ((!isInBounds(enter)) && (!hasNodeInRegion(enter))))))
    {
      return true;
    }
    Node leave = findLeavingNode(source, target);
    if (leave != null)
    {
      // Leaving counts only on a terminal step whose node touches the end rectangle or a port
      // region, and only if isCrossingPath also holds.
      if ((!pre.isTerminal()) || (
        (!isInBounds(leave)) && (!hasNodeInRegion(leave)))) {
        return false;
      }
      if (!isCrossingPath(pre)) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  /**
   * Walks forward from pre and keeps two flags: every visited node so far has incoming
   * connections, and every visited node so far has outgoing ones. It stops at the path's end or
   * once both flags are false, and returns true only in that second case. For example, a node with
   * incoming but no outgoing connections followed by one with neither gives true.
   */
  private boolean isCrossingPath(PathStep pre)
  {
    boolean in = true;boolean out = true;
    PathStep step = pre;
    do
    {
      in = (in) && (getLayout().hasIncoming(step.getNode()));
      out = (out) && (getLayout().hasOutgoing(step.getNode()));
      step = step.getNext();
    } while (
    
      (step != null) && ((in) || (out)));
    return (!in) && (!out);
  }
  
  private boolean isInBounds(Node n)
  {
    return intersectsBounds(this.bounds, n);
  }
  
  private boolean hasNodeInRegion(Node n)
  {
    // Looks up the current edge's target-side port constraints through the false flag; an empty
    // list gives false. Unlike intersectsBounds, this test adds no tolerance.
    EdgeIndex info = getContext().getEdgeInfo(getLayout().getEdge());
    List targets = info.getPortConstraints(false);
    if (!targets.isEmpty())
    {
      Rectangle2 bounds = getContext().getGraph().boundsOf(n);
      for (Iterator it = targets.iterator(); it.hasNext();)
      {
        PortConstraint2 e = (PortConstraint2)it.next();
        if (Rectangle2.intersects(bounds, info.getBounds(e, false))) {
          return true;
        }
      }
    }
    return false;
  }
  
  // tests the node's box, widened by a small tolerance, against the given bounds
  private boolean intersectsBounds(Rectangle2 bounds, Node n)
  {
    Rectangle2 nr = getContext().getGraph().boundsOf(n);
    nr = new Rectangle2(nr.getX() - 1.0E-6D, nr.getY() - 1.0E-6D, nr.getWidth() + 2.0D * 1.0E-6D, nr.getHeight() + 2.0D * 1.0E-6D);
    
    return Rectangle2.intersects(nr, bounds);
  }
  
  /**
   * Returns the first non-excluded node of target missing from source. It also returns a node
   * already in source when source holds the edge's own source node, so leaving from the source
   * node's region is charged as well.
   */
  private Node findEnteringNode(List source, List target)
  {
    for (Iterator it = target.iterator(); it.hasNext();)
    {
      Node n = (Node)it.next();
      if (!this.nodeFilter.isExcluded(n)) {
        if (!source.contains(n))
        {
          return n;
        }
        else if (source.contains(getLayout().getEdge().getSource()))
        {
          return n;
        }
      }
    }
    return null;
  }
  
  private Node findLeavingNode(List source, List target)
  {
    for (Iterator it = source.iterator(); it.hasNext();)
    {
      Node n = (Node)it.next();
      if ((!this.nodeFilter.isExcluded(n)) && (!target.contains(n))) {
        return n;
      }
    }
    return null;
  }
  
  private List getNodes(RoutingNode n)
  {
    return (List)n.getAttribute(DataKeys.NODES);
  }
}
