/*
 * Runs the inherited delete over cells and overrides, but deleteDependency is overridden to do
 * nothing, so dependencies stay in place while cells are deleted as the parent operation does.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;

import java.util.Collection;

public class ReparentOperation extends DeleteOp {

  public ReparentOperation(Cell unit) {
    super(unit);
  }

  public ReparentOperation(CellOverride dependency) {
    super(dependency);
  }

  public ReparentOperation(Collection items) {
    super(items);
  }
  
  @Override
  protected void deleteDependency(CellOverride dependency) {
    // don't do anything to dependencies
  }

}
