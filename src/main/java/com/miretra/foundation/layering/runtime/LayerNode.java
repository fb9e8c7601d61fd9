package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.layering.CellList;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell list whose rows are runtime groups; sums up their violation
 * counts and collects their violations.
 */
public class LayerNode extends CellList implements
		RuntimeAggregate {
	/**
	 * @param cell the cell owning this node
	 */
	public LayerNode(RuntimeCell cell) {
		// Each row is expected to be a RuntimeGroup; diagramAt casts to it.
		super(cell);
	}

	public RuntimeGroup diagramAt(int index) {
		return (RuntimeGroup) super.getRow(index);
	}

	public int countViolations() {
		int c = 0;
		for (int i = 0; i < rows.size(); i++) {
			c += diagramAt(i).countViolations();
		}
		return c;
	}

	/**
	 * Sums the warnings of each diagram.
	 */
	public int getNumWeightedViolations() {
		int c = 0;
		for (int i = 0; i < rows.size(); i++) {
			c += diagramAt(i).countWarnings();
		}
		return c;
	}

	/**
	 * Collects the violations of all diagrams of this node.
	 */
	public List getViolations() {
		List violations = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			violations.addAll(diagramAt(i).getViolations());
		}
		return violations;
	}

	/**
	 * Invalidates the cache of every diagram of this node.
	 */
	void refresh() {
		// Cached results of every diagram are dropped so they are recomputed on next use.
		for (int i = 0; i < rows.size(); i++) {
			diagramAt(i).invalidateCache();
		}
	}
}
