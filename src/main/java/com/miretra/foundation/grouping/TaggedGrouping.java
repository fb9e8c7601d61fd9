package com.miretra.foundation.grouping;

import com.miretra.foundation.partitioning.Partitioner;

/**
 * Auto-groups the tagged items of a map, alone or with the untagged items they enclose.
 */
public class TaggedGrouping extends Partitioner {

	/**
	 * @param taggedOnly whether only the tagged items are grouped, not the untagged items they enclose
	 */
	public TaggedGrouping(boolean taggedOnly) {
		super(taggedOnly ? "Tagged items" : "Tagged items plus any enclosed untagged items");
	}
}
