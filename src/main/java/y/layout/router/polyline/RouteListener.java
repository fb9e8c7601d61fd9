package y.layout.router.polyline;

/**
 * Receives routing events.
 */
public interface RouteListener
    extends PathObservable.PathListener
{
  /**
   * Notifies the listener about routing information in the given context.
   * @param ctx the layout context
   * @param info the routing information
   */
  void onLayout(LayoutContext ctx, PathLayerManager info);

  /**
   * Notifies that routing is finished.
   */
  void finish();
}
