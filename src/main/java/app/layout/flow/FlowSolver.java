package app.layout.flow;

import java.util.ArrayList;

import graph.algorithms.MinCostFlow2;
import app.cursor.AbstractDataReader;
import app.cursor.GraphEditor;
import y.util.Maps;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;

/**
 * A flow strategy that solves a min cost flow problem.
 */
public class FlowSolver implements EdgeRouter {

	public int routeEdge(Graph flow, final Node source, final Node target, EdgeSet demands, EdgeSet costAssignment, final int sumFlow, final ArrayList flowPaths, ArrayList newPaths, EdgeSet costs, EdgeSet capacities) {
		GraphEditor delFlow = new GraphEditor(flow);

		// assign each path's position to its first edge and hide its other edges
		EdgeSet costAssignment_ = Maps.createEdgeSet();
		// Each path keeps only its first edge visible, carrying the path's position in
		// costAssignment_; the rest are hidden. Every path needs a non-empty edge array, or np[0]
		// fails.
		for (int i = 0; i < flowPaths.size(); i++) {
			EdgePath path = ((EdgePath) flowPaths.get(i));
			Edge[] np = path.getNodes();
			costAssignment_.setInt(np[0], path.getPosition());
			for (int p = 1; p < np.length; p++) {//we start walking with index 1.
				delFlow.hide(np[p]);
			}
		}
		
		y.graph.NodeMap flowDiffs = Maps.createNodeMap();
		int totalFlow = MinCostFlow2.minCostFlowDefault(flow, costAssignment_, demands, new AbstractDataReader() {
			public int getInt(Object data) {
				// Supply per node: the source gives sumFlow, the target takes it back, every other
				// node balances. With sumFlow 5: 5, -5 and 0.
				if (source.equals(data)) {
					// sources -> flow
					return sumFlow;
				} else if (target.equals(data)) {
					return -sumFlow;
				}
				return 0;
			}
		}, costAssignment, flowDiffs);
		
		// restore the hidden edges
		delFlow.restoreAll();

		return totalFlow;
	}

}
