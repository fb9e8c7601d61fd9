package com.miretra.seaview.browser;

import com.miretra.foundation.model.Element2;

/**
 * Hears of the selections that the browser's selection handler ({@link Subgraph}) follows.
 */
public interface SelectionListener {

	/** The handler follows the selection of another view. */
	void onSelectionChanged(SelectionTarget selection);

	/** The hi selection of the followed view changed. */
	void onHiSelectionChanged(SelectionTarget selection);

	/** An element of the selection changed in the given mode. */
	void onElementChanged(SelectionTarget selection, Element2 element, int mode);

	/** The followed view went away, so nothing is selected. */
	void onSelectionCleared(SelectionTarget selection);
}
