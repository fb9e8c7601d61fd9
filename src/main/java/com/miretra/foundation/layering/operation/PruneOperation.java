/*
 * Deletes only the children of each expanded selected cell and keeps the cell itself; collapsed
 * cells and dependencies are left unchanged.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;

import java.util.Collection;

public class PruneOperation extends DeleteOp {

  public PruneOperation(Cell unit) {
    super(unit);
  }

  public PruneOperation(CellOverride dependency) {
    super(dependency);
  }

  public PruneOperation(Collection items) {
    super(items);
  }

  @Override
  protected void deleteCell(Cell unit) {
    // Collapsed cells keep their children.
    if (unit.isExpanded())
      unit.removeChildren();
  }

  @Override
  protected void deleteDependency(CellOverride dependency) {
    // don't do anything to dependencies
  }

}
