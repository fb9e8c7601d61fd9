package com.miretra.seaview.browser.windowlets.analysis;

import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Listens for click events in the HTML report and hands the clicked target to
 * a ClickAction on the Swing event thread.
 */
public class ClickEventListener implements EventListener {
	
	public static final String CLICK_EVENT = "click";
	public PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	 
	/**
	 * Passes the text of the event's current target to a new ClickAction.
	 */
	public void handleEvent(Event ev) {
		try {		
			// The target's string form is read on the calling thread. ClickAction then runs on the
			// Swing event thread.
			String oc = ev.getCurrentTarget().toString();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					new ClickAction().handle(oc);
				}
			});
		} catch (Exception e) {
    		// Failures are printed, not rethrown, so the DOM event dispatch carries on.
    		e.printStackTrace();
    	}		
	}
	

}
