package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;

import java.util.Collection;

/**
 * <p/>
 * Operation for moving the expressions of cells to the root cell of the
 * model and deleting the cells
 * 
 */
public class AppendCellNamesAction extends DeleteOp {


    public AppendCellNamesAction(Cell cell) {
        super(cell);
    }


    public AppendCellNamesAction(CellOverride cellOverride) {
        super(cellOverride);
    }


    public AppendCellNamesAction(Collection filteredCells) {
        super(filteredCells);
    }


    @Override
    public void apply() {
        for (Object object : targets) {
            if (object instanceof Cell) {
                Cell cell = (Cell)object;

                // move the expression to the root cell and delete the cell
                if (!cell.isWrapped()) {
                    // A root with an expression gets the cell's expression appended: root "a" and
                    // cell "b" give "a,b". A root without one takes it through addExpression.
                    if (getSelectedModel().getRoot().isPointingAtLayer()) {
                        String s = getSelectedModel().getRoot().getPattern().toString();
                        getSelectedModel().getRoot().setPattern(s + "," + cell.getPattern());
                    } else {
                        getSelectedModel().getRoot().setPattern(cell.getPattern());
                    }
                    // Each cell is deleted right after its expression moves, in the order the
                    // cells are iterated.
                    deleteCell(cell);
                }
            }
        }
    }

}
