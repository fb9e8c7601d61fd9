/*
 * Sets a cell's drill-enabled flag from yes/no text held in the inherited newName field.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.logging.HeadwayLogger;

public class SetBooleanOperation extends RenameOp {

  public SetBooleanOperation(Cell unit, String newName) {
    super(unit, newName);
  }

  protected boolean isAffirmative() {
    // The text is trimmed and lowercased, and only "yes", "y" or "true" count: " YES " gives true,
    // while "1", "no" or null give false.
    if (newName != null
        && (newName.trim().toLowerCase().equals("yes")
            || newName.trim().toLowerCase().equals("y") || newName.trim().toLowerCase().equals("true")))
      return true;
    else
      return false;
  }

  @Override
  public void apply() {
    final boolean oldval = cell.isDrillEnabled();
    cell.setDrillEnabled(isAffirmative());
    HeadwayLogger.info("Changed " + oldval + " to " + cell.isDrillEnabled());
  }

}
