/*
 * Menu action that shows a single viewer window, creating it on first use and making it visible
 * again on later calls.
 */
package com.miretra.seaview.browser.actions;

import com.miretra.seaview.browser.BrowserAction;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.common.viewer.ViewerWindow;
import com.miretra.widgets.actions.MenuEntry;

public class ShowWindowAction extends BrowserAction {

  private ViewerWindow viewer = null;

  public ShowWindowAction(final ProjectBrowser browser,
                          MenuEntry entry) {
    super(browser, entry, 1);
  }

  @Override
  protected void perform() {

    // The window is built once and reused. After it is first shown, it is resized to 512 by 300.
    if (viewer == null) {

      viewer = new ViewerWindow(browser, browser.getApplication().getFrame());
      viewer.pack();
      viewer.setVisible(true);
      viewer.setSize(512, 300);
    }

    if (!viewer.isVisible()) viewer.setVisible(true);

  }
}
