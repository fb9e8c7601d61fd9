package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;

import java.util.Collection;
import java.util.Iterator;

public class ClearOperation extends MarkCellsOp {

	public ClearOperation(Collection items) {
		super(items);
	}

	public ClearOperation(Cell unit) {
		super(new Cell[] { unit });
	}

	@Override
	public void apply() {
		// Nothing to do when no cells were collected.
		if (cellIndex == null)
			return;
		for (Iterator i = cellIndex.values().iterator(); i.hasNext();) {
			Cell u = (Cell) i.next();
			// Only cells whose action label is the collapse label are collapsed; the rest keep
			// their state.
			if (getActionLabel(u, null).equals(COLLAPSE_LABEL)) {
				u.setExpanded(false);
			}
		}
	}

}
