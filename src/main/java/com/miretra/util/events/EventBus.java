package com.miretra.util.events;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of the program that hear the application's events, in the order they were added.
 */
public class EventBus {

	private final List listeners = new ArrayList();

	public void addListener(ApplicationListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(ApplicationListener listener) {
		listeners.remove(listener);
	}

	/** @return the listeners, as a list that does not follow later changes */
	public List getListeners() {
		return new ArrayList(listeners);
	}
}
