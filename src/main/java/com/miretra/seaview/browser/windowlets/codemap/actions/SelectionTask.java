/*
 * Marks cells as selected through the selected model, expanding each one first and optionally
 * recursing into its contents. A task is built from one cell or from a collection. apply marks
 * every indexed cell when more than one is held, and the first cell in every case. getChanges
 * reports the first cell's element only when that cell ended up expanded.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.operation.MarkCellsOp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SelectionTask extends MarkCellsOp {

    /**
     * Passed to applyToCell for every cell this task marks.
     */
    final boolean recurse;

    public SelectionTask(Cell cell, boolean recurse) {
        super(cell);
        this.recurse = recurse;
    }

    public SelectionTask(Collection col, boolean recurse) {
        super(col);
        this.recurse = recurse;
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
    public boolean isEditable() {
        return false;
    }

    @Override
    public void apply() {
        // With one indexed cell or none, only the first cell is processed, below.
        if (this.cellIndex != null && this.cellIndex.size() > 1) {

            for (Iterator i = this.cellIndex.keySet().iterator(); i.hasNext();) {

                Cell cell = (Cell) i.next();

                if (!cell.isExpanded()) cell.setExpanded(true);

                this.getSelectedModel().applyToCell(cell, false, this.recurse);

            }
        }

        if (!this.firstCell.isExpanded()) this.firstCell.setExpanded(true);
        this.getSelectedModel().applyToCell(this.firstCell, false, this.recurse);
    }


    @Override
    public ArrayList getChanges() {
        // Returns null when there is no first cell or it has no element, and an empty list when
        // the first cell is collapsed.
        if (this.firstCell != null && this.firstCell.getElement() != null) {
            ArrayList changes = new ArrayList();
            if (this.firstCell.isExpanded()) changes.add(this.firstCell.getElement());
            return changes;
        }
        else return null;
    }

}
