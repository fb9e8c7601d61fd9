/*
 * Folds the patterns of a cell's children into the cell's own pattern and then removes the
 * children. Only Cell targets that are not wrapped and have a nested grid are changed.
 * buildChildLabel joins the child patterns with commas; the result follows a comma after a
 * non-blank existing pattern, or replaces a null or blank one.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.Grid;

import java.util.Collection;
import java.util.List;

/**
 * <p/>
 * Operation for appending the expressions of a cell's children to the
 * expression of the cell
 * 
 */
public class JoinChildNamesAction extends MergeNamesOperation {


    public JoinChildNamesAction(Cell cell) {
        super(cell);
    }


    public JoinChildNamesAction(CellOverride cellOverride) {
        super(cellOverride);
    }


    public JoinChildNamesAction(Collection filteredCells) {
        super(filteredCells);
    }


    @Override
    public void apply() {
        String preString = null;
        for (Object object : targets) {
            if (object instanceof Cell) {
                Cell cell = (Cell)object;

                // only non-block cells that have children
                if (!cell.isWrapped() && cell.hasNestedGrid()) {
                    // For example, pattern "a" with children "b" and "c" becomes "a,b,c", while a
                    // pattern of "  " becomes "b,c".
                    preString = cell.getPattern() != null ? cell.getPattern().toString() : null;

                    if (preString != null && preString.trim().length() > 0) {
                        cell.setPattern(preString + "," + buildChildLabel(cell.getNestedGrid()));
                    } else {
                        cell.setPattern(buildChildLabel(cell.getNestedGrid()));
                    }

                    // close and open the cell to apply the label
                    cell.removeChildren();
                }
            }
        }
    }


    private String buildChildLabel(Grid grid) {
        StringBuffer postString = new StringBuffer();
        // empty turns true once the first pattern is written, so commas go only between patterns.
        // Children with null patterns are skipped and leave no empty slot.
        boolean empty = false;
        for (Cell c : (List<Cell>) grid.getAllCells()) {
            if (c.getPattern() != null) {
                if (empty) {
                    postString.append(",");
                } else {
                    empty = true;
                }
                postString.append(c.getPattern());
            }
        }
        return postString.toString();
    }

}
