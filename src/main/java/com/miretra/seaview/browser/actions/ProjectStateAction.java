/*
 * Menu action that reloads the browser's model, and is enabled only while a file-based project is
 * loaded. The constructor registers it as a project listener, so the browser's load and unload
 * events switch its enabled state. All other project events are ignored.
 */
package com.miretra.seaview.browser.actions;

import com.miretra.seaview.FileSource;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.BrowserAction;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.ProjectListener;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.perspective.Perspective;

public class ProjectStateAction extends BrowserAction implements ProjectListener {

  public ProjectStateAction(final ProjectBrowser browser, MenuEntry entry) {
    super(browser, entry, 2);

    // Registering here means the enabled state follows the browser from construction onwards.
    browser.addProjectListener(this);
  }

  @Override
  protected void perform() {

    browser.reloadModel(true);
  }

  public void projectLoaded(ProjectSource source) {

    // Snapshots and any other source that is not a FileSource disable the action.
    setEnabled(source instanceof FileSource);
  }

  public void projectUnloaded(ProjectSource source) {

    setEnabled(false);
  }

  public void projectOpened(ProjectSource source) {
  }

  public void projectUpdated(ProjectSource source) {
  }

  public void projectClosed(ProjectSource source) {
  }

  public void projectCompared(ProjectSource source, Snapshot oldSnapshot) {
  }

  public void projectDecorated(ProjectSource source) {
  }

  public void projectPerspectiveChanged(Perspective perspective) {
  }

}
