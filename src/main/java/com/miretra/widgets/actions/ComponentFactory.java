package com.miretra.widgets.actions;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToggleButton;

/**
 * Builds menus, menu items and buttons from {@link MenuEntry}s.
 */
public class ComponentFactory {

  /**
   * Adds a new menu with the mnemonic to the bar.
   */
  public JMenu addMenu(JMenuBar bar, String text, char mnemonic) {
    JMenu menu = new JMenu(text);
    menu.setMnemonic(mnemonic);
    bar.add(menu);
    return menu;
  }

  /**
   * Adds a check box item for the entry to the menu.
   */
  public JCheckBoxMenuItem addCheckBoxMenuItem(JMenu menu, MenuEntry entry) {
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(entry);
    menu.add(item);
    return item;
  }

  /**
   * @param iconOnly show only the icon (the text becomes the tool-tip) when the entry has one
   */
  public AbstractButton createToggleButton(MenuEntry entry, boolean iconOnly) {
    JToggleButton button = new JToggleButton(entry);
    if (iconOnly && entry.getIcon() != null) {
      button.setHideActionText(true);
      if (entry.getToolTip() == null) button.setToolTipText(entry.getText());
    }
    return button;
  }
}
