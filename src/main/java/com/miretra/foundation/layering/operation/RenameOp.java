/*
 * Sets a new name on a cell when applied and logs the old and new names. The selected model is
 * found by walking from cell to group to grid to model, giving null if any link is missing.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.logging.HeadwayLogger;

/**
 * <p>Title: RenameOp</p>
 * <p>Description: Renames a cell</p>
 * 
 */
public class RenameOp extends EditContext {

  public final Cell cell;
  public final String newName;

  public RenameOp(Cell cell, String newName) {
    this.cell = cell;
    this.newName = newName;

  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  @Override
  public LayerRule getTarget() {
    return cell;
  }

  @Override
  public LayerCollection getSelectedModel() {
    if (cell != null && cell.getGroup() != null && cell.getGroup().getGrid() != null)
      return cell.getGroup().getGrid().getModel();
    else
      return null;
  }

  @Override
  public void apply() {

    String oldName = cell.getName();
    cell.setName(newName);
    // Reads the name back from the cell, so the log shows what the cell stored after setName.
    HeadwayLogger.info("Changed " + oldName + " to " + cell.getName());
  }
}
