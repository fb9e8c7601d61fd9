package com.miretra.widgets.actions;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Base for the handlers behind menu entries. A handler made with an entry becomes that entry's
 * handler and can switch it on and off.
 */
public abstract class BaseAction implements EntryHandler {

  private final MenuEntry entry;

  /** The button that shows this handler's state, or null before one is bound. */
  protected AbstractButton boundButton;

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

  /**
   * Takes the button that shows this handler's state; a handler sets its selection after a change.
   */
  public void bindButton(AbstractButton button) {
    this.boundButton = button;
  }

  /**
   * @return what the handler applies, such as a grouping chosen from a drop-down, or null
   */
  public Object getUserObject() {
    return null;
  }

  public abstract void perform(Action action);
}
