/*
 * Scores a graph by the share of its total edge weight carried by the edges PathFinder returns,
 * computed once some node satisfies the subclass's matches test; otherwise the score is 0.
 */
package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.graph.flow.PathFinder;
import com.miretra.foundation.graph.helper.GraphHelper;

public abstract class AbstractMatchMetric implements GraphMetric {

	private static final GraphHelper helper = new GraphHelper();

	protected abstract boolean matches(Node n);

	public Number evaluate(Graph g) {

		int total = 0;
		EdgeIterator eit = g.edgeIterator();
		while (eit.hasNext()) {
			Edge e = eit.next();
			total += e.getWeight();
		}

		// A total of zero or less returns 0 and avoids dividing by zero.
		if (total > 0) {
			helper.prepare(g);

			NodeIterator nit = g.nodeIterator();
			while (nit.hasNext()) {
				Node n = nit.next();
				if (matches(n)) {
					// The find call is given only the graph, so the result depends on whether any
					// node matches, not on which.
					Edge[] paths = PathFinder.getInstance().find(g);

					int matches = 0;
					for (int i = 0; i < paths.length; i++) {
						matches += paths[i].getWeight();
					}

					return new Double((double) matches / (double) total);
				}
			}
		}

		return new Double(0);
	}
}
