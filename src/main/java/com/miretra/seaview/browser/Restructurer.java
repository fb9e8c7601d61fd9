package com.miretra.seaview.browser;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.history.ActionSequence;
import com.miretra.foundation.restructuring.history.TangleAnalyzer;

/**
 * Applies the code map's restructuring actions to a model and keeps them in the model's action
 * sequence, which holds the undo and redo history.
 */
public class Restructurer {

	private final ModelComponent model;
	private final ActionSequence sequence;
	private final TangleAnalyzer analyzer = new TangleAnalyzer(null);
	private boolean undoEnabled = true;

	public Restructurer(ModelComponent model, ActionSequence sequence) {
		this.model = model;
		this.sequence = sequence;
	}

	public ModelComponent getModel() {
		return model;
	}

	/**
	 * Applies the action and records it.
	 *
	 * @return the error message, or null when it was applied
	 */
	public String execute(Action action) throws Exception {
		return sequence.addAndApply(model, action, analyzer);
	}

	public boolean isUndoEnabled() {
		return undoEnabled;
	}

	/**
	 * @return why the last action can't be undone, or null when it can
	 */
	public String checkUndo() {
		return sequence.canUndo() ? null : "Nothing to undo.";
	}

	/**
	 * Undoes the last action.
	 *
	 * @return the error message, or null when it was undone
	 */
	public String undo() throws Exception {
		String message = checkUndo();
		return message != null ? message : sequence.undo(model, analyzer);
	}

	public boolean canRedo() {
		return sequence.canRedo();
	}

	/**
	 * Applies the last undone action again.
	 *
	 * @return the error message, or null when it was applied
	 */
	public String redo() throws Exception {
		return canRedo() ? sequence.redo(model, analyzer) : "Nothing to redo.";
	}

	/**
	 * @return whether a filter hides part of the model
	 */
	public boolean isFiltered() {
		return sequence.canUndoFilter();
	}
}
