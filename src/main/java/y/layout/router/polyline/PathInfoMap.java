/*
 * Caches EdgeSegment objects by RoutePath key and by edge. It keeps three edge maps: explicit
 * infos, pending infos built on demand, and the edge-to-key links. infoFor always returns an
 * object and creates one for an unknown key. getOrCreateInfo may return null. putInfo registers an
 * info under its edge and, when it has a path, under that key too. The dirty flag is only stored
 * here.
 */
package y.layout.router.polyline;

import java.util.HashMap;

import y.graph.Edge;
import y.graph.EdgeSet;
import y.util.Maps;

public class PathInfoMap
{
  private final HashMap infoByKey;
  
  private final EdgeSet nodeToEdge;
  
  private final EdgeSet edgeToInfo;
  
  private final LayoutContext context;
  
  private boolean dirty;
  
  private final EdgeSet pendingInfo;
  
  public PathInfoMap(LayoutContext context)
  {
    this.context = context;
    this.nodeToEdge = Maps.createEdgeSet();
    this.infoByKey = new HashMap();
    this.edgeToInfo = Maps.createEdgeSet();
    this.pendingInfo = Maps.createEdgeSet();
  }
  
  public EdgeSegment infoFor(RoutePath key)
  {
    EdgeSegment ret = (EdgeSegment)this.infoByKey.get(key);
    if (ret == null)
    {
      ret = new EdgeSegment(key, this.context);
      this.infoByKey.put(key, ret);
    }
    return ret;
  }
  
  /**
   * Lookup order: the edge's key first, creating the info for it if missing; then an explicitly
   * stored info; then, for edges not ignored by the configuration, a pending info. A new pending
   * info is created only for routable edges and is kept only if it has at least one segment; if it
   * carries a path, it is also linked under that key. Ignored, unroutable or segment-less edges
   * give null.
   */
  public EdgeSegment getOrCreateInfo(Edge edge)
  {
    RoutePath key = getNode(edge);
    EdgeSegment ret = null;
    if (key != null)
    {
      ret = (EdgeSegment)this.infoByKey.get(key);
      if (ret == null)
      {
        ret = new EdgeSegment(key, this.context);
        this.infoByKey.put(key, ret);
      }
    }
    else if (this.edgeToInfo.get(edge) != null)
    {
      ret = (EdgeSegment)this.edgeToInfo.get(edge);
    }
    else if (!this.context.getConfig().isIgnored(edge, edge.getGraph()))
    {
      ret = (EdgeSegment)this.pendingInfo.get(edge);
      if ((ret == null) && (PolylineRouter.isRoutable(edge, this.context.getGraph())))
      {
        EdgeSegment cached = new EdgeSegment(edge, this.context);
        if (cached.getSegmentCount() > 0)
        {
          ret = cached;
          this.pendingInfo.put(edge, ret);
          if (ret.path != null)
          {
            this.nodeToEdge.put(edge, ret.path);
            this.infoByKey.put(ret.path, ret);
          }
        }
      }
    }
    return ret;
  }
  
  public void putNode(Edge edge, RoutePath key)
  {
    this.nodeToEdge.put(edge, key);
  }
  
  public RoutePath getNode(Edge edge)
  {
    return (RoutePath)this.nodeToEdge.get(edge);
  }
  
  void putInfo(Edge edge, EdgeSegment info)
  {
    this.edgeToInfo.put(edge, info);
    RoutePath key = info.path;
    if (key != null)
    {
      this.infoByKey.put(key, info);
      this.nodeToEdge.put(edge, key);
    }
  }
  
  boolean isDirty()
  {
    return this.dirty;
  }
  
  void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }
}
