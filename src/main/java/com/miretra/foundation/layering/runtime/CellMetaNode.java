/*
 * Tree entry standing for one diagram cell, or for none when built with the no-argument
 * constructor; its names are the cell's string form.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.Cell;
import com.miretra.util.ObjectKey;

public class CellMetaNode extends Element2 implements CellNode {

	private final Cell cell;

	/**
	 * Creates a node without a cell.
	 */
	public CellMetaNode() {
		super();
		this.cell = null;
	}

	public CellMetaNode(Cell cell) {
		super();
		this.cell = cell;
	}

	public final Cell getCell() {
		return cell;
	}

	@Override
	public Object getKey() {
		// The key combines this class with the cell, so it depends on the cell and not on this
		// node instance.
		return new ObjectKey(CellMetaNode.class, cell);
	}

	@Override
	public boolean isMovable() {
		return true;
	}

	@Override
	public String getName(boolean linkAware) {
		// Gives "null" for a node without a cell.
		return String.valueOf(cell);
	}

	@Override
	public String getFullName(boolean linkAware) {
		return String.valueOf(cell);
	}

	@Override
	public int getSortOrder() {
		return 10;
	}

	@Override
	public String getTypeName() {
		return "Cell Meta Node";
	}

}
