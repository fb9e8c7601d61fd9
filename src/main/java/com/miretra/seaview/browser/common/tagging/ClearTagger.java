/*
 * Sets every node of the model's graph, and each edge returned by each node's edge iterator, to
 * the tag value; the no-argument form keeps the default true and so tags everything, while false
 * clears all tags.
 */
package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.seaview.browser.TagSet;

public class ClearTagger extends AbstractTagger {
	
	public ClearTagger() {}
	public ClearTagger(boolean tagMode) {
		setTagValue(tagMode);
	}

	
	/**
	 * Overridden - see {@link AbstractTagger#tagAll(TagSet)}.
	 */
	@Override
	protected final void tagAll(TagSet context) {
		
		NodeIterator nit = context.model.getGraphHolder().graph.nodes();
		while (nit.hasNext()) {
			Node node = nit.next();
			this.tagNode(node);
			
			// Changes are flagged only where a node or edge actually differs from the tag value.
			EdgeIterator eit = node.edgeIterator(0);
			while (eit.hasNext()) {
				Edge e = eit.next();
				super.tagEdge(e);
			}
			
		}
		
	}

}
