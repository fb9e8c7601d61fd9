/*
 * Route provider that also routes edge lists within pending bounds, looks up edges per owner, and
 * finishes.
 */
package y.layout.router.polyline;

import java.util.List;
import app.geometry.Rectangle2;

public interface RouterPlugin extends RouteProvider {

   void routeEdges(List edges, Rectangle2 pendingEdgesBounds);

   List getEdgesOf(RoutingNode d);

   List getEdgesFor(BoundsOwner d);

   void finish();
}
