package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.seaview.browser.BrowserEvent;

/**
 * Asks the code map to take its selection again (its action states and options), without moving.
 */
public class SelectionRefreshEvent extends BrowserEvent {

	public SelectionRefreshEvent(Object source) {
		super(source, null);
	}
}
