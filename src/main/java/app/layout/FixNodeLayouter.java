package app.layout;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Layout stage implementation that supports keeping the position of
 * certain nodes fixed.<br>
 * A reference point of the set of fixed nodes will be fixed also. This is
 * achieved by computing the point using the current node positions before and
 * after delegation to the next layouterKeys. The graph is then translated by
 * the offset computed by the old and new point.<br>
 * The location of the bounding box containing all fixed nodes is not
 * necessarily the same at all times.
 */
public class FixNodeLayouter extends AbstractLayoutStage
{
  /**
   * A node counts as fixed only where this map's getBool returns true.
   */
  public static final Object FIXED_NODE_KEY = "y.layout.FixNodeLayoutStage.FIXED_NODE_DPKEY";

  // policies defining which point of the bounding box is kept
  public static final byte POLICY_CENTER = 1;
  public static final byte POLICY_TOP_LEFT = 2;
  public static final byte POLICY_TOP_RIGHT = 3;
  public static final byte POLICY_BOTTOM_RIGHT = 4;
  public static final byte POLICY_BOTTOM_LEFT = 5;
  
  /**
   * By default the center of the fixed bounds is kept in place.
   */
  private byte policy = POLICY_CENTER;
  private boolean fixCoordinates,
                  fixRoutes;

  /**
   * Creates a new instance with <code>null</code> core.
   */
  public FixNodeLayouter()
  {
    super();
  }

  /**
   * Creates a new instance of this class with the given
   * <code>LayouterKeys</code>.
   * 
   * @param child The given <code>LayouterKeys</code>.
   */
  public FixNodeLayouter(LayouterKeys child)
  {
    super(child);
  }

  /**
   * Gets the policy controlling the way the reference point of the fixed
   * nodes is computed.
   * 
   * @return One of the constants defined in this class.
   */
  public byte getPolicy()
  {
    return policy;
  }

  /**
   * Sets the policy controlling the way the reference point of the fixed
   * nodes is computed.
   * 
   * @param policy One of the constants
   * {@link #POLICY_TOP_LEFT},
   * {@link #POLICY_TOP_RIGHT},
   * {@link #POLICY_BOTTOM_RIGHT},
   * {@link #POLICY_BOTTOM_LEFT} or
   * {@link #POLICY_CENTER}
   */
  public void setPolicy(byte policy)
  {
    // Only the five policy constants are accepted. Any other value throws and keeps the previous
    // policy.
    switch(policy){
      case POLICY_CENTER:
      case POLICY_TOP_LEFT:
      case POLICY_TOP_RIGHT:
      case POLICY_BOTTOM_LEFT:
      case POLICY_BOTTOM_RIGHT:
        this.policy = policy;
        break;
      default:
        throw new IllegalArgumentException("Invalid policy: "+policy);
    }
  }

  /**
   * Gets whether or not the edges connecting two fixed nodes should be 
   * included in the computation of the node set's bounding box.
   * 
   * @return true if the edges connecting two fixed nodes are included
   */
  public boolean isFixCoordinates() {
    return fixCoordinates;
  }
  
  /**
   * Specifies whether or not the edges connecting two fixed nodes should be 
   * included in the computation of the node set's bounding box.
   * 
   * @param fixCoordinates true if the edges connecting two fixed nodes should be included
   */
  public void setFixCoordinates(boolean fixCoordinates) {
    this.fixCoordinates = fixCoordinates;
  }
 
  /**
   * Gets the edge path flag passed on to the bounds computation of the
   * fixed nodes.
   * 
   * @return true if the edgepaths are included.
   */
  public boolean isFixRoutes() {
    return fixRoutes;
  }
  
  /**
   * Specifies the edge path flag passed on to the bounds computation of the
   * fixed nodes.
   * 
   * @param fixRoutes true if the edgepaths should be included
   */
  public void setFixRoutes(boolean fixRoutes) {
    this.fixRoutes = fixRoutes;
  }

  /**
   * @param graph The given graph.
   * @return Whether this class and the contained child core can layout the
   * given graph.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  /**
   * Delegates the layout of the graph to the contained child core. Before
   * delegating the layout, the reference point of the set of fixed nodes is
   * calculated. After delegating, the point is calculated again. The entire
   * graph is then translated by the difference of the points.
   * 
   * @param graph The given graph.
   */
  public void doLayout(LayoutGraph graph)
  {
    final DataMap fixMap = graph.getDataMap(FIXED_NODE_KEY);
    // Without the map, the child layout runs and the graph is not translated.
    if(fixMap == null){
      // no fixed nodes, just do the layout
      doLayoutCore(graph);
      return;
    }

    // collect nodes that are fixed
    NodeList fixedNodes = new NodeList();
    // The same node list is measured before and after the layout, so both reference points
    // describe the same nodes.
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if(fixMap.getBool(nc.node())) {
        fixedNodes.add(nc.node());
      }
    }

