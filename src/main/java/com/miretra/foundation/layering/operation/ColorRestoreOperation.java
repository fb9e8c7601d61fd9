/*
 * Resets a set of cells to their default color and default alternate color, logging each before
 * and after value. The constructor keeps only the Cell items from the targets and takes the model
 * of the first one found; later cells are not compared against it. A null or cell-free collection
 * leaves the model null and the list empty, so apply does nothing.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.logging.HeadwayLogger;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ColorRestoreOperation extends EditContext {

  protected final List units = new ArrayList();

  protected final LayerCollection model;

  public ColorRestoreOperation(Collection targets) {
    LayerCollection m1 = null;
    LayerCollection m2;
    if (targets != null) {
      for (Iterator i = targets.iterator(); i.hasNext();) {
        Object o = i.next();
        m2 = collectModel(o);
        if (m1 == null)
          m1 = m2;
      }
    }
    model = m1;
  }

  private LayerCollection collectModel(Object o) {
    if (o instanceof Cell) {
      Cell unit = (Cell)o;
      units.add(unit);
      return unit.getGroup().getGrid().getModel();
    }
    else
      return null;
  }

  public LayerRule[] getUnits() {
    // Builds a new array on each call, so changing the returned array does not change the queued
    // list.
    LayerRule[] rules = new LayerRule[units.size()];
    units.toArray(rules);
    return rules;
  }

  @Override
  public boolean isApplicable() {
    return false;
  }

  @Override
  public LayerCollection getSelectedModel() {
    return model;
  }

  @Override
  public void apply() {
    for (Iterator i = units.iterator(); i.hasNext();) {
      Object o = i.next();
      if (o instanceof Cell) {
        Cell unit = (Cell)o;
        // The old value is read before the reset so that the log line can show both values.
        Color prev = unit.getColor(false);
        unit.setColor(unit.getDefaultColor());
        HeadwayLogger.info("Changed " + prev + " to "
            + unit.getColor(false));
        prev = unit.getAltColor(false);
        unit.setAltColor(unit.getDefaultAltColor());
        HeadwayLogger.info("Changed " + prev + " to "
            + unit.getAltColor(false));
      }
    }
  }
}
