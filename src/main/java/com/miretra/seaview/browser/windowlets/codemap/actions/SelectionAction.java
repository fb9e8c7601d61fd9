/*
 * Collects the elements of the Cell items in the selection, runs the change that createChange
 * builds from them (a removal of the nodes by default) through the context's restructuring, and on
 * success records the elements in getChanges. With no elements, an error string or an exception,
 * it sets locked instead; an error string is shown in a dialog.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Applies one restructuring to the elements of the selected cells: by default it removes them.
 * Subclasses build another change from the same elements.
 */
public class SelectionAction extends RestructuringAction {

	/**
	 * Supplies the restructuring that executes the change and the frame that owns the error
	 * dialog.
	 */
	protected final BrowserContext window;
	private final Collection selection;

	public SelectionAction(BrowserContext window, Collection selection) {
		super(null);
		this.window = window;
		this.selection = selection;
	}

	@Override
	public boolean isApplicable() {
		return true;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * @return the change made to the elements
	 */
	protected Action createChange(List elements) {
		return Chain.createRemoveNodes(elements);
	}

	@Override
	public void apply() {
		List elements = new ArrayList();
		// A null selection gives no iterator, so the loop is skipped; non-Cell items and cells
		// without an element are skipped too.
		for (Iterator i = selection == null ? null : selection.iterator(); i != null && i.hasNext();) {
			Object item = i.next();
			Element2 element = item instanceof Cell ? ((Cell) item).getElement() : null;
			if (element != null) {
				elements.add(element);
			}
		}
		if (elements.isEmpty()) {
			// With nothing to change, the action is marked locked and nothing executes.
			locked = true;
			return;
		}
		try {
			// A null result means success; any other string is the message to show.
			final String error = window.getRestructuring().execute(createChange(elements));
			if (error != null) {
				locked = true;
				// The dialog is queued on the event thread, since apply may run as a job off it.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(window.getFrame(), error, "Restructure",
								JOptionPane.ERROR_MESSAGE);
					}
				});
			} else {
				getChanges().addAll(elements);
			}
		} catch (final Exception e) {
			HeadwayLogger.info("[Error] " + e.getMessage());
			HeadwayLogger.logStackTrace(e);
			// A failing execute is logged, not rethrown, and leaves the action locked.
			locked = true;
		}
	}
}
