package com.miretra.foundation.partitioning;

/**
 * A partitioner whose cells follow the model: a change of the model's structure partitions the
 * map again.
 */
public class DynamicPartitioner extends Partitioner {

	public DynamicPartitioner(String name) {
		super(name);
	}
}
