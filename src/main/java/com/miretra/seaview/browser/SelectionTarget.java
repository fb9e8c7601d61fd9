package com.miretra.seaview.browser;

/**
 * A view whose selection the browser's selection handler follows.
 */
public interface SelectionTarget {

	/** @return the selected fragment, or null */
	Object getSelection();

	/** @return the selected items, cells or dependencies, or null */
	Fragment getHiSelection();
}
