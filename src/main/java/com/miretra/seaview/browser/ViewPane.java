package com.miretra.seaview.browser;

/**
 * The part of the main window that shows one view at a time.
 */
public interface ViewPane {

	/** @return the view shown, or null */
	Object getActiveView();
}
