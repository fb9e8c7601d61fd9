/*
 * Adds a fixed penalty to path costs whenever a route enters or leaves a node that the containment
 * map marks as excluded. It ignores such nodes that enclose the edge's source node. setContext
 * takes the containment map, and onLayoutBound reads the penalty for the current edge. When that
 * penalty is positive, onLayoutBound also caches the edge's end nodes and two end rectangles. When
 * the penalty is zero or less, both cost methods return at once, so the cached fields are never
 * touched. reset clears every cached reference between runs.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import y.graph.Node;
import app.geometry.Rectangle2;
import layout.grouping.ContainmentMap;

class GroupNodeCrossingPenalty extends RouterBase
{
  private static final double EPSILON = 1.0E-6D;
  
  private double penalty;
  
  private ContainmentMap nodeFilter;
  
  private Node startNode;
  
  private Node endNode;
  
  private boolean active;
  
  private Rectangle2 startBounds;
  
  private Rectangle2 endBounds;
  
  /**
   * Clears per-run references so a later run cannot see the previous edge's nodes or rectangles.
   */
  protected void reset()
  {
    super.reset();
    this.startNode = null;
    this.endNode = null;
    this.startBounds = null;
    this.endBounds = null;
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
    this.penalty = layout.getPortState().getPenaltySettings().getGroupNodeCrossingPenalty();
    
    // A penalty of zero or below switches the whole component off for this edge.
    this.active = (this.penalty > 0.0D);
    if (this.active)
    {
      this.startNode = layout.getEdge().getSource();
      this.endNode = layout.getEdge().getTarget();
      this.startBounds = layout.getMinIncoming().getBounds();
      this.endBounds = layout.getMinOutgoing().getBounds();
    }
  }
  
  /**
   * A step without a successor costs nothing. Otherwise the penalty is charged once when either
   * the step's node or the next one lies in a crossed excluded node, not twice when both do.
   */
  protected double computeCost(PathStep step)
  {
    if (!this.active)
    {
      return 0.0D;
    }
    double ret = 0.0D;
    if (step.getNext() != null)
    {
      RoutingNode source = step.getNode();
      RoutingNode target = step.getNext().getNode();
      boolean startGroup = isGroupCrossed(source);
      boolean endGroup = isGroupCrossed(target);
      if ((startGroup) || (endGroup)) {
        ret += this.penalty;
      }
    }
    return ret;
  }
  
  /**
   * Every entry of result gets the same penalty when the move from pre's node to end crosses such
   * a node; otherwise result is left unchanged. The value is reported through configureDouble in
   * both branches, including 0 when inactive.
   */
  void computeSegmentCosts(PathStep pre, RoutingNode end, CellBorder[] directed, EdgeRouteState[] ies, double[] result, double[] fixed)
  {
    if (!this.active)
    {
      configureDouble("punish group node crossing", 0.0D, false);
      
      return;
    }
    double penalty = 0.0D;
    if (crossesGroupNode(pre, end)) {
      penalty = this.penalty;
    }
    if (penalty > 0.0D) {
      Arrays.fill(result, penalty);
    }
    configureDouble("punish group node crossing", penalty, false);
  }
  
  /**
   * True on the first excluded node in the routing node's list that is neither the edge's source
   * node nor one of its ancestors.
   */
  private boolean isGroupCrossed(RoutingNode rNode)
  {
    for (Iterator it = getNodes(rNode).iterator(); it.hasNext();)
    {
      Node n = (Node)it.next();
      if (this.nodeFilter.isExcluded(n))
      {
        boolean startGroup = isInStartGroup(n);
        if (!startGroup) {
          return true;
        }
      }
    }
    return false;
  }
  
  private boolean crossesGroupNode(PathStep source, RoutingNode target)
  {
    List rn = getNodes(source.getNode());
    List nodes = getNodes(target);
    
    // Entering an excluded node counts as a crossing unless its box touches the end rectangle,
    // which lets the route reach a target inside that node.
    Node enter = findEnteringNode(rn, nodes);
    if ((enter != null) && (!isInEndBounds(enter))) {
      return true;
    }
    Node leave = findLeavingNode(rn, nodes);
    if (leave != null)
    {
      boolean startBounds = isInStartBounds(leave);
      boolean endBounds = isInEndBounds(leave);
      if ((endBounds) && (
        (!endBounds) || (leave != this.startNode)) && (
        (!startBounds) || (leave != this.endNode)))
      {
        return true;
      }
    }
    return false;
  }
  
  private boolean isInEndBounds(Node n)
  {
    return intersectsBounds(this.endBounds, n);
  }
  
  private boolean isInStartBounds(Node n)
  {
    return intersectsBounds(this.startBounds, n);
  }
  
  // tests the node's box, widened by a small tolerance, against the given bounds
  private boolean intersectsBounds(Rectangle2 bounds, Node n)
  {
    Rectangle2 nr = getContext().getGraph().boundsOf(n);
    // Each side moves out by 1e-6, so width and height grow by 2e-6. A node box from 0 to 10
    // therefore still meets bounds starting at 10.0000005.
    nr = new Rectangle2(nr.getX() - 1.0E-6D, nr.getY() - 1.0E-6D, nr.getWidth() + 2.0D * 1.0E-6D, nr.getHeight() + 2.0D * 1.0E-6D);
    
    return Rectangle2.intersects(nr, bounds);
  }
  
  /**
   * Returns the first excluded node present in target but not in source, or null; list membership
   * uses equals.
   */
  private Node findEnteringNode(List source, List target)
  {
    for (Iterator it = target.iterator(); it.hasNext();)
    {
      Node n = (Node)it.next();
      if ((this.nodeFilter.isExcluded(n)) && (!source.contains(n))) {
        return n;
      }
    }
    return null;
  }
  
  private Node findLeavingNode(List source, List target)
  {
    for (Iterator it = source.iterator(); it.hasNext();)
    {
      Node n = (Node)it.next();
      if ((this.nodeFilter.isExcluded(n)) && (!target.contains(n))) {
        return n;
      }
    }
    return null;
  }
  
  private boolean isInStartGroup(Node n)
  {
    return isAncestor(n, this.startNode);
  }
  
  /**
   * Walks parent links from dec upward and stops before the root. It is true when ancestor is dec
   * itself or any proper ancestor. A dec equal to the root yields false at once.
   */
  private boolean isAncestor(Node ancestor, Node dec)
  {
    Node current = dec;
    while (current != this.nodeFilter.getRoot()) {
      if (current == ancestor) {
        return true;
      }
      current = this.nodeFilter.getParent(current);
    }
    return false;
  }
  
  private List getNodes(RoutingNode n)
  {
    return (List)n.getAttribute(DataKeys.NODES);
  }
}
