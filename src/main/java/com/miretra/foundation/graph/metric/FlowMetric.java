package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.flow.MaxFlow;
import com.miretra.foundation.graph.flow.PathFinder;

/**
 * Calculates the graph's flow value. See PathFinder and MaxFlow.
 */
public class FlowMetric implements GraphMetric {

	public Number evaluate(Graph g) {
		// Returns the value of the solved maximum flow, always as a Double.
		return new Double(new MaxFlow(g, PathFinder.getInstance()).solve().getValue());
	}
}
