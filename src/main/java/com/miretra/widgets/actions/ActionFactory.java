package com.miretra.widgets.actions;

import com.miretra.util.Resources;
import com.miretra.widgets.icons.IconCache;
import com.miretra.widgets.icons.Palette;

/**
 * Makes {@link MenuEntry}s with their icons taken from a {@link Palette}.
 */
public class ActionFactory {

  private final Palette icons;

  /**
   * Icons come from "/images/" on the class path.
   */
  public ActionFactory() {
    this(new IconCache(Resources.getResourcePath("/images/")));
  }

  public ActionFactory(Palette icons) {
    this.icons = icons;
  }

  public MenuEntry createAction(String text) {
    return createAction(text, null, null);
  }

  public MenuEntry createAction(String text, String iconName) {
    return createAction(text, iconName, null);
  }

  /**
   * @param iconName the icon's name in the palette, or null for none
   * @param toolTip the tool-tip, or null for none
   */
  public MenuEntry createAction(String text, String iconName, String toolTip) {
    MenuEntry entry = new MenuEntry(text, iconName == null ? null : icons.getIcon(iconName));
    if (toolTip != null) entry.setToolTip(toolTip);
    return entry;
  }
}
