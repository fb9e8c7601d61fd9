/*
 * Sets a cell's main color and logs the old and new values; SetAltColorOperation reuses its fields
 * and model lookup for the alternate color.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.logging.HeadwayLogger;

import java.awt.Color;

/**
 * Operation to set a Cell's color.
 * 
 */
public class SetColorOperation extends EditContext {

  public final Cell unit;
  public final Color color;

  public SetColorOperation(Cell unit, Color color) {
    this.unit = unit;
    this.color = color;
  }

  @Override
  public boolean isApplicable() {
    return false;
  }

  @Override
  public LayerCollection getSelectedModel() {
    // Walks group, grid and model without null checks, so the cell must already sit in a grid.
    return unit.getGroup().getGrid().getModel();
  }

  @Override
  public void apply() {
    final Color old = unit.getColor(false);
    unit.setColor(color);
    HeadwayLogger.info("Changed " + old + " to " + unit.getColor(false));
  }

}
