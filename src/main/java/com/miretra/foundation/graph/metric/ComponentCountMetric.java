/*
 * Counts strongly connected components of more than one node, building a new ConnectedComponents,
 * which resets node flags, on each call.
 */
package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.graphlet.ConnectedComponents;

public class ComponentCountMetric implements GraphMetric {

	public Number evaluate(Graph g) {
		return new Integer(new ConnectedComponents(g).getComponentCount());
	}
}
