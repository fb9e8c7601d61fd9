/*
 * Makes a hidden element visible again by executing Chain.createUnhide through the window's
 * restructuring executor. On success the action's target is recorded as the first change, and
 * isCommitted reads it back. isCommitted is true when that target is the root or nothing usable
 * was recorded, and false otherwise. An executor error sets locked and is shown in a dialog.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.UnhideAction;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Unhides a hidden element.
 * 
 */
public class Unhide extends RestructuringAction {

	private final BrowserContext window;
	private final Element2 node;
	
	Unhide(BrowserContext window, Element2 node, LayerCollection filteredLayerCollection) {
		super(filteredLayerCollection);
		
		this.window = window;
		this.node = node;
	}

	@Override
	public boolean isTrackable() {
		return true;
	}

	@Override
	public boolean isApplicable() {
		return true;
	}

	@Override
	public boolean isCommitted() {
		// For example, a recorded non-root target returns false, while a root target, an empty
		// change list or a null first entry returns true.
		if (!getChanges().isEmpty() && getChanges().get(0) != null) {
			return ((Element2)getChanges().get(0)).isRoot() ? true : false;
		} else {
			return true;
		}
	}

	@Override
	public void apply() {
		try {

			// A null node returns before any action is built, leaving the change list empty.
			if (node == null) {
				return;
			}

			UnhideAction change = Chain.createUnhide(node);

			final String error = window
					.getRestructuring()
					.execute(change);
			if (error != null) {

				locked = true;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(
								window
									.getFrame(), 
									error, "Unhide", JOptionPane.ERROR_MESSAGE);
					}
				});

			} else {

				getChanges().add(change.getTarget());

			} 

		} catch (final Exception e) {
			HeadwayLogger.info("[Error] " + e.getMessage());
			HeadwayLogger.logStackTrace(e);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(
							window
								.getFrame(), 
								e.getMessage(), "Unhide", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}		

}
