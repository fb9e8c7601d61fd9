package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Grid;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of runtime cells. Children are always RuntimeCell because LSRuntime.createCell creates them.
 */
public class RuntimeGroup extends CellGroup implements RuntimeAggregate {

	/**
	 * -1 means the count is not cached. invalidateCache sets it back.
	 */
	private int cachedCount = -1;

	protected RuntimeGroup(Grid parentGrid) {
		super(parentGrid);
	}

	@Override
	public final int getCount() {
		if (cachedCount == -1)
			cachedCount = super.getCount();

		return cachedCount;
	}

	public final RuntimeCell getChild(int i) {
		return (RuntimeCell) getChildAt(i);
	}

	/**
	 * Sums the violation counts of all child cells.
	 */
	public final int countViolations() {
		int i = 0;
		for (int j = 0; j < children.size(); j++)
			i += getChild(j).countViolations();
		return i;
	}

	/**
	 * Sums the cells' total weight, not their number of violations.
	 */
	public final int countWarnings() {
		int i = 0;
		for (int j = 0; j < children.size(); j++)
			i += getChild(j).getTotalWeight();
		return i;
	}

	/**
	 * Collects the violations of all child cells.
	 *
	 * @return A list of Violation objects.
	 */
	public final List getViolations() {

		List t = new ArrayList();

		for (int j = 0; j < children.size(); j++)
			t.addAll(getChild(j).getViolations());

		return t;

	}

	/**
	 * Clears the cached count and resets all child cells.
	 */
	void invalidateCache() {

		cachedCount = -1;

		for (int i = 0; i < children.size(); i++)
			getChild(i).reset();

	}

}
