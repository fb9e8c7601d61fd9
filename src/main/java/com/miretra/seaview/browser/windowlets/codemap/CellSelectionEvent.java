package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.BrowserEvent;

/**
 * A navigation that selects cells of the code map; no cells clears its selection.
 */
public class CellSelectionEvent extends BrowserEvent {

	private final LayerRule[] cells;

	public CellSelectionEvent(Object source, Element2 target, LayerRule[] cells) {
		super(source, target);
		this.cells = cells;
	}

	public LayerRule[] getCells() {
		return cells;
	}
}
