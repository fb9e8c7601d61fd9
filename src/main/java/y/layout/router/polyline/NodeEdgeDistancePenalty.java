/*
 * Adds a penalty to path steps that bring the routed edge too near nodes other than its own source
 * and target. onLayoutBound reads the penalty and, only when it is above zero, caches the edge's
 * end nodes, the minimal outgoing bounds and the edge's index entry; reset clears them.
 * computeCost checks a step together with its successor, and computeSegmentCosts checks a step
 * against a prospective target. Both work on node lists stored on routing nodes and skip nodes the
 * containment map reports as grouped.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.geometry.Rectangle2;
import app.layout.NodeHalo;
import app.layout.PortConstraint2;
import layout.grouping.ContainmentMap;
import y.graph.Edge;
import y.graph.Node;

/**
 * Punishes routings which create edges that run too close next to nodes.
 */
class NodeEdgeDistancePenalty extends RouterBase {

  private double penalty;
  private Node sourceNode;
  private Node targetNode;
  private Rectangle2 bounds;
  private ContainmentMap containment;
  private boolean active;
  private EdgeIndex edgeIndex;
  
  protected void reset() {
    super.reset();
    sourceNode = null;
    targetNode = null;
    bounds = null;
    containment = null;
    edgeIndex = null;
  }

  protected void setContext(LayoutContext context) {
    super.setContext(context);
    containment = context.getLookup();
  }
  
  protected void onLayoutBound(NodeInfo layout) {
    super.onLayoutBound(layout);
    penalty = layout.getPortState().getPenaltySettings().getNodeDistancePenalty();
    active = penalty > 0d;
    if(active) {
      Edge edge = getLayout().getEdge();
      sourceNode = edge.getSource();
      targetNode = edge.getTarget();
      bounds = layout.getMinOutgoing().getBounds();
      edgeIndex = getContext().getEdgeInfo(edge);
    }
  }
  
  /**
   * Two independent checks each add the full penalty, so with a penalty of 3 a step scores 0, 3 or
   * 6; a step without a successor scores 0.
   */
  protected double computeCost(PathStep step) {
    double penalty = 0;
    
    if(active && step.getNext() != null) {
      if(hasCloseOtherNode(step.getNode())) {
        penalty += this.penalty;
      }
      if(isTooCloseToNode(step.getNext(), step.getNode())) {
        penalty += this.penalty;
      }
    }
    
    return penalty;
  }

  /**
   * Only the first ungrouped node other than the edge's ends is tested; it counts as close when it
   * touches neither a port constraint's bounds nor the enlarged minimal outgoing bounds.
   */
  private boolean hasCloseOtherNode(RoutingNode node) {
    List nodes = getNodes(node);
    Node otherNode = null;
    for(Iterator it = nodes.iterator(); it.hasNext();) {
      Node tmp = (Node) it.next();
      if (!containment.isGrouped(tmp) && tmp != sourceNode && tmp != targetNode) {
        otherNode = tmp;
        break;
      }
    }
    return otherNode != null && !overlapsAnyEdge(otherNode) && !overlapsBounds(otherNode);
  }

  void computeSegmentCosts(PathStep step, RoutingNode target, CellBorder[] edges, EdgeRouteState[] routes, double[] costs, double[] orthogonalCosts) {
    double penalty = 0;
    if(active && isTooCloseToNode(step, target)) {
      penalty = this.penalty;
    }
    if(penalty > 0) {
      Arrays.fill(costs, penalty);
    }
    configureDouble("punish minimal node to edge distance", penalty, false);
  }

  /**
   * A target node not shared with the step's node and clear of those areas decides at once;
   * otherwise an unrelated node of the step's node counts only if it lies in those areas and the
   * path has left both end sides.
   */
  private boolean isTooCloseToNode(PathStep step, RoutingNode target) {
    RoutingNode node = step.getNode();
    
    List nodes = getNodes(node);
    List adjacent = getAdjacentNodes(node);
    List targetNodes = getNodes(target);
    
    Node candidate = findCandidateNode(nodes, targetNodes, adjacent);
    boolean isCandidateNearby = candidate != null && !overlapsBounds(candidate) && !overlapsAnyEdge(candidate);
    if(isCandidateNearby) {
      return true;
    }
    
    Node otherNode = findUnrelatedNode(nodes, targetNodes, getAdjacentNodes(target));
    return otherNode != null && (overlapsBounds(otherNode) || overlapsAnyEdge(otherNode)) && avoidsEndpoints(step);
  }
  
