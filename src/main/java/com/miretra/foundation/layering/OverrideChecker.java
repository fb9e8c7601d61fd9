/*
 * Walks every model of a layering system, and within each model its rows, cells and nested grids
 * depth-first, examining each cell's overrides. Unlike the first-error checks, it collects every
 * problem into the caller's list. The mode flag chooses whether a faulty override is only reported
 * (true) or removed from its source cell and reported as removed (false).
 */
package com.miretra.foundation.layering;

import java.util.Iterator;
import java.util.List;

public class OverrideChecker {

	public static void collectProblems(LayeringSystem lSys, boolean mode, List problems) {
		for (int i = 0; i < lSys.getModelCount(); i++) {
			LayerCollection model = lSys.getModel(i);
			collectModelProblems(model, mode, problems);
		}
	}

	public static void collectModelProblems(LayerCollection model, boolean mode, List problems) {
		 collectGridProblems(model, mode, problems);

	}

	private static LayeringProblem collectGridProblems(Grid model, boolean mode, List problems) {
		for (int n = 0; n < model.getRowCount(); n++) {
			CellGroup row = model.getRow(n);
			collectRowProblems(row, mode, problems);
		}
		return null;
	}

	private static void collectRowProblems(CellGroup row, boolean mode, List problems) {
		for (int n = 0; n < row.getCellCount(); n++) {
			Cell cell = row.getCell(n);
			collectCellProblems(cell, mode, problems);
		}
	}

	private static void collectCellProblems(Cell cell, boolean mode, List problems) {
		// check the overrides
		for (Iterator oi = cell.overrideIterator(); oi.hasNext();) {
			collectOverrideProblems((CellOverride) oi.next(), mode, problems);
		}
		// check the nested model
		if (cell.hasNestedGrid()) {
			// Nested grids get the same mode and list, so problems at every depth end up in one
			// list.
			collectGridProblems(cell.getNestedGrid(), mode, problems);
		}

	}

	private static void collectOverrideProblems(CellOverride ov, boolean mode, List problems) {
		// The conditions are tested in order and only the first match applies, so each override
		// adds at most one problem. Redundancy is checked only when none of the structural faults
		// apply.
		if (ov.getSource().containsCell(ov.getTarget())) {
			if (mode)
				problems.add(new LayeringProblem(ov, "Source cell contains target cell"));
			else {
				// The override is removed from its source cell, which is where the walk found it.
				ov.getSource().removeOverride(ov);
				problems.add(new LayeringProblem(ov,
						"Removed Override where source cell contains target cell"));
			}
		} else if (ov.getTarget().containsCell(ov.getSource())) {
			if (mode)
				problems.add(new LayeringProblem(ov, "Target cell contains source cell"));
			else {
				ov.getSource().removeOverride(ov);
				problems.add(new LayeringProblem(ov,
						"Removed Override where target cell contains source cell"));
			}

		} else if (ov.getTarget().equals(ov.getSource())) {
			if (mode)
				problems.add(new LayeringProblem(ov, "Source cell equals target cell"));
			else {
				ov.getSource().removeOverride(ov);
				problems.add(new LayeringProblem(ov,
						"Removed Override where source cell equals target cell"));
			}

		} else if (ov.isRedundant()) {
			if (mode)
				problems.add(new LayeringProblem(ov, "Override is redundant"));
			else {
				ov.getSource().removeOverride(ov);
				problems.add(new LayeringProblem(ov,
						"Removed Override where it was redundant"));
			}
		}
	}
}
