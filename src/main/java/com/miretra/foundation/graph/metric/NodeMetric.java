package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Node;

/**
 * <p>
 * Calculates some numeric characteristic from the given node.
 * </p>
 */
public interface NodeMetric {
	
	/**
	 * May return null, as DegreeSum does for a null node.
	 */
	public Number evaluate(Node n);
}
