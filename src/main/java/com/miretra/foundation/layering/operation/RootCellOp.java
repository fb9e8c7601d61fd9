package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;

/**
 * <p>Title: RootCellOp </p>
 * <p>Description: Appends a cell to the model, in a new row at the bottom</p>
 * 
 */
public class RootCellOp extends EditContext {

  protected final LayerCollection model;
  protected final CellFinder finder;
  /**
   * This stays null until apply runs, so getCell and getTarget return null before then.
   */
  protected Cell cell = null;

  public RootCellOp(LayerCollection model) {
    this.model = model;
    finder = new CellFinder();
  }

  @Override
  public boolean isRecordable() {
    return false;
  }

  @Override
  public boolean isApplicable() {
    // It is not applicable, yet canApply still returns true.
    return false;
  }

  @Override
  public boolean canApply() {
    return true;
  }

  @Override
  public LayerRule getTarget() {
    return getCell();
  }

  @Override
  public LayerCollection getSelectedModel() {
    return model;
  }

  @Override
  public void apply() {
    // The cell is added when apply runs, not at construction.
    cell = finder.findCell();
  }

  public Cell getCell() {
    return cell;
  }

  private class CellFinder {
    Cell findCell() {
      return model.addCell();
    }
  }

}
