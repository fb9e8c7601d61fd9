/*
 * Flips the tagged mark on every node of the model graph, ignoring the tag value; nodesChanged is
 * set without a check, so apply always fires changed events on each component's root.
 */
package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.xb.NodeMarks;
import com.miretra.seaview.browser.TagSet;

public class InvertNodesTagger extends AbstractTagger {

	@Override
	protected final void tagAll(TagSet context) {
		
		NodeIterator it = context.model.getGraphHolder().graph.nodes();
		while (it.hasNext()) {
			Node node = it.next();
			NodeMarks marks = (NodeMarks)node.element;
			
			marks.setTagged(!marks.isTagged());
		}
		
		this.nodesChanged = true;
	}
	
}
