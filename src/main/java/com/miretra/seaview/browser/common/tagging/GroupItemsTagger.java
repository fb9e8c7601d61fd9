/*
 * Walks the nodes of a group's graph: MetricSource items recurse through tagMember into their own
 * graph, and any other item is tagged with its descendants via SelectedTagger.tagLeaf.
 */
package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.analysis.MetricSource;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.NodeIterator;

public class GroupItemsTagger extends SelectedTagger {
	
	@Override
	public final void tagGroupItems(Graph graph) {
		
		NodeIterator it = graph.nodes();
		
		for (; it.hasNext();) {
			// Every node's element must be an Element2, or this cast throws.
			Element2 item = (Element2) it.next().element;
			
			if (item instanceof MetricSource) {
				tagMember((MetricSource)item);
			} else {
				super.tagLeaf(item);
			}
		}
		
	}
	

}
