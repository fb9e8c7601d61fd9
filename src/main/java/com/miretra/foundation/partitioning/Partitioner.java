package com.miretra.foundation.partitioning;

/**
 * A way of partitioning the items of a code map into cells, chosen in the map's options bar.
 */
public class Partitioner {

	private final String name;

	public Partitioner(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
