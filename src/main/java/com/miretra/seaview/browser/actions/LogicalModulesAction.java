package com.miretra.seaview.browser.actions;

import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.actions.MenuEntry;

public class LogicalModulesAction extends ModelAction {


  public LogicalModulesAction(final ProjectBrowser browser, final MenuEntry entry) {
    super(browser, entry);

    // The entry shows the module icon with no text, so the tooltip carries the meaning.
    entry.setText("");
    entry.setIcon(browser.getApplication().getIcons()
            .get(browser.getWorkspace().getLanguage().getModuleIconKey()).getIcon());
    entry.setToolTip("Show all containers as logical modules (only affects icons)");
  }


  @Override
  protected void perform() {

    // Only switches the model type to module icons, then notifies the browser so views can redraw.
    browser.getWorkspace().getLanguage().setShowModules(true);

    browser.fireEvent(new BrowserEvent(2));
  }
}
