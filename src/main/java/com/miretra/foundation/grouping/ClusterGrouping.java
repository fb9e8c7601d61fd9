package com.miretra.foundation.grouping;

import com.miretra.foundation.partitioning.DynamicPartitioner;

/**
 * Auto-groups the items of a map into cohesive clusters, tangles, or both; the groups follow the
 * model's dependencies, so a change of its structure groups the map again.
 */
public class ClusterGrouping extends DynamicPartitioner {

	/** Groups both cohesive clusters and tangles. */
	public ClusterGrouping() {
		this(true, true);
	}

	/**
	 * @param clusters whether cohesive clusters are grouped as well as tangles
	 */
	public ClusterGrouping(boolean clusters) {
		this(clusters, true);
	}

	public ClusterGrouping(boolean clusters, boolean tangles) {
		super(clusters && tangles ? "Tangles and cohesive clusters" : clusters ? "Cohesive clusters" : "Tangles");
	}
}
