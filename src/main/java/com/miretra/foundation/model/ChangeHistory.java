package com.miretra.foundation.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The record of restructuring changes to a {@link ModelComponent}: the elements whose children
 * changed, gathered between {@link #begin} and {@link #end} of a batch, and a count of changes.
 */
public class ChangeHistory {

  private final ModelComponent model;

  private int depth = 0;

  private int changeCount = 0;

  private final Set changed = new LinkedHashSet();

  ChangeHistory(ModelComponent model) {
    this.model = model;
  }

  /**
   * Opens a batch; batches nest. The elements changed in the outermost batch are collected anew.
   */
  public void begin(ModelComponent m) {
    if (depth++ == 0)
      changed.clear();
  }

  /**
   * Closes a batch; when the outermost closes, the model's index is brought up to date.
   */
  public void end(ModelComponent m) {
    if (depth > 0 && --depth == 0 && !changed.isEmpty())
      model.refresh();
  }

  public boolean isBatching() {
    return depth > 0;
  }

  void changed(Element2 e) {
    changed.add(e);
    changeCount++;
  }

  /**
   * The elements changed in the current or last batch, in the order of their first change.
   */
  public Set getChanged() {
    return changed;
  }

  /**
   * The settings the model's view was built with; null if it has none.
   */
  public ViewSettings getOptions() {
    return model.view != null ? model.view.getSettings() : null;
  }

  public char getSeparator() {
    return model.view != null ? model.view.getSeparatorChar() : '.';
  }
}
