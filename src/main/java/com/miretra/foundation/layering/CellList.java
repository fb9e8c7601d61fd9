package com.miretra.foundation.layering;

/**
 * The grid nested in a cell.
 */
public class CellList extends Grid {

	private final Cell owner;

	public CellList(Cell owner) {
		this.owner = owner;
	}

	public final Cell getOwner() {
		return owner;
	}

	/**
	 * The model of the owning cell, or null while the owner is in no model.
	 */
	@Override
	public LayerCollection getModel() {
		if (owner.getModel() != null)
			return owner.getModel();
		return null;
	}
}
