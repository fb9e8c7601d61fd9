/*
 * Shared base for expand and collapse actions. The constructor records each Cell found in the
 * input, keeps the first as the target and takes the model from the cells' group and grid; other
 * objects are ignored, and with no cells both stay null. The static getActionLabel picks the menu
 * text from a cell's expanded state and nested grid, then narrows the physical-expand case by the
 * cell's layer type, lock and filters.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.layering.NameFilter;
import com.miretra.logging.HeadwayLogger;

import java.util.Collection;
import java.util.HashMap;

/**
 * <p/>
 * Abstract operation class to help with handling the applicable notification
 * for expand and collapse cells
 * 
 */
public abstract class ExpandCollapseAction extends com.miretra.foundation.layering.EditContext {

    public static String EMPTY_TEXT = "";
    public static String EXPAND_LABEL = "Expand";
    public static String PHYSICAL_EXPAND_LABEL = "Physically expand";
    public static String COLLAPSE_LABEL = "Collapse";

    protected Cell firstCell = null;
    protected final HashMap cellIndex = new HashMap();
    protected final LayerCollection model;


    public ExpandCollapseAction(Collection cells) {
        this(cells.toArray());
    }


    public ExpandCollapseAction(Object[] cells) {
        LayerCollection model = null;

        // The model is taken from the cells provided.
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                Object obj = cells[i];
                if (obj instanceof Cell) {
                    Cell c = (Cell)obj;
                    // This runs for every cell, so when cells come from several models the last
                    // cell's model is kept.
                    model = c.getGroup().getGrid().getModel();
                    // Key and value are the same cell, so the map acts as a set and a cell given
                    // twice is stored once.
                    cellIndex.put(c, c);
                    if (firstCell == null) {
                        firstCell = c;
                    }
                }
            }
        }

        this.model = model;
    }


    public static String getActionLabel(Cell cell, LayeringModel task) {
        return getActionLabel(cell, task, false);
    }


    public static String getActionLabel(
            Cell cell, LayeringModel task, boolean ignoreHasChildren) {
        String label = EMPTY_TEXT;
        // A cell with no nested grid gives physical expand, whether or not it is open. A closed
        // cell with a nested grid gives expand, and an open one gives collapse. A null cell keeps
        // the empty text.
        if (cell != null && cell.isExpanded() && !cell.hasNestedGrid()) {
            label = PHYSICAL_EXPAND_LABEL;
        } else if (cell != null && !cell.isExpanded() && cell.hasNestedGrid()) {
            label = EXPAND_LABEL;
        } else if (cell != null && cell.isExpanded() && cell.hasNestedGrid()) {
            label = COLLAPSE_LABEL;
        } else if (cell != null && !cell.isExpanded() && !cell.hasNestedGrid()) {
            label = PHYSICAL_EXPAND_LABEL;
        }

        // Only the physical-expand label is narrowed, and only when a task is given. The cell
        // cannot be null here, since that label is only set for a non-null cell.
        if (task != null && PHYSICAL_EXPAND_LABEL.equals(label)) {
            String key = task.getLayerType(cell.getPattern());
            // The label is kept when the layer type is known and is not "bundle", or when the cell
            // is unlocked. A locked cell whose type is "bundle" or null gets the empty text.
            if ((key != null && !key.equals("bundle")) ||
                    !cell.isLocked()) {
                if (cell.getFilterCount() == 1 && !ignoreHasChildren) {
                    // a single child with an empty pattern leaves no action
                    try {
                        NameFilter filter = (NameFilter)cell.getFilter(0);

                        if (filter.toString().length() == 0) {
                            label = EMPTY_TEXT;
                        }

                    } catch (Exception ex) {
                        // the child may not be a name filter
                        HeadwayLogger.info(
                                "Minor error in OpExandCollapseCells. Stack trace follows");
                        HeadwayLogger.logStackTrace(ex);
                    }
                }
            } else {
                label = EMPTY_TEXT;
            }
        }

        return label;
    }


    @Override
    public LayerCollection getSelectedModel() {
        return model;
    }


    @Override
    public LayerRule getTarget() {
        return getFirstCell();
    }


    @Override
    public boolean isApplicable() {
        return true;
    }


    public boolean isSelectable() {
        return false;
    }


    @Override
    public boolean isDone() {
        return true;
    }


    public Cell getFirstCell() {
        return firstCell;
    }

}
