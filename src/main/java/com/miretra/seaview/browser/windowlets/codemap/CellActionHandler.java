package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.layering.LayeringModel;
import com.miretra.widgets.layering.actions.DiagramCanvasBase;
import com.miretra.widgets.layering.actions.LayerCell;

import java.util.List;

/**
 * What the code map does with the cells double clicked in it: a closed cell is opened, an open
 * one closed; several cells double clicked together are opened.
 */
public abstract class CellActionHandler extends DiagramCanvasBase {

	public CellActionHandler(LayeringModel patternProvider, boolean expandable) {
		super(patternProvider, expandable);
	}

	protected abstract void selectCell(LayerCell cell, boolean hisPerspective);

	protected abstract void selectCells(List cells, boolean hisPerspective);

	protected abstract void expandCell(LayerCell cell, boolean hisPerspective);

	protected abstract void collapseCell(LayerCell cell, boolean hisPerspective);

	protected abstract void expandCells(List cells, boolean hisPerspective);

	protected void onCellDoubleClicked(LayerCell cell, boolean isRightClick) {
		cellDoubleClicked(cell, isRightClick);
	}

	public void cellDoubleClicked(LayerCell cell, boolean hisPerspective) {
		if (cell.getModel().isExpanded())
			collapseCell(cell, hisPerspective);
		else
			expandCell(cell, hisPerspective);
	}

	/**
	 * @param first the cell clicked
	 * @param cells the cells of the selection
	 */
	public void cellsDoubleClicked(LayerCell first, boolean hisPerspective, List cells) {
		expandCells(cells, hisPerspective);
	}
}
