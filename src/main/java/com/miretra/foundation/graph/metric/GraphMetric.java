package com.miretra.foundation.graph.metric;

import com.miretra.foundation.graph.Graph;

/**
 * <p>
 * Calculates some numeric characteristic of the given graph. 
 * </p>
 */
public interface GraphMetric {
	
	/**
	 * Returns a Number so both integer counts and Double ratios fit.
	 */
	public Number evaluate(Graph g);

}
