package y.layout.router.polyline;

import java.util.List;

/**
 * callback receiving a path step, a routing node, an adjacency, a list and node info.
 */
public interface EdgeRouteVisitor {
	void visit(PathStep path, RoutingNode node, CellBorder edge, List annotations, NodeInfo layerManager);
}
