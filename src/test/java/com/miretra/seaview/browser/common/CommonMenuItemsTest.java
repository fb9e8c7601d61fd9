/*
 * Builds a browser on a workspace that answers getLanguage and getPerspective, with getModelHub
 * overridden to return null. It then adds the common context-menu items to an empty popup and
 * checks that the first is a "Go to" submenu with one entry per element of GoToMenuProvider.VIEWS.
 */
package com.miretra.seaview.browser.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miretra.seaview.browser.BrowserContext;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.windowlets.WindowletFixtures;
import com.miretra.widgets.perspective.Perspective;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

/** The items every view's context menu offers. */
class CommonMenuItemsTest {

  @Test
  void goToOffersTheWorkspacesViews() {
    ProjectBrowser browser = new ProjectBrowser(WindowletFixtures.app(), WindowletFixtures.workspace(
        "getLanguage", WindowletFixtures.PACK, "getPerspective", new Perspective("codemap")), false) {
      // With the hub null, the Go to items are built from the workspace's perspective without any
      // model behind the browser.
      public ModelHub getModelHub() { return null; }
    };
    JPopupMenu menu = new JPopupMenu();
    // addItems is given null as its second argument, and the items are read back from the popup by
    // position.
    new CommonMenuItems(new BrowserContext(browser)).addItems(menu, null);
    JMenu goTo = (JMenu) menu.getComponent(0);
    assertEquals("Go to", goTo.getText());
    assertEquals(GoToMenuProvider.VIEWS.length, goTo.getMenuComponentCount());
  }
}
