package y.layout.router.polyline;

import java.util.List;

/**
 * RouteListener extends PathListener, so a route listener can be registered here as well.
 */
public interface PathObservable
{
  /**
   * Adds a path listener.
   * @param listener the listener to add
   */
  void addListener(PathListener listener);

  /**
   * Removes a path listener.
   * @param listener the listener to remove
   */
  void removeListener(PathListener listener);

  /**
   * Receives events for routing nodes of a path.
   */
  public interface PathListener
  {
    /**
     * Notifies the addition of a routing node.
     * @param node the routing node
     */
    void onPathAdded(RoutingNode node);

    /**
     * Notifies an update of a routing node.
     * @param node the routing node
     * @param nodes the updated routing nodes
     */
    void onPathUpdated(RoutingNode node, List nodes);
    
    /**
     * Notifies the removal of a routing node.
     * @param node the routing node
     */
    void onPathRemoved(RoutingNode node);
  }
}
