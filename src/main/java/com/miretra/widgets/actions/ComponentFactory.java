package com.miretra.widgets.actions;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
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
   * Adds an item for the entry to the menu.
   * @param index the place in the menu, or -1 for the end
   * @param accelerator the key that chooses the item, or null
   */
  public JMenuItem addMenuItem(JMenu menu, MenuEntry entry, int index, KeyStroke accelerator) {
    JMenuItem item = new JMenuItem(entry);
    if (accelerator != null) item.setAccelerator(accelerator);
    if (index < 0) menu.add(item);
    else menu.insert(item, index);
    return item;
  }

  /**
   * Adds a check box item for the entry to the menu; with a null menu the item is only made.
   */
  public JCheckBoxMenuItem addCheckBoxMenuItem(JMenu menu, MenuEntry entry) {
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(entry);
    if (menu != null) menu.add(item);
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

  /**
   * A tool bar button for the entry, which the key also runs; without an entry (no view offers
   * it) the button is made hidden.
   */
  public JButton createButton(MenuEntry entry, KeyStroke key) {
    if (entry == null) {
      JButton none = new JButton();
      none.setVisible(false);
      return none;
    }
    JButton button = createToolBarButton(entry);
    entry.bindKey(key, button);
    return button;
  }

  /**
   * A tool bar button for the entry: its icon alone where it has one (the text becomes the
   * tool-tip), else its text.
   */
  public JButton createToolBarButton(MenuEntry entry) {
    JButton button = new JButton(entry);
    button.setFocusable(false);
    if (entry.getIcon() != null) {
      button.setHideActionText(true);
      if (entry.getToolTip() == null) button.setToolTipText(entry.getText());
    }
    return button;
  }
}
