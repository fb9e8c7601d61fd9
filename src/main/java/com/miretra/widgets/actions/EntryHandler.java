package com.miretra.widgets.actions;

import javax.swing.Action;

/**
 * Does the work of a {@link MenuEntry} when the entry fires.
 */
public interface EntryHandler {

  /**
   * @param action the entry that fired, or null when called directly
   */
  public void perform(Action action);
}
