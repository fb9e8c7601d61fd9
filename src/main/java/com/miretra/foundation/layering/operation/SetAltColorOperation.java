/*
 * Writes the alternate color instead of the main one, reusing SetColorOperation's cell, color and
 * model lookup, and logs the old and new values.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.logging.HeadwayLogger;

import java.awt.Color;

/**
 * Operation to set a Cell's alternate color.
 * 
 */
public class SetAltColorOperation extends SetColorOperation {

  public SetAltColorOperation(Cell unit, Color color) {
    super(unit, color);
  }

  @Override
  public void apply() {
    final Color old = unit.getAltColor(false);
    unit.setAltColor(color);
    HeadwayLogger.info("Changed " + old + " to " + unit.getAltColor(false));
  }

}
