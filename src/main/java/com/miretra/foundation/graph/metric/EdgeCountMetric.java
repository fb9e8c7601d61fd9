/*
 * Reports the graph's edge count as an Integer metric value.
 */
package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Graph;

public class EdgeCountMetric implements GraphMetric {

	public Number evaluate(Graph g) {
		return new Integer(g.getEdges().size());
	}
}
