/*
 * Replaces a cell's pattern with a new Layer built from the given text and logs the old and new
 * values. apply writes the pattern; the cell's name is left as it was.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.Identifiable;
import com.miretra.foundation.layering.Layer;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.logging.HeadwayLogger;

/**
 * Operation to rename a cell with a new name.
 * 
 */
public class RenameOperation extends EditContext {

  public final Cell unit;
  public final Layer newName;

  public RenameOperation(Cell unit, String newName) {
    this.unit = unit;
    // The text is wrapped once at construction, so every call to apply writes the same Layer
    // instance.
    this.newName = new Layer(newName);
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  @Override
  public LayerRule getTarget() {
    return unit;
  }

  @Override
  public LayerCollection getSelectedModel() {
    // Walks group, grid and model without null checks, so the cell must already be in a group on a
    // grid.
    return unit.getGroup().getGrid().getModel();
  }

  @Override
  public void apply() {
    final Identifiable old = unit.getPattern();
    unit.setPattern(newName);
    HeadwayLogger.info("Changed " + old + " to " + unit.getPattern());
  }
}
