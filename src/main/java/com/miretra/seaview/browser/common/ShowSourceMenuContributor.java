/*
 * Adds the browser's source-viewer entry, after a separator, to a view's popup menu each time the
 * menu is built. The entry is enabled only while the action itself is enabled and the view's
 * highlighted selection holds something.
 */
package com.miretra.seaview.browser.common;

import com.miretra.seaview.browser.BrowserActions;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.SelectionTarget;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Adds the browser's source viewer to a view's popup menu, enabled while the view has a selection.
 */
public class ShowSourceMenuContributor implements PopupContributor {

  private final ModelHub host;

  private final SelectionTarget target;

  public ShowSourceMenuContributor(ModelHub host, SelectionTarget target) {
    this.host = host;
    this.target = target;
  }

  public void addItems(JPopupMenu menu, PopupContext context) {
    // The action is looked up anew on each build. When the browser has none, nothing is added, not
    // even the separator.
    MenuEntry viewer = host.getBrowser().getBrowser().getAction(BrowserActions.SRC_VIEWER);
    if (viewer == null)
      return;
    Fragment selection = target.getHiSelection();
    JMenuItem item = new JMenuItem(viewer);
    item.setEnabled(viewer.isEnabled() && selection != null && !selection.isEmpty());
    menu.addSeparator();
    menu.add(item);
  }
}
