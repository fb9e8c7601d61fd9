/*
 * Drives one routing run and relays path events to registered listeners. layout stores the
 * context, takes the largest edge distance and subscribes to the provider when it is observable.
 * It then lets each RouteListener register entries, computes padded overall bounds and hands the
 * ordered entries to the provider. Path events reach listeners newest first. onPathAdded first
 * gives the path a ChannelRouter built from the stored depth and grid, so it relies on layout
 * having run. dispose undoes layout in reverse and clears all entries.
 */
package y.layout.router.polyline;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import app.geometry.Rectangle2;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;

public class PathLayerManager
  implements RouteProvider, PathObservable, PathObservable.PathListener
{
  static final double MARGIN = 100.0D;
  
  private final List listeners;
  
  private final HashMap boundsMap;
  
  /**
   * Entries kept in insertion order; boundsMap indexes the same entries by owner, and a repeated
   * owner replaces the map entry while both stay in this list.
   */
  private final ArrayList orderedBounds;
  
  private LayoutContext graph;
  
  private final RouterPlugin provider;
  
  private double maxDepth;
  
  public PathLayerManager(RouterPlugin provider)
  {
    this.provider = provider;
    this.orderedBounds = new ArrayList();
    this.listeners = new ArrayList();
    this.boundsMap = new HashMap();
  }
  
  protected RouterPlugin getProvider()
  {
    return this.provider;
  }
  
  public void addListener(PathObservable.PathListener listener)
  {
    this.listeners.add(listener);
  }
  
  public void removeListener(PathObservable.PathListener listener)
  {
    this.listeners.remove(listener);
  }
  
  /**
   * computeMaxDepth reads the context through the field, so the assignment must come first.
   */
  public void layout(LayoutContext context)
  {
    boolean abort = RouterBase.abortRequested;
    this.graph = context;
    
    this.maxDepth = computeMaxDepth();
    if ((this.provider instanceof PathObservable)) {
      ((PathObservable)this.provider).addListener(this);
    }
    for (int i = 0; i < this.listeners.size(); i++)
    {
      if (abort) {
        break;
      }
      if ((this.listeners.get(i) instanceof RouteListener)) {
        ((RouteListener)this.listeners.get(i)).onLayout(context, this);
      }
    }
    Rectangle2 bounds = computeBounds(context.getGraph(), this.orderedBounds);
    this.provider.routeEdges(this.orderedBounds, bounds);
  }
  
  /**
   * Starts from the bounds of all nodes plus the edges not ignored by the configuration.
   * Rectangle2D.union then grows it in place with every entry's rectangle, and MARGIN is added on
   * each side. For example, a union at 0,0 of 50 by 40 becomes -100,-100 of 250 by 240.
   */
  Rectangle2 computeBounds(LayoutGraph graph, List orderedBounds)
  {
    boolean abort = RouterBase.abortRequested;
    Rectangle2D nodeBounds = null;
    
    EdgeList edges = new EdgeList();
    PolylineRouter config = this.graph.getConfig();
    
    EdgeCursor tmp = graph.edgeCursor();
    while (tmp.valid())
    {
      Edge edge = tmp.edge();
      if (!config.isIgnored(edge, graph)) {
        edges.add(edge);
      }
      tmp.next();
      if (abort) {
        break;
      }
    }
    nodeBounds = EdgeRouteUtils.boundsOfNodesAndEdges(graph, graph
      .nodes(), edges.edges());
    for (Iterator it = orderedBounds.iterator(); it.hasNext();)
    {
      BoundsOwner c = (BoundsOwner)it.next();
      Rectangle2 nodeBox = c.getBounds();
      if (abort) {
        return nodeBox;
      }
      Rectangle2D.union(nodeBounds, new Rectangle2D.Double(nodeBox
        .getX(), nodeBox.getY(), nodeBox.getWidth(), nodeBox
        .getHeight()), nodeBounds);
      if (abort) {
        break;
      }
    }
    return new Rectangle2(nodeBounds.getX() - 100.0D, nodeBounds.getY() - 100.0D, nodeBounds.getWidth() + 200.0D, nodeBounds.getHeight() + 200.0D);
  }
  
  public List getNodesOf(RoutingNode n)
  {
    return this.provider.getNodesOf(n);
  }
  
  /**
   * Keeps only entries whose owner is a Node; a null or empty entry list yields an empty result.
   */
  public List getYNodes(RoutingNode n)
  {
    boolean abort = RouterBase.abortRequested;
    List info = this.provider.getEdgesOf(n);
    List result = new ArrayList();
    if (info != null)
    {
      if (!info.isEmpty()) {
        for (Iterator it = info.iterator(); it.hasNext();)
        {
          BoundsOwner c = (BoundsOwner)it.next();
          if ((c.getOwner() instanceof Node))
          {
            if (abort) {
              return result;
            }
            result.add(c.getOwner());
            if (abort) {
              break;
            }
          }
        }
      }
    }
    return result;
  }
  
  public List getChildren(RoutingNode node)
  {
    return this.provider.getEdgesOf(node);
  }
  
  /**
   * Only nodes registered through addEntry are known; any other node raises
   * IllegalArgumentException.
   */
  public List getInfoFor(Node n)
  {
    BoundsOwner c = (BoundsOwner)this.boundsMap.get(n);
    if (c != null) {
      return this.provider.getEdgesFor(c);
    }
    throw new IllegalArgumentException("Unknown node");
  }
  
  public List getNodesIn(Rectangle2 bounds)
  {
    return this.provider.getNodesIn(bounds);
  }
  
  public Rectangle2 getBounds()
  {
    return this.provider.getBounds();
  }
  
  /**
   * Listeners are finished before the provider subscription is dropped, and the provider is
   * finished last, after all entries are cleared.
   */
  public void dispose()
  {
    boolean abort = RouterBase.abortRequested;
    for (int i = 0; i < this.listeners.size(); i++)
    {
      if (abort) {
        break;
      }
      if ((this.listeners.get(i) instanceof RouteListener)) {
        ((RouteListener)this.listeners.get(i)).finish();
      }
    }
    if ((this.provider instanceof PathObservable)) {
      ((PathObservable)this.provider).removeListener(this);
    }
    this.graph = null;
    this.boundsMap.clear();
    this.orderedBounds.clear();
    this.provider.finish();
  }
  
  public void onPathUpdated(RoutingNode node, List edges)
  {
    boolean abort = RouterBase.abortRequested;
    for (int i = this.listeners.size() - 1; i >= 0; i--)
    {
      ((PathObservable.PathListener)this.listeners.get(i)).onPathUpdated(node, edges);
      if (abort) {
        break;
      }
    }
  }
  
  public void onPathRemoved(RoutingNode node)
  {
    boolean abort = RouterBase.abortRequested;
    for (int i = this.listeners.size() - 1; i >= 0; i--)
    {
      ((PathObservable.PathListener)this.listeners.get(i)).onPathRemoved(node);
      if (abort) {
        break;
      }
    }
  }
  
  public void onPathAdded(RoutingNode node)
  {
    boolean abort = RouterBase.abortRequested;
    ChannelRouter channels = new ChannelRouter(node, this.maxDepth, this.graph
      .getConfig().getGrid());
    
    node.setParentGroup(channels);
    for (int i = this.listeners.size() - 1; i >= 0; i--)
    {
      ((PathObservable.PathListener)this.listeners.get(i)).onPathAdded(node);
      if (abort) {
        break;
      }
    }
  }
  
  /**
   * Largest distance setting over the graph's edge list, not filtered by isIgnored; 0 when there
   * are no edges.
   */
  private double computeMaxDepth()
  {
    boolean abort = RouterBase.abortRequested;
    double maxDepth = 0.0D;
    PolylineRouter config = this.graph.getConfig();
    
    EdgeCursor tmp = this.graph.getGraph().getEdgeList().getEdges();
    while (tmp.valid())
    {
      double depth = config.getSettings(tmp.edge()).getDistance();
      maxDepth = Math.max(maxDepth, depth);
      tmp.next();
      if (abort) {
        break;
      }
    }
    return maxDepth;
  }
  
  public BoundsOwner addEntry(Rectangle2 bounds, Object o)
  {
    BoundsOwner bc = new BoundsOwner(bounds, o);
    this.boundsMap.put(o, bc);
    this.orderedBounds.add(bc);
    return bc;
  }
  
  public BoundsOwner getEntry(Object owner)
  {
    return (BoundsOwner)this.boundsMap.get(owner);
  }
}
