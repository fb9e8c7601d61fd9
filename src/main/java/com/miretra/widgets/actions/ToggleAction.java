package com.miretra.widgets.actions;

import javax.swing.Action;

/**
 * An on/off action, shown as a check box menu item or a toggle button. It is its own handler:
 * each time it (or an entry it handles) fires, the state flips and {@link #onToggled} is called,
 * or the toggle handler's, if one is set.
 */
public class ToggleAction extends MenuEntry implements EntryHandler {

  private ToggleAction toggleHandler;

  public ToggleAction() {
    this(null);
  }

  public ToggleAction(String text) {
    super(text);
    setHandler(this);
    putValue(SELECTED_KEY, Boolean.FALSE);
  }

  /**
   * Lets another toggle do the work: it is kept in step with this one's state and told of each
   * change.
   */
  public void setToggleHandler(ToggleAction handler) {
    this.toggleHandler = handler;
  }

  public boolean isSelected() {
    return Boolean.TRUE.equals(getValue(SELECTED_KEY));
  }

  public void setSelected(boolean selected) {
    putValue(SELECTED_KEY, Boolean.valueOf(selected));
  }

  /**
   * Takes the new state from the check box or toggle button that fired (Swing has already set it
   * on the entry), else flips it.
   */
  public void perform(Action action) {
    Object state = action != null && action != this ? action.getValue(SELECTED_KEY) : null;
    boolean selected = state != null ? Boolean.TRUE.equals(state) : (action == this ? isSelected() : !isSelected());
    setSelected(selected);
    if (toggleHandler != null) {
      toggleHandler.setSelected(selected);
      toggleHandler.onToggled(action, selected);
    } else {
      onToggled(action, selected);
    }
  }

  /**
   * Called after each change of state; does nothing here.
   */
  public void onToggled(Action action, boolean selected) {
  }
}
