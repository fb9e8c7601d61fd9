package com.miretra.seaview.browser;

import com.miretra.foundation.model.Element2;

import java.util.ArrayList;
import java.util.List;

/**
 * The selection handler of a {@link ProjectBrowser}: knows the windowlets that have shown a model
 * and follows the view whose selection was changed last.
 */
public class Subgraph {

	private final ProjectBrowser browser;
	private final List windowlets = new ArrayList();
	private SelectionTarget current;
	private final List listeners = new ArrayList();

	public Subgraph(ProjectBrowser browser) {
		this.browser = browser;
	}

	/** Follows the selection of the target from now on. */
	public void select(SelectionTarget target) {
		current = target;
		for (int i = 0; i < listeners.size(); i++)
			((SelectionListener)listeners.get(i)).onSelectionChanged(target);
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	/** @return the view whose selection was changed last, or null */
	public SelectionTarget getSelectionModel() {
		return current;
	}

	public void addWindowlet(Object windowlet) {
		if (!windowlets.contains(windowlet))
			windowlets.add(windowlet);
	}

	public void removeWindowlet(Object windowlet) {
		windowlets.remove(windowlet);
		if (current == windowlet) {
			current = null;
			for (int i = 0; i < listeners.size(); i++)
				((SelectionListener)listeners.get(i)).onSelectionCleared((SelectionTarget)windowlet);
		}
	}

	/**
	 * Opens the element in the browser from the windowlet: the windowlet's selection is followed
	 * from now on, and the model hubs are told of the move to the element.
	 * @param index the level of the element's ancestors shown around it: 1 for its parent
	 */
	public void openModel(Object windowlet, Element2 element, int index) {
		addWindowlet(windowlet);
		if (windowlet instanceof SelectionTarget)
			select((SelectionTarget)windowlet);
		Element2 host = element;
		for (int i = 0; i < index && host.getParent() != null; i++)
			host = host.getParent();
		browser.fireEvent(new BrowserEvent(windowlet, element, host, null));
	}
}
