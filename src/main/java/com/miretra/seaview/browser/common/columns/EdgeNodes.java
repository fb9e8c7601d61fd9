/*
 * Pairs an edge with its two end elements: index 0 is the given node and index 1 is the element
 * the node's model finds for the edge's target, so getNode expects 0 or 1.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Element2;

public class EdgeNodes {
	
	private final Edge edge;
	private final Element2[] nodes = new Element2[2];
	
	public EdgeNodes(Element2 node, Edge target) {
		this.edge = target;
		nodes[0] = node;
		nodes[1] = node.getModel().findElement(target.to);
	}
	
	public Element2 getNode(byte end) {
		return nodes[end];
	}
	
	public Edge getEdge() {
		return edge;
	}

}
