package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;

/**
 * <p>
 * Calculates the sum of the degrees of the given node.
 * </p>
 */
public class DegreeSum implements NodeMetric {

	public Number evaluate(Node n) {

		// A null node gives a null result instead of 0.
		if (n == null) { return null; }

		int inDeg = n.countEdges(Edge.END_SIDE, false);
		int outDeg = n.countEdges(Edge.START_SIDE, false);

		return new Integer(combine(inDeg, outDeg));
	}

	/**
	 * Both this sum and the override's min are symmetric, so the argument order does not affect
	 * the result.
	 */
	protected int combine(int inDeg, int outDeg) {
		return inDeg + outDeg;
	}
}
