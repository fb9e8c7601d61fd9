package com.miretra.foundation.layering;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * The model for a diagram - a 2-dimensional grid of cells that may contain further
 * grids, and cells that point to layers in the structure model.
 */

public abstract class Grid extends Node {

	protected final List rows = new ArrayList();

	/**
	 * insertRow calls this only to reach the LayeringSystem whose createRow factory builds new
	 * rows.
	 */
	public abstract LayerCollection getModel();

	/**
	 * Takes over the settings of another grid; a plain grid has none to take.
	 */
	public void copyFrom(Grid other) {
	}

	public final void clearRows() {
		rows.clear();
	}

	public final int getRowCount() {
		return rows.size();
	}

	public final CellGroup getRow(int i) {
		return (CellGroup) rows.get(i);
	}

	public final int indexOfRow(CellGroup r) {
		return rows.indexOf(r);
	}

	public final void removeRow(CellGroup r) {
		rows.remove(r);
	}

	public final void removeAllRows() {
		rows.clear();
	}

	public final List getAllCells() {
		return getCells(true);
	}

	public final List getCells(boolean deep) {
		return getCellList(deep, false);
	}

	public final List getCellList(boolean deep, boolean pointingAtLayers) {
		// With getPattern false collectCells only adds cells, so the cast to List holds.
		return (List) collectCells(deep, pointingAtLayers, false);
	}

	public final Object collectCells(boolean deep, boolean pointingAtLayers, boolean getPattern){
		// The order is row by row, with each cell followed by the cells of its nested grid, depth
		// first. A nested grid is searched even when its owning cell is filtered out. With
		// getPattern set, only non-null pattern layers are added.
		ArrayList res = new ArrayList();

		for (int r = 0; r < getRowCount(); r++) {
			CellGroup row = getRow(r);
			for (int c = 0; c < row.getCellCount(); c++) {
				Cell cell = row.getCell(c);

				if ((pointingAtLayers && cell.isPointingAtLayer()) || !pointingAtLayers)
					if (getPattern) {
						if((cell.getPattern() != null) && (cell.getPattern().getLayer()!= null)) {
							res.add(cell.getPattern().getLayer());
						}
					} else {
						res.add(cell);
					}
				if (deep && cell.hasNestedGrid())
					res.addAll((List) cell.getNestedGrid().collectCells(deep, pointingAtLayers, getPattern));
			}
		}

		return res;
	}

	public final List getActiveCells() {
		List res = new ArrayList();
		for (Iterator i = getCellList(true, true).iterator(); i.hasNext();) {
			Cell cell = (Cell) i.next();
			// Only cells that point at layers count, at any depth. Each must not be excluded and
			// must be either matching or explicit.
			if (!cell.isExcluded() && (cell.isMatching() || cell.isExplicit()))
				res.add(cell);
		}

		return res;
	}

	/**
	 * Get all matching cells in this grid and its nested grids. If usePattern is true,
	 * only cells pointing at layers are considered
	 */
	public final List getDirectCells(boolean usePattern) {
		List result = new ArrayList();
		List cells = null;
		if (usePattern) {
			cells = getCellList(true, true);
		} else {
			cells = getCellList(true, false);
		}

		for (Iterator iter = cells.iterator(); iter.hasNext();) {
			Cell cell = (Cell) iter.next();
			if (cell.isMatching()) {
				result.add(cell);
			}
		}
		return result;
	}

	public final List getOverrides() {
		ArrayList result = new ArrayList();

		// The body runs once over all cells: afterwards c becomes a new empty list, which ends the
		// loop. With no cells the body never runs.
		for (List cells = getAllCells(), c = cells; c.size() > 0; cells = c, c = new ArrayList())
			for (int i = 0; i < cells.size(); i++) {
				Cell cell = (Cell) cells.get(i);

				for (Iterator oi = cell.overrideIterator(); oi.hasNext();) {
					CellOverride ov = (CellOverride) oi.next();
					result.add(ov);
				}
			}

		return result;
	}

	public final CellGroup addRow() {
		return insertRow(rows.size());
	}

	public final CellGroup insertRow(int n) {
		CellGroup row = getModel().getLayeringSystem().createRow(this);
		// n must lie between 0 and getRowCount(), or List.add throws.
		rows.add(n, row);
		return row;
	}

	public final Cell addCell() {
		// Each call adds a new row holding the one new cell.
		return addRow().addCell();
	}

	public void clearContents() {
		// Each row's cells are cleared before the rows themselves are dropped.
		for (int i = 0; i < getRowCount(); i++)
			getRow(i).clearCells();
		rows.clear();
	}

