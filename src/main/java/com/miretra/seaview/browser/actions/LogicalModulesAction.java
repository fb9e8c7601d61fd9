/*
 * Menu action that turns on module icons in the workspace language and then fires a BrowserEvent
 * of kind 2 on the browser.
 */
package com.miretra.seaview.browser.actions;

import com.miretra.seaview.browser.BrowserAction;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.actions.MenuEntry;

public class LogicalModulesAction extends BrowserAction {


  public LogicalModulesAction(final ProjectBrowser browser, final MenuEntry entry) {
    super(browser, entry, 2);

    // The entry shows only an icon: its text is cleared, and the icon comes from the theme using
    // the language's module icon path.
    entry.setText("");
    entry.setIcon(browser.getApplication().getTheme()
            .getIcon(browser.getWorkspace().getLanguage().getModuleIconPath()));
    entry.setToolTip("Show all containers as logical modules (only affects icons)");
  }


  @Override
  protected void perform() {

    browser.getWorkspace().getLanguage().setShowModuleIcon(true);

    browser.fireEvent(new BrowserEvent(2));
  }
}
