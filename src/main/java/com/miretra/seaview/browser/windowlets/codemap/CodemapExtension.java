package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.BrowserEventHandler;
import com.miretra.seaview.browser.BrowserProxyEvent;
import com.miretra.seaview.browser.ProjectBrowser;

/**
 * The code map's part in the browser's navigation: it starts from the first item of a model that
 * has more than one child, keeps every move in the history and goes up to the parent item.
 */
public class CodemapExtension implements BrowserEventHandler {

	private final ProjectBrowser browser;

	public CodemapExtension(ProjectBrowser browser) {
		this.browser = browser;
	}

	public BrowserEvent getEventToBroadcast(BrowserEvent old, BrowserEvent newEvent) {
		return newEvent;
	}

	public BrowserEvent getEventToPush(BrowserEvent old, BrowserEvent newEvent) {
		return old;
	}

	public BrowserEvent getInitialEventFor(ModelComponent model, BrowserProxyEvent proxy) {
		Element2 node = model.root;
		while (node.getChildren().size() == 1)
			node = (Element2) node.getChildren().get(0);
		return new BrowserEvent(this, node);
	}

	public boolean canGoUpFrom(BrowserEvent event) {
		return event.getTarget() != null && event.getTarget().getParent() != null;
	}

	public void goUpFrom(BrowserEvent event) {
		browser.getModelHub().select(new BrowserEvent(this, event.getTarget().getParent()));
	}

	/** The code map hands no event on outside itself. */
	public boolean canPerformExternal(BrowserEvent event) {
		return false;
	}

	public void performExternal(BrowserEvent event) {
		throw new UnsupportedOperationException("The code map performs no external event");
	}

	public BrowserProxyEvent getProxyEvent() {
		return null;
	}
}
