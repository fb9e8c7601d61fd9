package com.miretra.seaview.browser.windowlets;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Makes a windowlet the browser's selection source when the user selects in its tree; with
 * nothing selected it stops being one, unless it is kept.
 */
public class WindowletSelectionListener implements TreeSelectionListener {

	private final AbstractWindowlet windowlet;

	private final boolean keep;

	/**
	 * @param keep whether the windowlet stays the selection source when its selection is cleared
	 */
	public WindowletSelectionListener(AbstractWindowlet windowlet, boolean keep) {
		this.windowlet = windowlet;
		this.keep = keep;
	}

	public void valueChanged(TreeSelectionEvent e) {
		if (((javax.swing.tree.TreeSelectionModel) e.getSource()).isSelectionEmpty() && !keep)
			windowlet.unregisterFromBrowser();
		else
			windowlet.registerWithBrowser();
	}
}
