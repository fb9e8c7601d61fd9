package com.miretra.foundation.layering;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * <p>An EditContext is a transient object that gathers information about a proposed 
 * edit, then enacts the change on the model when applied.
 *  
 */

public abstract class EditContext {

	/**
	 * Defaults to true; every default here can be overridden.
	 */
	public boolean isEditable() {
		return true;
	}

	/**
	 * The changes to be made to the model, created on first use
	 */
	private ArrayList changes = null;

	/**
	 * Whether this edit is locked
	 */
	protected boolean locked = false;

	/**
	 * The selection involved in this edit
	 */
	protected ArrayList selection = null;

	/**
	 * Changed only through setDone.
	 */
	protected boolean done = false;

	/**
	 * Get the list of changes attached to this edit. Will always return a list, even
	 * if the edit is not applicable (the list may be empty though)
	 */
	public ArrayList getChanges() {
		// Created lazily, so callers never get null and may add to the returned list directly.
		if (changes == null)
			changes = new ArrayList();
		return changes;
	}

	public ArrayList getSelection() {
		// The same lazy creation applies here, so this never returns null either.
		if (selection == null)
			selection = new ArrayList();
		return selection;
	}

	/**
	 * It is up to each subclass of EditContext to decide whether a selection is
	 * applicable to changes on the model. This method returns true if the type of
	 * selection needed to apply changes to the model is currently selected or not
	 */
	public abstract boolean isApplicable();

	/**
	 * Whether this edit context is committed; false unless overridden
	 */
	public boolean isCommitted() {
		return false;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
	
	public boolean isLocked() {
		// No setter is shown; the field is protected and set directly.
		return locked;
	}

	/**
	 * Returning false from this method means that the calling code should not bother
	 * applying the edit context if the selection within the diagram changes
	 */
	public boolean isCancellable() {
		return true;
	}

	/**
	 * Return false to indicate that none of the changes can affect the structure of the
	 * model - ie nodes and bins will stay the same
	 */
	public boolean isStructural() {
		return true;
	}

	/**
	 * A trackable edit context is one that does not cause any important nodes to move,
	 * relative to the centre of the selection
	 */
	public boolean isTrackable() {
		return false;
	}

	/**
	 * Return the node targeted by this edit, or null if there is none
	 */
	public Node getTarget() {
		return null;
	}

	/**
	 * Return whether the edit should actually be performed. By default this is the
	 * same as isApplicable
	 */
	public boolean canApply() {
		// Falls back to isApplicable unless overridden.
		return isApplicable();
	}

	/**
	 * Return whether this edit should be recorded by other code
	 */
	public boolean isRecordable() {
		return true;
	}

	/**
	 * Return the model that is to be edited by this context.
	 */
	public abstract LayerCollection getSelectedModel();

	/**
	 * Apply this EditContext to the selectedModel
	 */
	public abstract void apply();

	public boolean needsRefresh() {
		// LayeringSystem.process refreshes the selected model after apply only when this returns
		// true.
		return true;
	}

	public boolean hasSelectedModel() {
		// When this returns false, LayeringSystem.process never calls getSelectedModel.
		return true;
	}

	public Point2D getLocation() {
		return null;
	}
}
