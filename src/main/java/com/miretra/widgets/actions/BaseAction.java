package com.miretra.widgets.actions;

import javax.swing.Action;

/**
 * Base for the handlers behind menu entries. A handler made with an entry becomes that entry's
 * handler and can switch it on and off.
 */
public abstract class BaseAction implements EntryHandler {

  private final MenuEntry entry;

  public BaseAction() {
    this(null);
  }

  public BaseAction(MenuEntry entry) {
    this.entry = entry;
    if (entry != null) entry.setHandler(this);
  }

  /**
   * @return the entry this handler was made with, or null.
   */
  public MenuEntry getAction() {
    return entry;
  }

  public void setEnabled(boolean enabled) {
    if (entry != null) entry.setEnabled(enabled);
  }

  public abstract void perform(Action action);
}
