package com.miretra.seaview.browser.tree;

/**
 * One row of a tree listed as a table: the item, its index in tree order and the number of its
 * parents above it.
 */
public class TreeEntry {

	private final Object item;
	private final int index;
	private final int parentCount;

	public TreeEntry(Object item, int index, int parentCount) {
		this.item = item;
		this.index = index;
		this.parentCount = parentCount;
	}

	public int getIndex() {
		return index;
	}

	public int getParentCount() {
		return parentCount;
	}

	public String toString() {
		return String.valueOf(item);
	}
}
