/*
 * Checks that the Properties menu entry is enabled only while the browser holds a loaded project,
 * and that running it marks the project changed only for one of the answers its opener gives. The
 * language pack's project factory is a proxy whose chooseFor returns the field answer and whose
 * other methods return null. The browser sits on a proxy workspace that only answers getLanguage.
 */
package com.miretra.seaview.browser.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.assemblies.seaview.any.AnyProject;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.ProjectOpener;
import com.miretra.seaview.browser.BlankIcons;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.Workspace;
import com.miretra.util.options.Options;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.app.ApplicationContext;

import java.lang.reflect.Proxy;


import org.junit.jupiter.api.Test;

/**
 * Project > Properties: on only while a project file is open; the dialog's answer (here given by
 * the opener) decides whether the project is marked changed.
 */
class PropertiesActionTest {

  /**
   * Read by the opener proxy on every chooseFor call. It starts at 0, which leaves the source
   * clean, and is set to 2 before the second run, which marks the source changed.
   */
  private int answer;

  @Test
  void editsTheOpenProjectFileAndMarksItChangedOnlyWhenTheDialogChangedIt() {
    AnyLanguagePack pack = new AnyLanguagePack() {
      public ProjectOpener getProjectFactory() {
        return (ProjectOpener) Proxy.newProxyInstance(ProjectOpener.class.getClassLoader(),
            new Class[] { ProjectOpener.class }, (x, m, args) -> "chooseFor".equals(m.getName()) ? answer : null);
      }
    };
    ProjectBrowser browser = browser(pack);
    MenuEntry entry = new MenuEntry("Properties...");
    // The action is not kept in a variable, so the test sees it only through the entry it was
    // given: the entry's enabled state and execute.
    new PropertiesAction(browser, entry);
    assertFalse(entry.isEnabled(), "no project");

    FileSource source = new FileSource(pack, null, new AnyProject(pack));
    // Loading the source is what switches the entry on; before this the browser has no project.
    browser.loadModel(source);
    assertTrue(entry.isEnabled());
    entry.execute();
    assertFalse(source.isDirty(), "cancelled or unchanged");
    // Only the answer changes between the two runs, so the changed flag depends on what chooseFor
    // returns and not on the run count.
    answer = 2;
    entry.execute();
    assertTrue(source.isDirty());
  }

  private static ProjectBrowser browser(AnyLanguagePack pack) {
    ApplicationContext app = new ApplicationContext();
    app.setOptions(new Options());
    app.setTheme(new BlankIcons(), false);
    // The workspace proxy returns the pack from getLanguage and null from every other call.
    return new ProjectBrowser(app, (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(),
        new Class[] { Workspace.class }, (x, m, args) -> "getLanguage".equals(m.getName()) ? pack : null), false) {
      // the stand-in workspace runs no jobs, so the reload that loadModel starts is left out
      public void startReload(boolean recalc, boolean notifySrcMgr) {
      }
    };
  }
}
