/*
 * Undoes the last restructuring change through the browser's restructuring object. apply does
 * nothing when undo is disabled. Otherwise it shows checkUndo's refusal as a warning, adding an
 * unfilter hint when the restructuring is filtered, or calls performUndo. performUndo undoes and
 * then runs the inherited addChildrenFromLayering. Any exception, including a refusal from undo
 * itself, is logged and shown with the unfilter hint.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.LayerCollection;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Undoes the last restructuring change.
 * 
 */
public class Undo extends RedoTask {

	// ---------------------------------------------------------------------------------------------------------------
	Undo(BrowserContext browser, LayerCollection filteredLayerCollection) {
		super(browser, filteredLayerCollection);
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public void apply() {
		try {

			if (!browser.getRestructuring().isUndoEnabled()) {
				return;
			}				

			// checkUndo is asked first so a refusal can be shown without attempting the undo; null
			// means the undo may go ahead.
			final String message = browser.getRestructuring().checkUndo();
			if (message != null) {

				// Only in the filtered case does the warning suggest unfiltering, with the refusal
				// text in parentheses.
				if (browser.getRestructuring().isFiltered()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(
									browser
									.getFrame(),
											"Cannot undo beyond this point, I'm afraid. Try unfiltering items.\n(" + message + ")", "Undo", 
											JOptionPane.WARNING_MESSAGE);
						}
					});
				} else {

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(
									browser
									.getFrame(),
											message, "Undo", 
											JOptionPane.WARNING_MESSAGE);
						}
					});

				}

			} else {

				performUndo();

			}

		} catch (final Exception e) {
			HeadwayLogger.info("[Error] " + e.getMessage());
			HeadwayLogger.logStackTrace(e);

			// The catch path always includes the unfilter hint, with the exception text in square
			// brackets.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(
							browser
							.getFrame(), 
									"Cannot undo beyond this point, I'm afraid. Try unfiltering items " + 
									"\n[" + e.getMessage() + "].", "Undo", 
									JOptionPane.WARNING_MESSAGE);
				}
			});
			
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Undoes the last change; a refusal is thrown, to be shown with the unfilter hint.
	 */
	private void performUndo() throws Exception {
		String message = browser.getRestructuring().undo();
		if (message != null) {
			// Throwing sends the refusal into apply's catch, and addChildrenFromLayering runs only
			// after a successful undo.
			throw new Exception(message);
		}
		addChildrenFromLayering();
	}

}
