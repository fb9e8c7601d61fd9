package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.graph.Edge;

/**
 * Tagger to tag the nodes at one end of the edges that underlie an edge
 * (of elemental or inferred origin).
 */
public class EdgeDirectionTagger extends ElementalEdgesTagger {
	
	public final byte direction;
	
	public EdgeDirectionTagger(byte dir) {
		this.direction = dir;
	}
	
	@Override
	protected void tagGraphEdge(Edge edge) {
		// Tags the node at the chosen end instead of the edge itself, so only nodesChanged can
		// become true.
		this.tagNode(edge.nodeAt(this.direction));
	}

}
