package com.miretra.widgets.actions;

import javax.swing.Action;

/**
 * The handler that does nothing, for entries that must not act for a while.
 */
public class NoOpAction implements EntryHandler {

  private static final NoOpAction INSTANCE = new NoOpAction();

  public static NoOpAction getInstance() {
    return INSTANCE;
  }

  public void perform(Action action) {
  }
}
