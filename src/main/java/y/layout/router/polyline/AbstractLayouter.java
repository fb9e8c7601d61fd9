package y.layout.router.polyline;

import java.util.List;

/**
 * Base of the plugins that take part in a routing run through the {@link PathLayerManager}: at
 * the start of a run they receive the context and the manager, whose obstacles and cells they
 * read and add to; the path events of the cells do nothing unless a plugin overrides them.
 */
abstract class AbstractLayouter implements RouteListener {

  private PathLayerManager layerManager;

  public void onLayout(final LayoutContext context, final PathLayerManager layerManager) {
    this.layerManager = layerManager;
  }

  /** The manager of the obstacles and cells of the current run. */
  protected PathLayerManager getLayerManager() {
    return layerManager;
  }

  public void finish() {
    layerManager = null;
  }

  public void onPathAdded(final RoutingNode node) {
  }

  public void onPathUpdated(final RoutingNode node, final List nodes) {
  }

  public void onPathRemoved(final RoutingNode node) {
  }
}
