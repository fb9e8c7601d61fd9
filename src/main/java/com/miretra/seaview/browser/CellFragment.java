package com.miretra.seaview.browser;

import java.util.List;

/**
 * The cells selected in a diagram view.
 */
public class CellFragment implements Fragment {

	private final List cells;

	public CellFragment(List cells) {
		this.cells = cells;
	}

	public boolean isEmpty() {
		return cells.isEmpty();
	}

	public List getItems() {
		return cells;
	}
}
