package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.CellOverride;

import java.util.Collection;

/**
 * <p/>
 * Variant of the delete operation that leaves the cells in place
 * 
 */
public class SkipCellsAction extends DeleteOp {


    public SkipCellsAction(com.miretra.foundation.layering.Cell cell) {
        super(cell);
    }


    public SkipCellsAction(CellOverride cellOverride) {
        super(cellOverride);
    }


    public SkipCellsAction(Collection filteredCells) {
        super(filteredCells);
    }


    /**
     * Every deletion routed through deleteCell becomes a no-op, so the cells stay in their grid.
     */
    @Override
    protected void deleteCell(com.miretra.foundation.layering.Cell cell) {
        // intentionally empty: no cell is removed
    }
}
