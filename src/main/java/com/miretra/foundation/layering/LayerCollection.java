package com.miretra.foundation.layering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * One diagram of a layering system: a named grid of rows of cells, with an exclusion cell whose
 * patterns keep code items out of it.
 */
public class LayerCollection extends Grid {

	private final LayeringSystem system;

	private final Cell root;

	private String name;

	private String description;

	private boolean enforced = true;

	/**
	 * With strict layering a row may only use the row just below it.
	 */
	protected boolean strictLayering = false;

	boolean edited = false;

	private boolean locked = false;

	private final List undoStack = new ArrayList();

	private final List redoStack = new ArrayList();

	public LayerCollection(LayeringSystem system) {
		this.system = system;
		this.root = system.createDefaultCell();
		this.root.excluded = true;
	}

	@Override
	public final LayerCollection getModel() {
		return this;
	}

	public final LayeringSystem getLayeringSystem() {
		return system;
	}

	/**
	 * The exclusion cell of this diagram; it sits in no row.
	 */
	public final Cell getRoot() {
		return root;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final boolean isEnforced() {
		return enforced;
	}

	public final void setEnforced(boolean enforced) {
		this.enforced = enforced;
	}

	public final boolean isStrict() {
		return strictLayering;
	}

	public final void setStrict(boolean strictLayering) {
		this.strictLayering = strictLayering;
	}

	/**
	 * A locked diagram is not to be edited by the user.
	 */
	public final boolean isLocked() {
		return locked;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final boolean isEdited() {
		return edited;
	}

	public final void setEdited(boolean edited) {
		this.edited = edited;
	}

	/**
	 * Called before an edit is applied to this diagram: the state before it is kept for undo. Undo
	 * and redo themselves are committed edits and keep nothing.
	 */
	public void prepareEdit(EditContext edit) {
		if (edit.isCommitted())
			return;
		undoStack.add(toElement(0));
		redoStack.clear();
	}

	/**
	 * Forgets the states kept for undo and redo, which no longer fit once the model they show has
	 * changed.
	 */
	public final void clearHistory() {
		undoStack.clear();
		redoStack.clear();
	}

	public final boolean canUndo() {
		return !undoStack.isEmpty();
	}

	public final boolean canRedo() {
		return !redoStack.isEmpty();
	}

	/**
	 * Puts the diagram back as it was before the last edit.
	 */
	public void undo() {
		redoStack.add(toElement(0));
		restore((Element) undoStack.remove(undoStack.size() - 1));
	}

	public void redo() {
		undoStack.add(toElement(0));
		restore((Element) redoStack.remove(redoStack.size() - 1));
	}

	/**
	 * The state holds no model element of a cell: the cell of the same full name before the
	 * restore lends it.
	 */
	private void restore(Element state) {
		Map before = new HashMap();
		for (Iterator it = getAllCells().iterator(); it.hasNext();) {
			Cell cell = (Cell) it.next();
			before.put(cell.getFullName(), cell);
		}
		clearContents();
		loadRows(state);
		for (Iterator it = getAllCells().iterator(); it.hasNext();) {
			Cell cell = (Cell) it.next(), old = (Cell) before.get(cell.getFullName());
			if (old != null)
				cell.setElement(old.getElement());
		}
		edited = true;
	}

	/**
	 * Called after an edit that needs the diagram refreshed.
	 */
	public void refresh() {
	}

	/**
	 * Called once the diagram is fully built.
	 */
	public void finish() {
	}

	@Override
	public void copyFrom(Grid other) {
		if (other instanceof LayerCollection) {
			LayerCollection o = (LayerCollection) other;
			name = o.name;
			description = o.description;
			enforced = o.enforced;
			strictLayering = o.strictLayering;
			locked = o.locked;
			root.setPattern(o.root.getPattern());
		}
	}

	/**
	 * Reads the attributes and rows, then adds the overrides once every cell exists.
	 */
	@Override
	protected void loadRows(Element glE) {
		name = glE.getAttributeValue("name");
		description = glE.getAttributeValue("description");
		enforced = !"false".equals(glE.getAttributeValue("enforced"));
		strictLayering = "true".equals(glE.getAttributeValue("strict"));
		locked = "true".equals(glE.getAttributeValue("locked"));
		root.setPattern(glE.getAttributeValue("exclude"));
		super.loadRows(glE);
		for (Iterator it = getAllCells().iterator(); it.hasNext();)
			((Cell) it.next()).resolveOverrides(this);
	}

	@Override
	public Element toElement(int target) {
		Element grid = super.toElement(target);
		if (name != null)
			grid.setAttribute("name", name);
		if (description != null)
			grid.setAttribute("description", description);
		grid.setAttribute("enforced", String.valueOf(enforced));
		if (strictLayering)
			grid.setAttribute("strict", "true");
		if (locked)
			grid.setAttribute("locked", "true");
		if (root.getPattern() != null)
			grid.setAttribute("exclude", root.getPattern().getPattern());
		return grid;
	}

	@Override
	public String toString() {
		return name;
	}
}
