package com.miretra.foundation.grouping;

import com.miretra.foundation.partitioning.Partitioner;

/**
 * No auto-grouping: the map's cells are the layering's own.
 */
public class Layering extends Partitioner {

	public Layering() {
		super("No grouping");
	}
}
