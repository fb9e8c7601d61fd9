/*
 * Resets the cells held in the inherited cellIndex map. Each cell is unpinned and, if it is an
 * expanded non-group, collapsed; if it is an expanded group, its nested cells are unpinned and
 * collapsed instead. Each cell is then passed to the selected model's applyToCell with the animate
 * flag. The operation can't be cancelled, and getChanges reports at most the first cell's element.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.operation.ClearOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LayerReset extends ClearOperation {

	final boolean animate;
	
	public LayerReset(Collection contexts, boolean animate) {
		super(contexts);
		this.animate = animate;
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public boolean isApplicable() {
		return true;
	}

	@Override
	public void apply() {
		// Nothing to reset when the superclass has built no index.
		if (cellIndex == null) return;
		for (Iterator ci = cellIndex.values().iterator(); ci.hasNext();) { Cell context = (Cell) ci.next();
			context.setPinned(false);
			
			if (context.isGroup() == false && context.isExpanded()) {
				context.setExpanded(false);
			} else if (context.isGroup() && context.isExpanded()) {
				// Expanded groups stay expanded; only the nested cells listed by getAllCells are
				// unpinned and, if they are non-groups, collapsed.
				clearFlags(
						context.getNestedGrid().getAllCells()
						);
			}
			
			getSelectedModel().applyToCell(context, true, animate);
		}
	}

	private void clearFlags(List list) {
		for (Iterator i = list.iterator(); i.hasNext();) { 
			Cell cell = (Cell)i.next();
			cell.setPinned(false);
			// Nested groups are unpinned but keep their expanded state.
			if (cell.isGroup() == false && cell.isExpanded()) {
				cell.setExpanded(false);
			}
		}
	}

	@Override
	public ArrayList getChanges() {
		// Returns null when there is no first cell or it has no element, and an empty list when
		// the first cell is a group.
		if (firstCell != null && firstCell.getElement() != null) {
			ArrayList list = new ArrayList();
			if (!firstCell.isGroup()) {
				list.add(firstCell.getElement());
			}
			return list;
		} else {
			return null;
		}
	}

	
	
}
