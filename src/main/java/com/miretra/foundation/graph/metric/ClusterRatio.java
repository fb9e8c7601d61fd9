/*
 * Reports the fraction of nodes lying in groups of two or more, using ComponentNodes. For example,
 * 10 nodes in groups of 1, 1, 3 and 5 give 0.3 + 0.5 = 0.8.
 */
package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.graphlet.ComponentNodes;

import java.util.Iterator;
import java.util.List;

public class ClusterRatio implements GraphMetric {

	public Number evaluate(Graph g) {

		int count = g.getNodes().size();
		if(count==0) { return new Double(0); }

		List components = ComponentNodes.findComponents(g);

		// A single group returns 1 even when it is one lone node.
		if(components.size()==1) { return new Double(1); };

		// sum the ratios of individual component nodes to graph size
		double ratios = 0;
		for (Iterator iter = components.iterator(); iter.hasNext();) {

			int componentSize = ((ComponentNodes)iter.next()).getNodes().size();

			if(componentSize>1) { ratios += (double)componentSize / (double)count; };
		}

		return new Double(ratios);
	}
}
