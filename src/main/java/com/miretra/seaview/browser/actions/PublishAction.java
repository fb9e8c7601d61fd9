/*
 * Menu action that publishes the browser's current model, either fully or partly according to the
 * flag given at construction. File sources go to the project actions' publish method with that
 * flag. Any other model is cast to Snapshot and published as a snapshot.
 */
package com.miretra.seaview.browser.actions;

import com.miretra.seaview.FileSource;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.BrowserAction;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.actions.MenuEntry;

public class PublishAction extends BrowserAction {

  private final boolean full;

  public PublishAction(final ProjectBrowser browser, MenuEntry entry, boolean full) {
    super(browser, entry, full ? 2 : 1);

    this.full = full;
  }

  @Override
  protected boolean isAvailable() {

    boolean base = super.isAvailable();

    // Partial publishing also needs the model to report canPublish. Full publishing relies only on
    // the base availability.
    if (base && !full) {
      base = browser.getModel().canPublish();
    }

    return base;
  }

  @Override
  protected void perform() {


    ProjectSource model = browser.getModel();

    if (model != null) {

      if (model instanceof FileSource)
        browser.getProjectActions().publish((FileSource) model, full);
      else
        browser.getProjectActions().publishSnapshot((Snapshot) model);
    }

  }
}
