/*
 * Routes a single edge between two nodes, given edge sets, a minimum stub length and port bounds,
 * and returns an int.
 */
package app.layout.flow;

import java.util.ArrayList;

import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;

public interface EdgeRouter {
	int routeEdge(Graph graph, Node source, Node target, EdgeSet morphEdges,
			EdgeSet bundleEdges, int minStubLength,
			ArrayList sourcePortBounds, ArrayList targetPortBounds,
			EdgeSet edgeInFront, EdgeSet edgeBehind);
}
