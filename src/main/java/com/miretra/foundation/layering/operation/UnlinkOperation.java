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
    // Unlinks the given name from the cell's pattern.
    cell.unlinkPattern(newLabel);
  }

}
