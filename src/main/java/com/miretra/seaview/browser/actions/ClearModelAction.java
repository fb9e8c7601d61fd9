/*
 * Menu action that unloads the browser's current model by handing loadModel a null source.
 */
package com.miretra.seaview.browser.actions;

import com.miretra.seaview.FileSource;
import com.miretra.seaview.browser.BrowserAction;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.actions.MenuEntry;

public class ClearModelAction extends BrowserAction {

  public ClearModelAction(final ProjectBrowser browser, MenuEntry entry) {
    super(browser, entry, 1);
  }

  @Override
  protected void perform() {
    // The cast picks the FileSource overload of loadModel for the null argument.
    browser.loadModel((FileSource) null);
  }
}
