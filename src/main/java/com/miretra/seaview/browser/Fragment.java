package com.miretra.seaview.browser;

/**
 * What is selected in a view of the browser (its "hi" selection): items, cells or dependencies.
 */
public interface Fragment {

	/** @return whether nothing is selected */
	boolean isEmpty();

	/** @return the selected items, cells and dependencies */
	java.util.List getItems();
}
