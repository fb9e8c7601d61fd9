package com.miretra.foundation.layering;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A row of a grid: cells side by side, in the same layer.
 */
public class CellGroup extends Node {

	protected final List children = new ArrayList();

	private final Grid grid;

	public CellGroup(Grid grid) {
		this.grid = grid;
	}

	public final Grid getGrid() {
		return grid;
	}

	/**
	 * The index of this row in its grid.
	 */
	public final int getIndex() {
		return grid.indexOfRow(this);
	}

	public final int getCellCount() {
		return children.size();
	}

	public final Cell getCell(int i) {
		return (Cell) children.get(i);
	}

	public final Cell getChildAt(int i) {
		return getCell(i);
	}

	public final int indexOfCell(Cell cell) {
		return children.indexOf(cell);
	}

	/**
	 * The number of cells in this row and in the grids nested in them.
	 */
	public int getCount() {
		int n = 0;
		for (int i = 0; i < children.size(); i++) {
			n++;
			Cell cell = getCell(i);
			if (cell.hasNestedGrid())
				n += cell.getNestedGrid().getAllCells().size();
		}
		return n;
	}

	/**
	 * Creates a new cell through the system's factory and appends it.
	 */
	public final Cell createCell() {
		Cell cell = grid.getModel().getLayeringSystem().createCell(this);
		children.add(cell);
		return cell;
	}

	public final Cell addCell() {
		return createCell();
	}

	/**
	 * Puts a cell that has been taken from its row into this one, at index i.
	 */
	public final void insertCell(int i, Cell cell) {
		children.add(i, cell);
		cell.setGroup(this);
	}

	public final void removeCell(Cell cell) {
		children.remove(cell);
	}

	public final void clearCells() {
		for (int i = 0; i < children.size(); i++)
			getCell(i).clearState();
		children.clear();
	}

	public void copyFrom(CellGroup other) {
	}

	public void load(Element rowE) {
		for (Iterator it = rowE.getChildren("cell").iterator(); it.hasNext();)
			createCell().load((Element) it.next());
	}

	@Override
	public Element toElement(int target) {
		Element row = new Element("row");
		for (int i = 0; i < getCellCount(); i++)
			row.getChildren().add(getCell(i).toElement(target));
		return row;
	}
}
