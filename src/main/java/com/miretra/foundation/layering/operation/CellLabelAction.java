/*
 * Renames one cell. The name is captured at construction so that canApply can tell whether the new
 * label differs, and the model is reached through the cell's group and grid.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerRule;

/**
 * <p/>
 * Operation class for changing the label of a cell.
 * 
 */
public class CellLabelAction extends com.miretra.foundation.layering.EditContext {
    public final Cell cell;
    public final String newLabel;
    public final String originalLabel;


    public CellLabelAction(Cell cell, String newLabel) {
        this.cell = cell;
        this.newLabel = newLabel;
        this.originalLabel = cell.getName();
    }


    @Override
    public boolean isApplicable() {
        return false;
    }


    @Override
    public LayerRule getTarget() {
        return this.cell;
    }


    @Override
    public boolean canApply() {
        // Returns true when exactly one label is null, or when both are set and unequal. For
        // example, "A" to "B" or "A" to null gives true, while "A" to "A" or null to null gives
        // false.
        if (originalLabel == null && newLabel != null) {
            return true;
        }

        if (originalLabel != null && newLabel == null) {
            return true;
        }

        if (originalLabel != null && newLabel != null &&
                !newLabel.equals(originalLabel)) {
            return true;
        }

        return false;
    }


    @Override
    public com.miretra.foundation.layering.LayerCollection getSelectedModel() {
        return cell.getGroup().getGrid().getModel();
    }


    @Override
    public void apply() {
        cell.setName(newLabel);
    }

}