	/**
	 * Used to determine if an ancestor should be matched.
	 * 
	 * @return Check whether this grid contains matching cells, and return true if it
	 *         does. If deepCheck is true, then nested grids are checked as well
	 */
	public final boolean containsMatchingCell(boolean deepCheck) {
		// go through this grid's rows
		for (int i = 0; i < getRowCount(); i++) {
			// go through the cells of the row
			CellGroup row = getRow(i);
			for (int j = 0; j < row.getCellCount(); j++) {
				Cell cell = row.getCell(j);
				// The first matching cell ends the search. Nested grids are searched only when
				// deepCheck is set.
				if (cell.isMatching())
					return true;
				// if this cell has a nested grid then check in that grid
				if (cell.hasNestedGrid() && deepCheck) {
					if (cell.getNestedGrid().containsMatchingCell(deepCheck))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Return true if any of the rows or cells (or any cells in the nested grids, if
	 * deepCheck is true) is <tt>node</tt>.
	 */
	protected final boolean containsNode(Node node, boolean deepChecking) {
		// A grid counts as containing itself.
		if (this == node)
			return true;

		// go through the rows
		for (int i = 0; i < getRowCount(); i++) {
			CellGroup row = getRow(i);
			if (row == node)
				return true;

			// go through the cells of the row
			for (int j = 0; j < row.getCellCount(); j++) {
				Cell cell = row.getCell(j);
				if (cell == node)
					return true;
				if (cell.hasNestedGrid() && deepChecking)
					// recurse into nested Grids
					if (cell.getNestedGrid().containsNode(node, deepChecking))
						return true;
			}
		}
		return false;
	}

	public final boolean hasCellNamed(boolean recurse, String name, boolean pPointingAtLayerRef) {
		// go through the rows
		for (int i = 0; i < getRowCount(); i++) {
			CellGroup row = getRow(i);

			// go through the cells of the row
			for (int j = 0; j < row.getCellCount(); j++) {
				Cell cell = row.getCell(j);
				// Only pinned cells count. A null name matches any pinned cell, and names are
				// compared by display name.
				if (cell.isPinned()
						&& (!pPointingAtLayerRef || cell.isPointingAtLayer())
						&& (name==null || cell.getDisplayName().equals(name)))
					return true;

				if (cell.hasNestedGrid() && recurse)
					if (cell.getNestedGrid().hasCellNamed(recurse, name, pPointingAtLayerRef))
						return true;
			}
		}
		return false;
	}

	/**
	 * Go through this grid, and all of its nested grids, looking for a cell whose name
	 * (only - excludes filters) matches <tt>name</tt>.
	 */
	protected final Cell findCell(String name) {
		// go through the rows
		for (int i = 0; i < getRowCount(); i++) {
			CellGroup row = getRow(i);

			// go through the cells of the row
			for (int j = 0; j < row.getCellCount(); j++) {
				Cell cell = row.getCell(j);

				// return the cell if its name matches
				if (cell.getShortName().equals(name))
					return cell;

				// Nested grids are always searched here, depth first, so the first match in row
				// order wins.
				if (cell.hasNestedGrid()) {
					Cell nestedCell = cell.getNestedGrid().findCell(name);
					if (nestedCell != null)
						return nestedCell;
				}
			}
		}
		return null;
	}

	/**
	 * Load the rows from the given element
	 */
	protected void loadRows(Element glE) {
		// Rows are appended in document order, each built through the system's createRow factory.
		for (Iterator iter = glE.getChildren("row").iterator(); iter.hasNext();)
			addRow().load((Element) iter.next());
	}

	/*=========================================================================================*
	 * XML methods
	 *=========================================================================================*/

	@Override
	public Element toElement(int target) {
		Element grid = new Element("grid");

		for (int i = 0; i < getRowCount(); i++)
			grid.getChildren().add(getRow(i).toElement(target));

		return grid;
	}

	/**
	 * This method performs a recursive search through the given grid and all of its
	 * nested grids looking for the given cell. The given cell has its inherit value set
	 * from <tt>internalAffectedFlag</tt>. Unless <tt>externalAffectedFlag</tt> is true,
	 * all other cells that do not contain the given cell via nested grids are cleared
	 * and set to not inherit.
	 * 
	 * @param target the cell to apply the settings to
	 * @param internalAffectedFlag the setting for the target cell
	 * @param externalAffectedFlag if true, the other cells are left alone
	 */
	public void applyToCell(Cell target, boolean internalAffectedFlag, boolean externalAffectedFlag) {
		applyToCell(this, target, internalAffectedFlag, externalAffectedFlag);
	}

	/**
	 * Go through all the cells in the grid set. ;-}
	 */
	private static void applyToCell(Grid grid, Cell target, boolean internalAffectedFlag, boolean externalAffectedFlag) {
		for (int r = 0; r < grid.getRowCount(); r++) {
			CellGroup row = grid.getRow(r);
			for (int c = 0; c < row.getCellCount(); c++) {
				boolean removePattern = true;
				Cell cell = row.getCell(c);
				if (cell == target) {
					// A target without a nested grid is always treated as affected, so it stops
					// inheriting and, if unpinned, loses its pattern.
					if (!internalAffectedFlag && !cell.hasNestedGrid()) {
						internalAffectedFlag = true;
					}
					cell.setInherit(!internalAffectedFlag);
					// Pinned cells keep their pattern whatever the flags say.
					if (!cell.isPinned() && internalAffectedFlag)
						cell.clearPattern();

					if (cell.hasNestedGrid()) {
						applyToCell(cell.getNestedGrid(), target, internalAffectedFlag, externalAffectedFlag);
					}
				} else {
					if (!externalAffectedFlag) {
						// With no target, or for a cell without a nested grid, the cell stops
						// inheriting and, if unpinned, loses its pattern.
						if (target == null || !cell.hasNestedGrid()) {
							cell.setInherit(!removePattern);
							if (!cell.isPinned() && removePattern)
								cell.clearPattern();
						} else {
							// Only a cell whose nested grid holds the target, at any depth, keeps
							// inheriting and keeps its pattern.
							boolean containsCell = cell.getNestedGrid().containsNode(target, true);
							removePattern = !containsCell;

							if (!removePattern && !cell.hasNestedGrid())
								removePattern = true;
							cell.setInherit(!removePattern);
							if (!cell.isPinned() && removePattern)
								cell.clearPattern();
						}
					}
					// Nested grids are always descended so that deeper targets and their ancestors
					// are reached.
					if (cell.hasNestedGrid()) {
						applyToCell(cell.getNestedGrid(), target, internalAffectedFlag, externalAffectedFlag);
					}
				}
			}
		}
	}

	public void applyToCells(Set targets, boolean internalAffectedFlag, boolean externalAffectedFlag) {
		applyToCells(this, targets, internalAffectedFlag, externalAffectedFlag);
	}

	/**
	 * This follows the same rules as applyToCell, with membership in the set taking the place of
	 * the single target.
	 */
	private static void applyToCells(Grid grid, Set targets, boolean internalAffectedFlag, boolean externalAffectedFlag) {
		for (int r = 0; r < grid.getRowCount(); r++) {
			CellGroup row = grid.getRow(r);
			for (int c = 0; c < row.getCellCount(); c++) {
				boolean removePattern = true;
				Cell cell = row.getCell(c);
				if (targets.contains(cell)) {
					boolean affected = internalAffectedFlag;
					if (!affected && !cell.hasNestedGrid()) {
						affected = true;
					}
					cell.setInherit(!affected);
					if (!cell.isPinned() && affected)
						cell.clearPattern();

					if (cell.hasNestedGrid()) {
						applyToCells(cell.getNestedGrid(), targets, internalAffectedFlag, externalAffectedFlag);
					}
				} else {
					if (!externalAffectedFlag) {
						if (targets == null || !cell.hasNestedGrid()) {
							cell.setInherit(!removePattern);
							if (!cell.isPinned() && removePattern)
								cell.clearPattern();
						} else {
							// An ancestor is kept when its nested grid holds any cell of the set.
							boolean containsCell = matchesAny(cell.getNestedGrid(),targets);
							removePattern = !containsCell;

							if (!removePattern && !cell.hasNestedGrid())
								removePattern = true;
							cell.setInherit(!removePattern);
							if (!cell.isPinned() && removePattern)
								cell.clearPattern();
						}
					}
					if (cell.hasNestedGrid()) {
						applyToCells(cell.getNestedGrid(), targets, internalAffectedFlag, externalAffectedFlag);
					}
				}
			}
		}
	}

	private static boolean matchesAny(CellList list, Set cells) {
		// Returns true as soon as one cell of the set lies anywhere in list, nested grids
		// included. An empty set gives false.
		for(Iterator i=cells.iterator();i.hasNext();) {
			Cell cell = (Cell)i.next();
			if (list.containsNode(cell, true)) {
				return true;
			}
			
			
		}
		
		return false;
	}


}
