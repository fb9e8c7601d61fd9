package com.miretra.seaview.browser.actions;

import com.miretra.seaview.FileSource;
import com.miretra.seaview.browser.BrowserAction;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.actions.MenuEntry;

/**
 * Project > Properties: edits the settings of the open project file in the project dialog of its
 * language, and builds the model again when the settings changed.
 */
public class PropertiesAction extends BrowserAction {

  public PropertiesAction(ProjectBrowser browser, MenuEntry entry) {
    super(browser, entry, 1);
  }

  /**
   * Only a project file has settings that the dialog edits.
   */
  @Override
  protected boolean isAvailable() {
    return super.isAvailable() && browser.getModel() instanceof FileSource;
  }

  @Override
  protected void perform() {
    FileSource source = (FileSource) browser.getModel();
    int changed = browser.getWorkspace().getLanguage().getProjectFactory().chooseFor(source, browser.getApplication().getFrame());
    // 1: the settings differ, so the model is built again; 2: only the project (its paths) differs
    if (changed != 0)
      source.setDirty(true);
    if (changed == 1)
      browser.reloadModel(true);
  }
}
