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
		if (cellMap == null)
			return;
		for (Iterator i = cellMap.values().iterator(); i.hasNext();) {
			Cell u = (Cell) i.next();
			// Only cells whose key, computed with a null second argument, equals expectedKey are
			// collapsed; the rest keep their state.
			if (keyOf(u, null).equals(expectedKey)) {
				u.setExpanded(false);
			}
		}
	}

}
