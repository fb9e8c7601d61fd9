/*
 * Tags every edge of a group's graph by handing each to tagElementalEdge, which resolves it into
 * link edges.
 */
package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;

public class GraphEdgesTagger extends ElementalEdgesTagger {
	
	@Override
	public final void tagGroupItems(Graph g) {
		for(EdgeIterator it=g.edges(); it.hasNext();) {
			super.tagElementalEdge(it.next());
		}
	}

}
