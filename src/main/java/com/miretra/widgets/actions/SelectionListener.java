package com.miretra.widgets.actions;

/**
 * Hears which item of an {@link ItemSelectionGroup} was selected.
 */
public interface SelectionListener {

  public void itemSelected(Object item);
}
