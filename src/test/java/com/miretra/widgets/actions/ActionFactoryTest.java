/*
 * Creates a menu entry with an icon and a tooltip, routes its actionPerformed to a handler that
 * reads the entry's data, and shows that disabling the handler disables the entry. Then binds a
 * toggle action to a check box menu item and checks that clicks and a direct perform call each
 * flip the state, with the menu item following the action.
 */
package com.miretra.widgets.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

/** Menu entries from the action factory, with their placeholder icons, firing their handlers. */
class ActionFactoryTest {

  @Test
  void entriesCarryIconsAndCallTheirHandlers() {
    ActionFactory factory = new ActionFactory();
    MenuEntry copy = factory.createAction("Copy", "copy.gif", "Copy the items");
    assertNotNull(copy.getIcon(), "placeholder image under /images/");
    assertEquals("Copy the items", copy.getToolTip());
    // An icon file that cannot be found leaves the entry with a null icon; creating the action
    // does not fail.
    assertNull(factory.createAction("Gone", "no-such-icon.gif").getIcon());

    final List performed = new ArrayList();
    // The handler is built around copy, and that ties the entry's firing and its enabled state to
    // this handler, as the later checks show.
    BaseAction handler = new BaseAction(copy) {
      public void perform(Action action) { performed.add(((MenuEntry) action).getData()); }
    };
    copy.setData("rows");
    copy.actionPerformed(new ActionEvent(this, 0, "copy"));
    handler.setEnabled(false);
    assertFalse(copy.isEnabled());
    assertEquals(List.of("rows"), performed);

    final List toggles = new ArrayList();
    ToggleAction toggle = new ToggleAction("Show names") {
      public void onToggled(Action action, boolean on) { toggles.add(Boolean.valueOf(on)); }
    };
    JCheckBoxMenuItem item = new ComponentFactory().addCheckBoxMenuItem(new JMenu("View"), toggle);
    item.doClick();
    assertTrue(toggle.isSelected());
    item.doClick();
    toggle.perform(null);
    // Two clicks and one perform call give on, off, on; each call reports the new state.
    assertEquals(List.of(true, false, true), toggles);
    assertTrue(item.isSelected(), "the check box follows the action");
  }
}