  // true if the path following the given step leaves both the source side and the target side
  private boolean avoidsEndpoints(PathStep step) {
    // onSourcePort stays true only while each visited node passes hasIncoming or lists the source
    // node, onTargetPort likewise with hasOutgoing and the target node; the walk ends when both
    // are false, the path ends or an abort is requested, and the flags are returned as they stand.
    boolean onSourcePort = true;
    boolean onTargetPort = true;
    NodeInfo layout = getLayout();
    
    PathStep current = step;
    while(!(!onSourcePort && !onTargetPort) && current != null) {
      RoutingNode currentNode = current.getNode();
      onSourcePort &= layout.hasIncoming(currentNode) || getNodes(currentNode).contains(sourceNode);
      onTargetPort &= layout.hasOutgoing(currentNode) || getNodes(currentNode).contains(targetNode);
      current = current.getNext();
      if(abortRequested) {
        break;
      }
    }
    return !onSourcePort && !onTargetPort;
  }
  
  private boolean overlapsBounds(Node otherNode) {
    return intersectsNodeBounds(bounds, otherNode);  
  }
  
  private boolean overlapsAnyEdge(Node otherNode) {
    List constraints = edgeIndex.getPortConstraints(false);
    // With no port constraints there is nothing to overlap, so the answer is false.
    if(constraints.isEmpty()) {
      return false;
    }
    // Unlike intersectsNodeBounds, the node's plain rectangle is used here, without margin or
    // halo.
    Rectangle2 otherBounds = getContext().getGraph().getRectangle(otherNode);
    for(Iterator it = constraints.iterator(); it.hasNext();) {
      PortConstraint2 edge = (PortConstraint2) it.next();
      if(Rectangle2.intersects(otherBounds, edgeIndex.getBounds(edge, false))) {
        return true;
      }
    }
    return false;
  }
  
  private boolean intersectsNodeBounds(Rectangle2 lane, Node node) {
    double buffer = getContext().getConfig().getMargin();
    Rectangle2 nodeBounds = getContext().getGraph().getRectangle(node);
    NodeHalo insets = NodeHalo.getHalo(getContext().getGraph(), node);
    // Grows the node by the margin plus its halo on each side; x=10, y=20, w=30, h=40 with margin
    // 5 and halo left 2, right 3, top 1, bottom 4 gives x=3, y=14, w=45, h=55.
    Rectangle2 bounds = new Rectangle2(
        nodeBounds.getX() - buffer - insets.left, 
        nodeBounds.getY() - buffer - insets.top, 
        nodeBounds.getWidth() + (buffer * 2) + insets.left + insets.right, 
        nodeBounds.getHeight() + (buffer * 2) + insets.top + insets.bottom);
    return Rectangle2.intersects(bounds, lane);
  }

  private Node findCandidateNode(List nodes, List targetNodes, List adjacentNodes) {
    for(Iterator it = targetNodes.iterator(); it.hasNext();) {
      Node tmp = (Node) it.next();
      // A node already shared with the step's node is skipped; an adjacent one is accepted only
      // when the adjacency list also holds the source node and the target lists more than one
      // node.
      if(!containment.isGrouped(tmp) && !nodes.contains(tmp)) {
        if(!adjacentNodes.contains(tmp)) {
          return tmp;
        }
        else {
          if(adjacentNodes.contains(sourceNode) && targetNodes.size() > 1) {
            return tmp;
          }
        }
      }
    }
    return null;
  }
  
  private Node findUnrelatedNode(List nodes, List targetNodes, List adjacentNodes) {
    for(Iterator it = nodes.iterator(); it.hasNext();) {
      Node tmp = (Node) it.next();
      // Returns the first ungrouped node that neither the target's node list nor its adjacency
      // list mentions.
      if(!containment.isGrouped(tmp) && !targetNodes.contains(tmp) && !adjacentNodes.contains(tmp)) {
        return tmp;
      }
    }
    return null;
  }

  private List getNodes(RoutingNode node) {
    return (List) node.getAttribute(DataKeys.NODES);
  }
  
  private List getAdjacentNodes(RoutingNode node) {
    return (List) node.getAttribute(DataKeys.OTHER_NODES);
  }

 }
