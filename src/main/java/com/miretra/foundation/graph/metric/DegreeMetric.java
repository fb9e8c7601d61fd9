package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Node;

/**
 * Calculates the degree of a node in the given direction.
 */
public class DegreeMetric implements NodeMetric {
	
	protected final byte direction;

	public DegreeMetric(byte dir) {
		direction = dir;
	}	

	public Number evaluate(Node n) {
		// Flag restriction is off, so every edge in the direction is counted.
		return new Integer(n.countEdges(direction, false));
	}


}
