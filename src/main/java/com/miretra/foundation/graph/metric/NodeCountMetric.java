/*
 * Reports the graph's node count as an Integer metric value.
 */
package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Graph;

public class NodeCountMetric implements GraphMetric {

	public Number evaluate(Graph g) {
		return new Integer(g.getNodes().size());
	}
}
