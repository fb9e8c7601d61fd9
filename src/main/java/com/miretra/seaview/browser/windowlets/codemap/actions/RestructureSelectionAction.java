/*
 * Turns a selection into one isolate change built by Chain.createIsolate with its flag set to
 * false; the inherited SelectionAction decides when createChange runs and with which items. The
 * panel field keeps the project browser taken from the context.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.Action;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.seaview.browser.ProjectBrowser;

import java.util.Collection;
import java.util.List;

public class RestructureSelectionAction
    extends
      SelectionAction {
  ProjectBrowser panel;

  public RestructureSelectionAction(BrowserContext browser, Collection selection) {
    super(browser, selection);
    panel = browser.getProjectBrowser();

  }

  @Override
  protected Action createChange(List items) {

    return Chain.createIsolate(items, false);

  }

}
