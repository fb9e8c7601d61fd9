/*
 * Renames each selected non-group cell's element to its parent's name, an underscore and its own
 * name, made unique in the parent's scope by Naming.makeUnique. apply walks the node list and
 * builds parallel lists of elements and new names. It then submits them as one
 * GroupRenamePrefixAction through the browser's restructuring executor. An error message returned
 * by the executor, or an exception thrown anywhere in apply, is shown in a dialog queued on the
 * Swing event thread; exceptions are also logged.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.restructuring.GroupRenamePrefixAction;
import com.miretra.foundation.restructuring.Naming;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Renames a bunch of nodes based on a name that consists of the name of the parent combined with the 
 * original name.
 * 
 */
class BulkRename extends RestructuringAction {

	// ---------------------------------------------------------------------------------------------------------------
	private final BrowserContext browser;
	/**
	 * Holds the selected items as handed in; only entries that are Cell instances are used.
	 */
	private final List nodes;
	
	// ---------------------------------------------------------------------------------------------------------------
	BulkRename(BrowserContext browser, List nodes, LayerCollection filteredLayerCollection) {
		super(filteredLayerCollection);
		
		this.browser = browser;
		this.nodes = nodes;
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isApplicable() {
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isEditable() {
		return false;
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public void apply() {
		
		// Index i of names is the new name for index i of elements; both are added in the same
		// step, so the two lists stay aligned.
		List elements = new LinkedList();
		List names = new LinkedList();
		
		try {

			if (nodes != null && nodes.size() > 0) {

				Element2 element;
				String name;

				for (int i = 0; i < nodes.size(); i++) {

					// Non-Cell entries, group cells, cells without an element and elements for
					// which uniqueNameFor returns null are all skipped without notice.
					if (nodes.get(i) instanceof Cell) {

						Cell cell = (Cell)nodes.get(i);

						if (!cell.isGroup()) {

							element = cell.getElement();

							if (element != null) {
								name = uniqueNameFor(element);
								if (name != null) {
									elements.add(element);
									names.add(name);
								}
							}

						}

					}
					
				}
			} else {
				// A null or empty node list sets the inherited locked flag, which also stops the
				// execute step below.
				locked = true;
			}

			// All collected elements are renamed by one GroupRenamePrefixAction. If no element qualified,
			// nothing is executed.
			if (!locked && elements.size() > 0) {
				
				GroupRenamePrefixAction op = new GroupRenamePrefixAction(elements, names);
				// A non-null result is treated as an error message and shown; null means the group
				// rename went through.
				final String message = browser.getRestructuring().execute(op);					

				if (message != null) {
					// The dialog is queued with invokeLater so it opens on the Swing event thread
					// whichever thread runs apply.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(
									browser
									.getFrame(), 
									message, "Rename", JOptionPane.ERROR_MESSAGE);
						}
					});
				}

			}
		} catch (final Exception e) {
			HeadwayLogger.info("[Error] " + e.getMessage());
			HeadwayLogger.logStackTrace(e);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(
							browser.getFrame(), 
							e.getMessage(), "Rename", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}


	// ---------------------------------------------------------------------------------------------------------------
	protected String uniqueNameFor(Element2 element) {
		
		// Builds the candidate name from the parent's name, "_" and the element's own name; for
		// example, element "Cache" under "util" yields "util_Cache" before uniquing. Returns null
		// when there is no parent or the parent is the root, so top-level elements keep their
		// names.
		Element2 parent = element.getParent();
		
		StringBuffer sb = new StringBuffer();

		if (element.getParent() != null &&
				!element.getParent().isRoot()) {
			
			sb.append(element.getParent().getName(false));
			sb.append("_");
			sb.append(element.getName(false));
			
		} else {
			return null;
		}
		
		// The parent's scope and the element's type are passed, so uniqueness is judged where the
		// renamed element lives.
		return Naming.makeUnique(
						Naming.getScope(parent), 
							sb.toString(), element.getType());

	}

}
