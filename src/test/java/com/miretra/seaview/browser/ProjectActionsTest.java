/*
 * Saves a dirty project through the browser's project actions, then records it as opened and
 * persists all settings into an Options object. A second browser is then built on a new
 * application that shares that same Options object, and its recent projects must start with the
 * saved file.
 */
package com.miretra.seaview.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.assemblies.seaview.any.AnyProject;
import com.miretra.seaview.FileSource;
import com.miretra.util.options.Options;
import com.miretra.widgets.app.ApplicationContext;

import java.io.File;
import java.lang.reflect.Proxy;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > Save writes the project file and clears the changed mark; the projects opened are saved
 * into the options on exit, and the next start offers the last one's folder to File > Open.
 */
class ProjectActionsTest {

  @TempDir
  File dir;

  @Test
  void savesTheProjectAndKeepsTheOpenedOnesForTheNextStart() throws Exception {
    AnyLanguagePack pack = new AnyLanguagePack();
    AnyProject project = new AnyProject(pack);
    File file = new File(dir, "p.hsp");
    FileSource source = new FileSource(pack, file, project);
    source.setDirty(true);

    Options options = new Options();
    ApplicationContext app = application(options);
    ProjectActions actions = browser(app).getProjectActions();
    assertTrue(actions.save(source, false));
    assertTrue(file.isFile());
    assertFalse(source.isDirty());
    assertTrue(actions.confirmClose(true), "nothing left to save");

    actions.projectOpened(source);
    app.getPersistenceManager().saveAll();
    // Only the Options instance carries over from the first application to the second.
    ProjectActions restarted = browser(application(options)).getProjectActions();
    assertEquals(file, restarted.getRecentProjects().getFirstFile());
  }

  private static ProjectBrowser browser(ApplicationContext app) {
    // The workspace proxy returns null for every call.
    return new ProjectBrowser(app, (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(),
        new Class[] { Workspace.class }, (x, m, args) -> null), false);
  }

  private static ApplicationContext application(Options options) {
    ApplicationContext app = new ApplicationContext();
    app.setOptions(options);
    // Set before any browser is built, because its actions take their icons from the theme.
    app.setTheme(new BlankIcons(), false);
    return app;
  }
}
