/*
 * Checks a layering system for structural errors and describes the first one it finds as a value
 * holding the offending node, a message and, optionally, a second node involved. findProblem
 * visits each model in order, and checkModel starts a depth-first walk through grids, rows, cells,
 * overrides and nested grids. Each step returns the first non-null problem at once, so at most one
 * problem is ever reported. Two maps are created per model and shared across that model's whole
 * walk, nested grids included, so cell names and filter strings must be unique model-wide.
 */
package com.miretra.foundation.layering;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is returned by various methods that perform checking on grid sets
 */

public class LayeringProblem {

	/**
	 * The system object involved in the problem
	 */
	public final Node source;
	/**
	 * A descriptive message
	 */
	public final String message;
	/**
	 * Another node involved in the problem
	 */
	public final Node cause;

	public LayeringProblem(Node source, String message) {
		// Delegates with a null cause, for problems that involve only one node.
		this(source, message, null);
	}

	public LayeringProblem(Node source, String message, Node cause) {
		this.source = source;
		this.message = message;
		this.cause = cause;
	}

	/**
	 * A viewable toString
	 */
	@Override
	public String toString() {
		return "LSProblem on " + source + ": " + message;
	}

	/**
	 * Check the model for problems
	 * 
	 * @param model the model
	 * @return an object describing the first problem found, or null
	 */
	public static LayeringProblem findProblem(LayeringSystem model) {
		// An empty system is reported on the system itself before any model is checked.
		if (model.getModelCount() == 0)
			return new LayeringProblem(model, "System has no models");

		for (int i = 0; i < model.getModelCount(); i++) {
			LayeringProblem p = checkModel(model.getModel(i));
			if (p != null)
				return p;
		}

		return null;
	}

	public static LayeringProblem checkModel(LayerCollection model) {
		if (!isValidName(model.getName()))
			return new LayeringProblem(model, "Invalid model name");

		// The maps are new for each model, so two cells named alike in different models do not
		// clash.
		return checkGrid(model, "Model has no rows", new HashMap(), new HashMap());
	}

	private static LayeringProblem checkGrid(Grid model, String emptyMessage, Map names,
			Map filterNames) {
		// The caller supplies the empty-grid message, so a top-level model and a nested grid are
		// reported differently.
		if (model.getRowCount() == 0)
			return new LayeringProblem(model, emptyMessage);

		for (int n = 0; n < model.getRowCount(); n++) {
			CellGroup row = model.getRow(n);

			LayeringProblem p = checkRow(row, names, filterNames);
			if (p != null)
				return p;
		}
		return null;
	}

	private static LayeringProblem checkRow(CellGroup row, Map cellNames, Map tgtNames) {
		if (row.getCellCount() == 0)
			return new LayeringProblem(row, "Row has no cells");

		for (int n = 0; n < row.getCellCount(); n++) {
			Cell cell = row.getCell(n);
			LayeringProblem p = checkCell(cell, cellNames, tgtNames);
			if (p != null)
				return p;
		}

		return null;
	}

	private static LayeringProblem checkCell(Cell cell, Map cellNames, Map tgtNames) {
		if (!isValidName(cell.getName()))
			return new LayeringProblem(cell, "Invalid cell name");

		if (cell.hasInvalidPattern())
			return new LayeringProblem(cell, "Invalid pattern '" + cell.getPattern() + "'");

		// make sure the cellName is unique
		Object pNew = cellNames.put(cell.getName(), cell);
		// Map.put returns the value previously stored under the key, so a non-null result means an
		// earlier cell used this name. For example, a second cell named "core" is reported with
		// the first "core" cell as the cause.
		if (pNew != null)
			return new LayeringProblem(cell, "Cell name not unique", (Cell) pNew);

		// check filters are unique
		for (int i = 0; i < cell.getFilterCount(); i++) {
			// Filters are keyed by their toString text, so two distinct filters that print the
			// same are treated as duplicates.
			pNew = tgtNames.put(cell.getFilter(i).toString(), cell);
			if (pNew != null)
				return new LayeringProblem(cell, "Filter not unique", (Cell) pNew);
		} /* end for all filters */

		// check the overrides
		for (Iterator oi = cell.overrideIterator(); oi.hasNext();) {
			LayeringProblem p = checkOverride((CellOverride) oi.next());
			if (p != null)
				return p;
		}

		// check the nested model
		if (cell.hasNestedGrid()) {
			// The nested grid receives the same maps, so its names are checked against the whole
			// enclosing model.
			LayeringProblem p = checkGrid(cell.getNestedGrid(), "Nested model is empty", cellNames,
					tgtNames);
			if (p != null)
				return p;
		}

		return null;
	}

	private static LayeringProblem checkOverride(CellOverride ov) {
		// The checks run in this order and the first match wins, so containment is reported before
		// equality.
		if (ov.getSource().containsCell(ov.getTarget()))
			return new LayeringProblem(ov, "Source cell of override contains target cell",
					ov.getSource());
		else if (ov.getTarget().containsCell(ov.getSource()))
			return new LayeringProblem(ov, "Target cell of override contains source cell",
					ov.getTarget());
		else if (ov.getTarget().equals(ov.getSource()))
			return new LayeringProblem(ov,
					"Source cell of override the same as target cell", ov.getSource());
		else
			// all's well!
			return null;
	}

	private static boolean isValidName(String name) {
		// A name that is null, empty or only whitespace is invalid; "  " trims to length 0 and
		// fails.
		return name != null && name.trim().length() > 0;
	}

}
