/*
 * Declares lookups for a routing node's nodes, the nodes in a rectangle, and overall bounds.
 */
package y.layout.router.polyline;

import java.util.List;

import app.geometry.Rectangle2;

public abstract interface RouteProvider
{
  public abstract List getNodesOf(RoutingNode node);
  
  public abstract List getNodesIn(Rectangle2 bounds);
  
  public abstract Rectangle2 getBounds();
}
