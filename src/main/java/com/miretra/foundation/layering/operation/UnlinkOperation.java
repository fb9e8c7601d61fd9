package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;

public class UnlinkOperation extends CellLabelAction {

  public UnlinkOperation(Cell unit, String name) {
    super(unit, name);
  }

  @Override
  public boolean canApply() {
    // Always false, whatever the state of the cell or name.
    return false;
  }

  @Override
  public void apply() {
    // Sets the cell's description to the given text.
    cell.setDescription(newLabel);
  }

}
