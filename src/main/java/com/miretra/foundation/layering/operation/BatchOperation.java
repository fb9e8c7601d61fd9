/*
 * Gathers dependencies, overrides and cells that belong to one model and, when applied, rewrites
 * the allowed flag of each queued override on its source cell. The constructor walks the targets,
 * queuing a change for each qualifying dependency or override and recording the model they share.
 * apply then replays the queue in order and keeps the last override it wrote, which
 * getTargetOverride, getTargetUnit and getTarget report. The target stays null until apply has run
 * over a non-empty queue.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.CellDependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BatchOperation extends EditContext {
  /**
   * Filled during construction by toModel; the field initializer runs before the constructor body,
   * so the list exists before the first add.
   */
  protected final List pending = new ArrayList();

  protected final LayerCollection model;

  public BatchOperation(Collection targets) {
    LayerCollection m1 = null;
    LayerCollection m2;
    // The update step copies each target's model into m1, so a second, different model fails the
    // identity check; an empty collection leaves model null.
    for (Iterator i = targets.iterator(); i.hasNext(); m1 = m2) {
      Object o = i.next();
      m2 = toModel(o);
      if (m1 == null)
        m1 = m2;
      else if (m1 != m2)
        throw new IllegalArgumentException("op cannot span multiple models");
    }

    model = m1;
  }

  private LayerCollection toModel(Object o) {
    if (o instanceof CellDependency) {
      CellDependency d = (CellDependency)o;

      // Only synthetic dependencies are queued, marked allowed when the dependency has at least
      // one violation; other dependencies just supply the model.
      if (d.isSynthetic())
        pending.add(new PendingChange(d, d.countViolations() > 0));
      return d.getSource().getGroup().getGrid().getModel();
    }
    else if (o instanceof CellOverride) {
      CellOverride ed = (CellOverride)o;
      // Every override is queued, with the allowed flag set to the inverse of isCounted.
      pending.add(new PendingChange(ed, !ed.isCounted()));
      return ed.getSource().getGroup().getGrid().getModel();
    }
    else if (o instanceof Cell) {
      return ((Cell)o).getGroup().getGrid().getModel();
    }
    else
      throw new IllegalArgumentException("Operation not supported for item "
          + o);
  }

  private CellOverride target = null;

  public CellOverride getTargetOverride() {
    return target;
  }

  public Cell getTargetUnit() {
    if (target != null)
      return target.getSource();
    else
      return null;
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  @Override
  public LayerRule getTarget() {
    return getTargetUnit();
  }

  public boolean hasModelChanges() {
    // Reports whether any queued change is a dependency that is synthetic at the time of this
    // call; queued plain overrides never count.
    for (int i = 0; pending != null && i < pending.size(); i++) {
      PendingChange change = (PendingChange)pending.get(i);
      if (change.unit instanceof CellDependency) {
        CellDependency dependency = ((CellDependency)change.unit);
        if (dependency.isSynthetic())
          return true;
      }
    }
    return false;
  }

  @Override
  public LayerCollection getSelectedModel() {
    return model;
  }

  @Override
  public void apply() {

    // The override is looked up again on its cell by its target, and made there when the runtime
    // has dropped the synthetic dependency before the edit. target ends as the last one written,
    // or null when nothing is queued.
    for (int i = 0; pending != null && i < pending.size(); i++) {
      PendingChange change = (PendingChange)pending.get(i);
      target = change.unit.getSource().addDependency(change.unit.getTarget());
      target.setAllowed(change.include);
    }
  }

  /**
   * One queued edit: the override to look up again on its cell and the allowed value to write
   * there.
   */
  class PendingChange {
    CellOverride unit = null;

    boolean include = true;

    public PendingChange(CellOverride unit, boolean include) {
      this.unit = unit;
      this.include = include;
    }
  }

}
