/*
 * Renames the element of a single selected cell. apply blocks on RenameDialog, which runs on the
 * Swing event thread and asks again until the user cancels, keeps the old name, or enters a name
 * that passes AddEntityAction's validity check and doesn't already exist in the parent. A
 * confirmed name becomes a RenameAction run through the window's restructuring executor. Success
 * records the action's target in the change list; an executor error, a cancel or an unchanged name
 * sets the inherited locked flag.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.restructuring.Naming;
import com.miretra.foundation.restructuring.RenameAction;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// ====================================================================================================================
/**
 * Renames a code abstraction.
 * 
 */
public class Rename extends RestructuringAction {

	// ---------------------------------------------------------------------------------------------------------------
	private final BrowserContext window;
	/**
	 * Only a list of exactly one entry is acted on, and that entry must be a Cell.
	 */
	private final List nodes;

	// ---------------------------------------------------------------------------------------------------------------
	public Rename(BrowserContext window, List nodes, LayerCollection filteredLayerCollection) {
		super(filteredLayerCollection);
		
		this.window = window;
		this.nodes = nodes;
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isApplicable() {
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public void apply() {
		try {

			Element2 element = null;

			// Zero or several nodes leave element null, so apply returns without a dialog and
			// without setting locked.
			if (nodes != null && nodes.size() == 1) {
				element = ((Cell)nodes.get(0)).getElement();
			}

			if (element == null) {
				return;
			}

			RenameDialog rd = new RenameDialog(element);
			// Blocks until the dialog loop ends, so rd.newName is final when read; apply must
			// therefore run off the event thread.
			SwingUtilities.invokeAndWait(rd);

			// Null covers both a cancelled dialog and a name equal to the current one.
			if (rd.newName != null) {

				RenameAction action = Chain.createRename(element, rd.newName);

				final String error = window.getRestructuring().execute(action);
				if (error != null) {

					// Set on an executor error here and on a null name below, but not when an
					// exception is caught.
					locked = true;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(
									window.getFrame(), error, 
									"Rename", JOptionPane.ERROR_MESSAGE);
						}
					});

				} else {
					getChanges().add(action.getTarget());
				}

			} else {
				locked = true;
			}

		} catch (final Exception e) {
			HeadwayLogger.info("[Error] " + e.getMessage());
			HeadwayLogger.logStackTrace(e);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(
							window.getFrame(), 
									e.getMessage(), "Rename", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

	// ================================================================================================================
	private class RenameDialog implements Runnable {

		private Element2 node;
		/**
		 * Left null on cancel or an unchanged name; otherwise it holds the accepted name when run
		 * returns.
		 */
		private String newName;

		// -----------------------------------------------------------------------------------------------------------
		public RenameDialog(Element2 node) {
			this.node = node;
		}

		// -----------------------------------------------------------------------------------------------------------
		public void run() {
			if (!SwingUtilities.isEventDispatchThread()) {
				throw new RuntimeException("Opps, wrong thread");
			}

			// Loops so that an invalid or duplicate name shows an error and asks again, each time
			// prefilled with the current name.
			while (true) {
				newName = JOptionPane.showInputDialog(window.getFrame(), "New name", node.getName(false));

				if (newName == null) {
					return;
				}
				// The comparison is exact and case-sensitive, so renaming Foo to foo goes on to
				// the checks below.
				if (node.getName(false).equals(newName)) {
					newName = null;
					return;
				}
				// The window's separator is passed to both the validity check and its error
				// message.
				if (!AddEntityAction.isValidName(newName, window.getSeparator())) {
					JOptionPane.showMessageDialog(window.getFrame(), 
							AddEntityAction.invalidNameMessage(window.getSeparator()), "Rename",
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
				// Checked against the element's parent and type, so a clash is judged where the
				// renamed element lives.
				if (Naming.exists(node.getParent(), newName, node.getType(), null)) {
					JOptionPane.showMessageDialog(window.getFrame(), 
							"Name already exists in parent.", 
							"Rename",
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
				break;
			}
		}

	}
}
