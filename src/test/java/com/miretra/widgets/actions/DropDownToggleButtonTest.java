/*
 * Adds a second entry to a drop-down button and clicks its popup item twice, once while the
 * entry's handler is enabled and once after it is disabled. Only the first click reaches the
 * handler.
 */
package com.miretra.widgets.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** The drop-down's list runs the entry picked from it, as its enabled state allows. */
class DropDownToggleButtonTest {

  @Test
  void aDisabledEntryIsNotRunFromTheList() {
    final List performed = new ArrayList();
    MenuEntry first = new MenuEntry("First"), second = new MenuEntry("Second");
    BaseAction handler = new BaseAction(second) {
      public void perform(Action action) { performed.add(((MenuEntry) action).getText()); }
    };
    DropDownToggleButton button = new DropDownToggleButton(first, "Pick one");
    button.addEntry(second);
    // The second entry is at index 1 of the popup menu, after the first entry passed to the
    // constructor.
    JMenuItem item = (JMenuItem) button.getComponentPopupMenu().getComponent(1);
    item.doClick();
    handler.setEnabled(false);
    item.doClick();
    assertEquals(List.of("Second"), performed);
    assertFalse(item.isEnabled(), "the item follows its entry");
  }
}
