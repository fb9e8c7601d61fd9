package com.miretra.seaview.browser;

import java.util.List;

/**
 * A selection made of a list of items, cells or dependencies.
 */
public class ListHiSelection implements Fragment {

	private final List items;

	public ListHiSelection(List items) {
		this.items = items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public List getItems() {
		return items;
	}
}
