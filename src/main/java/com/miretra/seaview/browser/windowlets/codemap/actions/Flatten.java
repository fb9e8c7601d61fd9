/*
 * Runs one restructuring action on each container element in the selection; by default this is a
 * flatten built by Chain.createFlatten. apply gathers the elements, expanding group cells through
 * GroupMove.collectNodes or falling back to the model root, and sums their descendant counts. If
 * promptText returns a message for that count and the user hasn't turned the prompt off, it asks
 * for confirmation on the event thread. Subclasses such as AutoStructure change the action, prompt
 * key and thresholds by overriding createAction, promptKey and promptText. Each action runs
 * through the window's restructuring executor, and any error text is shown in a dialog.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.util.options.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Flatten extends RestructuringAction {

	// ------------------------------------------------------------------------------------------------------------------------------------------------
	protected final BrowserContext window;
	protected final List selection;
	/**
	 * Passed unchanged to the action factory in createAction.
	 */
	protected final boolean force;
	
	// ------------------------------------------------------------------------------------------------------------------------------------------------
    public Flatten(BrowserContext window, List selection, LayerCollection filteredLayerCollection, boolean force) {
    	super(filteredLayerCollection);
    	this.window = window;
    	this.selection = selection;
    	this.force = force;
    }
    
	// ------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isEditable() {
		return false;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isRecordable() {
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isApplicable() {
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------
	protected String promptKey() {
		// Names a boolean in the "prompts" preferences section. It defaults to true and becomes
		// false when the user ticks "Do not show this message again".
		return "prompt-before-flatten";
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------------------
	protected String promptText(int count) {
		// Returning null means no confirmation is asked; counts of 5000 or more trigger the
		// prompt.
		if (count < 5000) {
			return null;
		} else { 
			return "This could take a while so maybe grab a coffee.\n" +
		       "Sure you want to continue?";
		}
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void apply() {
		try {

			// Retrieve all elements that are potentially affected
			HashMap map = new HashMap();
			Element2 element;
			// The map's keys act as a set, so an element reached both directly and through an
			// expanded group is acted on once.
			if (selection != null && selection.size() > 0) {
				Cell cell;
				for (int i = 0; i < selection.size(); i++) {
					cell = (Cell)(selection.get(i));
					// A group contributes the elements of its nested cells. A collapsed group adds
					// nothing, because collectNodes only descends into expanded cells.
					if (cell.isGroup()) {
						GroupMove.collectNodes(cell, map);
					} else {
						if (
								cell.getElement() != null) {
							map.put(cell.getElement(), null);
						}
					}
				}
			} else {
				// With nothing selected, the whole model is processed, starting from its root.
				map.put(window.getModel().root, null);
			}

			ArrayList elements = new ArrayList(map.keySet());

			int count = 0;
			for (Iterator i = elements.iterator(); i.hasNext();) {
				// The summed count only chooses the prompt text and decides whether a prompt
				// appears; it doesn't limit the work done.
				count += ((Element2)i.next()).countDescendants(true);
			}

			// answer starts at 0, which equals JOptionPane.OK_OPTION, so when no prompt is shown
			// the actions run without asking.
			int answer = 0;
			if (promptKey() != null && promptText(count) != null) {
				Options prompts =
					window.getPreferences().
						getSection("prompts");

				if (prompts.getBoolean(promptKey(), true)) {
					PromptDialog rd = new PromptDialog(count, prompts);
					// invokeAndWait blocks until the dialog closes, so apply must run off the
					// event thread. invokeAndWait can't be called from the event thread, and
					// PromptDialog throws if it is not on it.
					SwingUtilities.invokeAndWait(rd);
					// YES_OPTION has the same value as OK_OPTION (0), so Yes proceeds; No or
					// closing the dialog gives a non-zero answer and nothing runs.
					answer = rd.answer;
				}
			}

			if (answer == JOptionPane.OK_OPTION) {
				Action action;
				String message;
				for (Iterator i = elements.iterator(); i.hasNext();) {

					element = ((Element2)i.next());

					// Only containers are restructured; leaf elements in the list are skipped.
					if (!element.isContainer()) {
						continue;
					}

					action = createAction(element);

					// Each element gets its own action and execution, so an error message from one
					// is shown without stopping the loop; only an exception ends it.
					message = window.getRestructuring().execute(action);
					if (message != null) {
						final String error = message;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										window
										.getFrame(),
										error, "Action", JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			}

		} catch (final Exception e) {
			HeadwayLogger.info("[Error] " + e.getMessage());
			HeadwayLogger.logStackTrace(e);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(
							window.getFrame(), 
							e.getMessage(), "Action", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------
	protected Action createAction(Element2 element) {
		return Chain.createFlatten(element, force);
	}

	// ================================================================================================================================================
	private class PromptDialog implements Runnable {

		/**
		 * Set before the dialog runs and used to fill in the prompt text for that count.
		 */
		private int count;
		private Options prompts;
		/**
		 * Written on the event thread inside run and read by apply after invokeAndWait returns.
		 */
		private int answer;

		// ------------------------------------------------------------------------------------------------------------------------------------------------
		public PromptDialog(int count, Options prompts) {
			this.count = count;
			this.prompts = prompts;
		}

		// ------------------------------------------------------------------------------------------------------------------------------------------------
		public void run() {
			if (!SwingUtilities.isEventDispatchThread()) {
				throw new RuntimeException("Opps, wrong thread");
			}
			JCheckBox cb = new JCheckBox("Do not show this message again.");
			Object[] params = {promptText(count), cb};

			answer = JOptionPane.showConfirmDialog(
					window.getFrame(), 
					params, "Continue...", JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
			// Stored inverted: a ticked box writes false, so the prompt is skipped next time
			// whatever button was pressed.
			prompts.putBoolean(promptKey(), !cb.isSelected());

		}
	}
}
