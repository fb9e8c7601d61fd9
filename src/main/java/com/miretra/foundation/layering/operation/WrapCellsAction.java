package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.OverrideChecker;
import com.miretra.foundation.layering.runtime.LSRuntime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p/>
 * Operation class for wrapping a set of cells in a block cell.
 * 
 */
public class WrapCellsAction extends com.miretra.foundation.layering.EditContext {
    /**
     * Each cell maps to itself, so the map acts as a set and duplicates collapse. Iteration order
     * follows hashing, not input order.
     */
    protected final HashMap wrappedCells = new HashMap();
    protected final LayerCollection model;
    protected final Grid grid;

    private Cell wrapper = null;

    private CellGroup topGroup = null;


    public WrapCellsAction(Collection cells) {
        this(cells.toArray());
    }


    /**
     * Throws IllegalArgumentException when the cells span grids or models. Non-Cell entries are
     * ignored. With null or no cells, grid and model stay null.
     */
    public WrapCellsAction(Object[] cells) {
        Grid grid = null;
        LayerCollection model = null;

        // The grid and model are selected from the 1st cell provided.
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                Object obj = cells[i];
                if (obj instanceof Cell) {
                    Cell c = (Cell)obj;
                    wrappedCells.put(c, c);

                    if (grid == null) {
                        grid = c.getGroup().getGrid();
                    } else if (grid != c.getGroup().getGrid()) {
                        throw new IllegalArgumentException(
                                "Only cells on the same grid can be wrapped");
                    }

                    if (model == null) {
                        model = (c.getGroup()).getGrid().getModel();
                    } else if (model != c.getGroup().getGrid().getModel()) {
                        throw new IllegalArgumentException(
                                "Only cells in the same model can be wrapped");
                    }
                }
            }
        }

        this.grid = grid;
        this.model = model;
    }


    @Override
    public boolean isApplicable() {
        return true;
    }


    @Override
    public LayerRule getTarget() {
        return getWrapper();
    }


    /**
     * Returns null when the selection can be wrapped, otherwise a message. apply treats any
     * message as a silent no-op.
     */
    public String validationError() {
        if (wrappedCells == null || wrappedCells.size() == 0) {
            return "No cells to wrap";
        }

        Grid grid = null;
        LayerCollection model = null;
        for (Iterator iter = wrappedCells.values().iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof Cell) {
                Cell c = (Cell)obj;
                if (grid == null) {
                    grid = c.getGroup().getGrid();
                } else if (grid != c.getGroup().getGrid()) {
                    return "Only cells on the same grid can be wrapped";
                }

                if (model == null) {
                    model = (c.getGroup()).getGrid().getModel();
                } else if (model != c.getGroup().getGrid().getModel()) {
                    return "Only cells in the same model can be wrapped";
                }

            } else {
                return "Only cells can be wrapped";
            }
        }

        return null;
    }


    @Override
    public LayerCollection getSelectedModel() {
        return model;
    }


    public Cell getWrapper() {
        return wrapper;
    }


    @Override
    public void apply() {

        // An invalid selection leaves the model untouched; no wrapper is created.
        String error = validationError();
        if (error != null) {
            return;
        }

        // create the wrapper block
        createWrapper();

        int topRow = -1; // top row for the wrapper
        int col = -1; // col for the wrapper cell
        int groupId = -1; // 0 if the first row was wrapped completely, else 1

        // Wrapped cells are moved row by row, topmost row first, into the wrapper block's grid.
        HashMap processed = new HashMap();
        // Each pass handles the lowest-index row that still has unprocessed wrapped cells. Every
        // pass moves at least one cell, so the loop ends.
        while (processed.size() < wrappedCells.size()) {

            CellGroup firstRow = null;
            for (Iterator iter = wrappedCells.values().iterator(); iter.hasNext();) {
                Cell cell = (Cell)iter.next();
                if (processed.get(cell) == null) {
                    if (firstRow == null) {
                        firstRow = cell.getGroup();
                    } else if (cell.getGroup().getIndex() < firstRow.getIndex()) {
                        firstRow = cell.getGroup();
                    }
                }
            }

            if (firstRow != null) {
                // move all the wrapped cells to a new group.
                final CellGroup newRow = wrapper.getNestedGrid().addRow();

                // Copy all the cells to an array list 
                List c = new ArrayList();
                // The row is copied first because removeCell changes the row while it is being
                // walked.
                for (int i = 0; i < firstRow.getCellCount(); i++) {
                    c.add(firstRow.getCell(i));
                }

                // Process the array list since we are now deleting from firstRow.
                boolean b = true;
                for (int i = 0; i < c.size(); i++) {
                    Cell cell = (Cell)c.get(i);
                    if (wrappedCells.get(cell) != null) {
                        // set the position of the new cell
                        if (topRow == -1) {
                            // topRow and col come from the first wrapped cell met in the topmost
                            // row. They are recorded before any emptied row is removed and later
                            // indexes shift.
                            topRow = firstRow.getIndex();
                            topGroup = firstRow;
                        }
                        if (col == -1) {
                            col = cell.getIndex();
                        }

                        // strip the cell and add it to the wrapper block
                        firstRow.removeCell(cell);
                        // Appending keeps the cells' relative order within the row.
                        newRow.insertCell(newRow.getCellCount(), cell);

                        // add the cell to the processed array
                        processed.put(cell, cell);

                    } else {
                        // the row also holds cells that are not wrapped
                        b = false;
                    }
                }

                // remember whether the first row was wrapped completely
                if (groupId == -1) {
                    if (b) {
                        groupId = 0;
                    } else {
                        groupId = 1;
                    }
                }

                // if there are no more cells in the row, then remove the row
                if (firstRow.getCellCount() == 0) {
                    // Emptied rows are removed. Rows that still hold unwrapped cells stay in
                    // place.
                    firstRow.getGrid().removeRow(firstRow);
                }
            }
        }

        // Place the wrapper where the first wrapped cell was.
        placeWrapper(topRow, col, groupId);
    }


    private void createWrapper() {
        // The wrapper first sits in a new group of the grid. placeWrapper then moves it to its
        // final position.
        wrapper = grid.addRow().addCell();
        // The wrapper starts with no label and no content, and it is open.
        wrapper.clearPattern();
        wrapper.removeChildren();
        wrapper.setExpanded(true);
    }


    private void placeWrapper(int topRow, int col, int groupId) {

        // When no cell was moved, the wrapper stays in its temporary group.
        if (topRow > -1 && col > -1) {
            // remove the wrapper from the its grid, since we'll add it in its final location
            CellGroup pr = wrapper.getGroup();
            pr.removeCell(wrapper);

            CellGroup row;
            // A fully wrapped top row uses insertGroup at topRow; a partly wrapped one keeps
            // the wrapper in that row.
            if (groupId == 0) {
                row = grid.insertRow(topRow);
            } else {
                row = topGroup;
            }

            row.insertCell(col, wrapper);

            // if the old row is empty, then remove it.
            if (pr.getCellCount() == 0) {
                pr.getGrid().removeRow(pr);
            }
        }

        List problems = new ArrayList();
        // Runtime nodes are invalidated only after the wrapper is in its final place.
        if (getSelectedModel().getLayeringSystem() instanceof LSRuntime) {
            ((LSRuntime)(getSelectedModel().getLayeringSystem())).invalidateNodes(getSelectedModel());
        }
        OverrideChecker.collectModelProblems(getSelectedModel(), false, problems);
    }

}
