package com.miretra.widgets.graphview;

import com.miretra.widgets.actions.ComponentFactory;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.actions.ToggleAction;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * An action that can act as a JCheckBoxMenuItem for selecting an option for ViewOptions instance.
 */
public class OptionMenuItem extends ToggleAction {

  /**
   * Check-box action bound to one option number of one ViewOptions.
   */
  public final ViewOptions options;
  public final int option;

  /**
   * Constructs an option menu item for the specified view options and option value.
   * @param options
   * @param option
   */
  public OptionMenuItem(ViewOptions options, int option) {

    super();

    this.options = options;
    this.option = option;

    // The initial state mirrors the option's current value.
    setSelected(options.isOptionSet(option));
  }
  
  /**
   * Returns the lookup name for the underlying option.
   */
  public String getOptionName() {
    // option must be a valid index, 0..4.
    return ViewOptions.OPTION_NAMES[option];
  }

  /**
   * Creates a menu item for the specified menu.
   */
  public JCheckBoxMenuItem createMenuItem(JMenu menu, String text) {
    return createMenuItem(menu, new MenuEntry(text));
  }

  /**
   * Creates a menu item for the specified menu.
   */
  public JCheckBoxMenuItem createMenuItem(JMenu menu, MenuEntry entry) {
    entry.setHandler(this);

    JCheckBoxMenuItem menuItem = new ComponentFactory().addCheckBoxMenuItem(menu, entry);
    menuItem.setSelected(isSelected());

    return menuItem;
  }

  /**
   * Creates a toggle button with this action.
   */
  public AbstractButton createButton(String text, boolean icoOnly) {
    return createButton(new MenuEntry(text), icoOnly);
  }

  /**
   * Creates a toggle button with this action.
   */
  public AbstractButton createButton(MenuEntry entry, boolean icoOnly) {
    entry.setHandler(this);

    AbstractButton button = new ComponentFactory().createToggleButton(entry, icoOnly);
    button.setSelected(isSelected());

    return button;
  }

  @Override
  public void onToggled(Action action, boolean on) {
    // Writes through to the ViewOptions, which notifies its listeners only when the value actually
    // changes.
    options.setOptionSet(option, on);
  }

}
