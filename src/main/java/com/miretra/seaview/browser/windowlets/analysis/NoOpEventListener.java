package com.miretra.seaview.browser.windowlets.analysis;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * An event listener that ignores all events.
 */
public class NoOpEventListener implements EventListener {
	/**
	 * Ignores every event; it neither stops propagation nor prevents default handling.
	 */
	public void handleEvent(Event ev) {}
	

}
