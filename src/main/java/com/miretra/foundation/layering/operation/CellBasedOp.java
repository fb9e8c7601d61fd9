/*
 * Base for edit operations on one cell override: it keeps the model given at construction and a
 * cell field that subclasses fill in. getTarget reports the rule that owns that override, or null
 * until the field is set; it is always applicable, and each subclass supplies apply.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;

/**
 * <p>Title: CellBasedOp </p>
 * <p>Description: Command related to a single cell override</p>
 *
 */
public abstract class CellBasedOp extends EditContext {

  private final LayerCollection model;

  protected CellOverride cell = null;

  public CellBasedOp(LayerCollection model) {
    this.model = model;
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  @Override
  public LayerRule getTarget() {
    if (getCell() != null) {
      //the cell that owns the override
      return getCell().getSource();
    }
    return null;
  }

  @Override
  public LayerCollection getSelectedModel() {
    return model;
  }

  @Override
  public abstract void apply();

  //accessors
  public CellOverride getCell() {
    return cell;
  }
}
