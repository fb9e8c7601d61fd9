package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.geometry.Rectangle2;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;

/**
 * Holds the state of the edge currently being routed.
 */
public class NodeInfo
{
  private final PathSearch group;
  private final LayoutContext graph;
  private final double size;
  
  private final PathInfoMap metrics;
  private EdgeList route;
  private Edge edge;
  /**
   * Each set mirrors its list: the set rejects duplicates and answers membership, the list keeps
   * insertion order for index access. Change them only together.
   */
  private Set incomingSet;
  private Set outgoingSet;
  private List incoming;
  private List outgoing;
  /**
   * Cached bounding boxes of the lists. Null means stale; they are rebuilt on the next get.
   */
  private RoutingNode minIncoming;
  private RoutingNode minOutgoing;
  private LabelingSettings portState;
  
  private long orderIndex;
  private long orderLimit;
 
  /**
   * Creates a new instance for the specified container and the given graph.
   */
  protected NodeInfo(PathSearch group, LayoutContext graph) {
    this.group = group;
    this.graph = graph;
    Rectangle2 b = graph.getConfig().getPartition().getBounds();
    // For example, grid bounds of 300 by 200 give 500.
    size = b.getWidth() + b.getHeight();
    metrics = new PathInfoMap(graph);
  }
  
  /**
   * Gets the PathSearch that contains this instance.
   */
  public PathSearch getGroup() {
    return group;
  }
 
  /**
   * Gets the graph on which this instance operates.
   */
  public LayoutContext getGraph() {
    return graph;
  }

  /**
   * Gets a cursor over the route.
   */
  public EdgeCursor getPathEnd() {
    // Needs a route set through setRoute first.
    return route.cursor();
  }
  
  /**
   * Sets the route.
   */
  protected void setRoute(EdgeList route) {
    this.route = route;
  }
  
  /**
   * Gets the edge that is currently processed.
   */
  public Edge getEdge() {
    return edge;
  }
  
  /**
   * Sets a new edge for this instance.
   */
  protected void setEdge(Edge edge) {
    // Must run before any incoming or outgoing method. It refills both lists from the grid cells
    // of the edge's ends and drops the cached minima.
    this.edge = edge;
    incoming = new ArrayList(graph.getConfig().getPartition().getNodesIn(graph.getGraph().getRectangle(edge.getSource())));
    incomingSet = new HashSet(incoming);
    minIncoming = null;
    
    outgoing = new ArrayList(graph.getConfig().getPartition().getNodesIn(graph.getGraph().getRectangle(edge.getTarget())));
    outgoingSet = new HashSet(outgoing);
    minOutgoing = null;
    
    portState = graph.getConfig().getSettings(edge); 
  }
  
  /**
   * Gets the settings of the currently processed edge.
   */
  public LabelingSettings getPortState() {
    return portState;
  }

  
  /**
   * Gets the number of incoming segments for this node.
   */
  public int incomingCount() {
    return incoming.size();
  }
  
  /**
   * Adds a new incoming segment.
   */
  public void addIncoming(RoutingNode incoming) {
    // A duplicate is ignored and keeps the cached minimum valid.
    if (incomingSet.add(incoming)) { 
      this.incoming.add(incoming);
      this.minIncoming = null;
    }
  }
  
  /**
   * Gets a specific incoming segment.
   */
  public RoutingNode getIncoming(int i) {
    return (RoutingNode)incoming.get(i);
  }
  
  /**
   * Gets whether a specific segment is incoming.
   */
  public boolean hasIncoming(RoutingNode node) {
    return incomingSet.contains(node);
  }
  
  /**
   * Gets the node that holds the minimum of all incoming segments.
   */
  public RoutingNode getMinIncoming() {
    if (minIncoming == null)
      minIncoming = findMinimum(incoming);
    return minIncoming;
  }


  /**
   * Gets the number of outgoing segments for this node.
   */
  public int outgoingCount() {
    return outgoing.size();
  }

  
  /**
   * Adds a new outgoing segment.
   */
  public void addOutgoing(RoutingNode outgoing) {
    if (outgoingSet.add(outgoing)) { 
      this.outgoing.add(outgoing);
      this.minOutgoing = null;
    }
  }
  
  /**
   * Gets a specific outgoing segment.
   */
  public RoutingNode getOutgoing(int i) {
    return (RoutingNode)outgoing.get(i);
  }
  
  /**
   * Gets whether a specific segment is outgoing.
   */
  public boolean hasOutgoing(RoutingNode node) {
    return outgoingSet.contains(node);
  }
  
  /**
   * Gets the node that holds the minimum of all outgoing segments.
   */
  public RoutingNode getMinOutgoing() {
    if (minOutgoing == null)
      minOutgoing = findMinimum(outgoing);
    return minOutgoing;
  }


  /**
   * Returns a new node spanning the bounding box of the list, not a member of it. For example,
   * nodes over x 0 to 10 and 5 to 20 give x 0 and width 20. An empty list gives corners of
   * Double.MAX_VALUE and sizes overflowing to negative infinity.
   */
  private RoutingNode findMinimum(List list) {

	  final boolean cancelled=PolylineRouter.cancelled;
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;

    for (Iterator it = list.iterator(); it.hasNext();) {
    
    	// The flag is read once on entry; when it is set, the first element itself is returned.
    	if (cancelled) return (RoutingNode) it.next();
    	
    	RoutingNode node = (RoutingNode)it.next();
    	
      minX = Math.min(minX, node.getMinX());
      maxX = Math.max(maxX, node.getMaxX());
      minY = Math.min(minY, node.getMinY());
      maxY = Math.max(maxY, node.getMaxY());
      
      if (cancelled) break;

    }
    
    return new RoutingNode(minX, minY, maxX - minX, maxY - minY, null);
  }

  /**
   * Gets the sum of the graph's width and height.
   */
  double getSize()
  {
    return size;
  }
  

  /**
   * Gets the PathInfoMap of this instance.
   */
  public PathInfoMap getMetrics() {
    return metrics;
  }
  

  /**
   * Sets the order index.
   */
  void setOrderIndex(long orderIndex) {
    this.orderIndex = orderIndex;
  }

  /**
   * Gets the order index of this instance
   */
  long getOrderIndex() {
    return orderIndex;
  }
  

  /**
   * Sets the order limit.
   */
  void setOrderLimit(long orderLimit) {
    this.orderLimit = orderLimit;
  }
  
  /**
   * Gets the order limit.
   */
  long getOrderLimit() {
    return orderLimit;
  }
}
