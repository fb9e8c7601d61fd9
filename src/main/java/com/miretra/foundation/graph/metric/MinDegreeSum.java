package com.miretra.foundation.graph.metric;

/**
 * Calculates the smaller of the node's two directional degrees.
 */
public class MinDegreeSum extends DegreeSum {

	@Override
	protected int combine(int inDeg, int outDeg) {
		// Takes the smaller of the two directional edge counts.
		return Math.min(inDeg, outDeg);
	}
}
