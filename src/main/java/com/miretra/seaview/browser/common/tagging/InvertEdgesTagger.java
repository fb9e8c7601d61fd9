/*
 * Flips the edge tag flag on every edge of the model graph, ignoring the tag value; edgesChanged
 * is set even when the graph has no edges.
 */
package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.seaview.browser.TagSet;

public class InvertEdgesTagger extends AbstractTagger {
	
	@Override
	protected final void tagAll(TagSet context) {
		
		EdgeIterator it = context.model.getGraphHolder().graph.edges();
		while (it.hasNext()) {
			Edge edge = it.next();
			
			// edge tag flag
			final int bit = 268435456;
			edge.setFlag(bit, !edge.hasFlag(bit));
		}
		
		this.edgesChanged = true;
		
	}
	

}
