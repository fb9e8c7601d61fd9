package com.miretra.seaview.browser;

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

	public Subgraph(ProjectBrowser browser) {
		this.browser = browser;
	}

	/** Follows the selection of the target from now on. */
	public void select(SelectionTarget target) {
		current = target;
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
		if (current == windowlet)
			current = null;
	}
}
