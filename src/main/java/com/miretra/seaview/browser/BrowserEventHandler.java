package com.miretra.seaview.browser;

import com.miretra.foundation.model.ModelComponent;

/**
 * How a view of a {@link ModelHub} takes part in the browser's navigation: which event it starts
 * from on a model, which events it broadcasts or pushes, whether it can go up from an event, and
 * whether an event is passed on outside it.
 */
public interface BrowserEventHandler {

	/** @return the event to broadcast when the new one follows the old one */
	BrowserEvent getEventToBroadcast(BrowserEvent old, BrowserEvent newEvent);

	/** @return the event to push on the history when the new one follows the old one, or null */
	BrowserEvent getEventToPush(BrowserEvent old, BrowserEvent newEvent);

	/** @return the event the view starts from on the model; the proxy, if any, may decide it */
	BrowserEvent getInitialEventFor(ModelComponent model, BrowserProxyEvent proxy);

	boolean canGoUpFrom(BrowserEvent event);

	void goUpFrom(BrowserEvent event);

	/** @return whether the event is handed on outside the view */
	boolean canPerformExternal(BrowserEvent event);

	void performExternal(BrowserEvent event);

	/** @return the event that stands for this view's position in other models, or null */
	BrowserProxyEvent getProxyEvent();
}