    // compute reference point before layout
    Point2 start = getFixedBounds(graph, fixedNodes);

    // The child layout runs between the two measurements. Its movement of the fixed nodes is what
    // gets undone.
    doLayoutCore(graph);

    // compute reference point after layout
    Point2 end = getFixedBounds(graph, fixedNodes);

    // With no fixed nodes, computeBounds returns width and height -1. getFixedPoint then gives
    // null, so no translation happens.
    if(start != null && end != null) {
      // translate model to ensure start point equals end point
      double dx = start.getX() - end.getX();
      double dy = start.getY() - end.getY();
      // translate the graph
      EdgeRouteUtils.moveInnerEdges(graph, graph.nodes(), dx, dy);
    }
  }

  /**
   * Calculates the reference point of the bounding rectangle of the given set
   * of nodes.
   * 
   * @param graph The graph containing the nodes.
   * @param fixedNodes The set of fixed nodes.
   * @return The reference point of the bounding rectangle of the given nodes.
   */
  protected Point2 getFixedBounds(LayoutGraph graph, NodeList fixedNodes)
  {
    return getFixedPoint(computeBounds(graph, fixedNodes));
  }

  /**
   * Returns a point that can be the base of this stage's layout computations,
   * i.e. the graph is moved such that this point stays at
   * the same position during the layout process.
   * <p>
   * Based on <code>computeBounds(LayoutGraph, NodeList)</code> and the
   * policy set by
   * {@link #setPolicy(byte) setPolicy(byte)} this method determines a stable point.<br>
   * E.g. by default it would be the center point of the rectangle described by
   * the bounds.
   * </p>
   * 
   * @param bounds The bounds of the fixed nodes.
   * @return A point that is kept in place by the layout.
   * Returns <code>null</code> if the given bounds are <code>null</code> or
   * the rectangle in the bounds describes not a usual rectangle
   * (width &lt; 0 || height &lt; 0).
   * @see #doLayout(LayoutGraph)
   */
  protected Point2 getFixedPoint(final Rectangle2D bounds)
  {
    // Zero width or height is still valid, so a single point yields a reference point. Only
    // negative sizes mean there are no bounds.
    if(bounds == null || bounds.getWidth() < 0.0d || bounds.getHeight() < 0.0d){
      return null;
    }else{
      byte policy = getPolicy();
      switch(policy){
        case POLICY_CENTER:
          return new Point2(bounds.getCenterX(),bounds.getCenterY());
        case POLICY_TOP_LEFT:
          return new Point2(bounds.getX(),bounds.getY());
        case POLICY_TOP_RIGHT:
          // For example, bounds (10,20,30,40) give (40,20) here and (40,60) for the bottom right.
          return new Point2(bounds.getX()+bounds.getWidth(),bounds.getY());
        case POLICY_BOTTOM_RIGHT:
          return new Point2(bounds.getX()+bounds.getWidth(),bounds.getY()+bounds.getHeight());
        case POLICY_BOTTOM_LEFT:
          return new Point2(bounds.getX(),bounds.getY()+bounds.getHeight());
        default:
          throw new IllegalArgumentException("Invalid policy: "+policy);
      
      }
    }
  }

  /**
   * Computes the bounding rectangle of the given set of nodes. <br>
   * If <code>isFixCoordinates</code> is set, the bounds of
   * edges associated with two fixed nodes will be part of the fixed bounds
   * too. 
   * 
   * @param graph the given graph
   * @param fixedNodes The fixed nodes to base the computation on.
   * @return the bounds of the nodes and optionally their connecting edges.
   */
  protected Rectangle2D computeBounds(final LayoutGraph graph, final NodeList fixedNodes) {
    if(fixedNodes.isEmpty()) {
      // Width and height of -1 mark the empty set. getFixedPoint turns this into null.
      return new Rectangle2D.Double(0, 0, -1, -1);
    }
    EdgeList edges = new EdgeList();
    if(isFixCoordinates()) {
      // The set gives constant-time membership tests for both ends of each edge.
      Set nodeSet = new HashSet(fixedNodes);
      Set visited = new HashSet();
      // add the edges between fixed nodes to a list, duplicates are avoided 
      for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // The visited set keeps an edge from being added to the list twice.
        if(visited.add(e)) {
          // A self-loop on a fixed node counts, since both of its ends are in the set.
          if(nodeSet.contains(e.source()) && nodeSet.contains(e.target())) {
            // collect edges that are connected to two fixed nodes
            edges.add(e);
          }
        }
      }
    }
    // Without fixCoordinates the edge list is empty, so only the node bounds count.
    return EdgeRouteUtils.graphBounds(graph, fixedNodes.nodes(), edges.edges(), isFixRoutes());
  }

}
