/*
 * Opens a project made from a snapshot element in a browser with a proxy workspace, then closes it
 * by loading null. The tracker must hear the close in order, first the closing project and then
 * the closed signal, and no model may be left afterwards.
 */
package com.miretra.seaview.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.ProjectSource;
import com.miretra.widgets.app.ApplicationContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** The memory statistics' rows: the browser tells its memory tracker when a project closes. */
class MemoryTrackerTest {

  @Test
  void hearsOfTheClosingProject() throws Exception {
    NLanguagePack pack = new NLanguagePack();
    ProjectSource project = pack.getProjectFactory().openXml(new Element("snapshot")
        .addContent(new Element("property").setAttribute("name", "datafile").setAttribute("value", "demo.xml")));
    // The workspace answers getLanguage with the pack and every other call with null.
    Workspace workspace = (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(),
        new Class[] { Workspace.class }, (x, method, args) -> method.getName().equals("getLanguage") ? pack : null);
    ProjectBrowser browser = new ProjectBrowser(new ApplicationContext(), workspace, false) {
      // Left empty, so loadModel starts no reload.
      public void startReload(boolean recalc, boolean notifySrcMgr) {
      }
    };
    List heard = new ArrayList();
    browser.setMemTracker(new MemoryTracker() {
      public void onProjectClosing(ProjectSource p) {
        heard.add(p);
      }

      public void onProjectClosed() {
        heard.add("closed");
      }
    });

    assertTrue(browser.loadModel(project));
    // Opening alone must not notify the tracker.
    assertTrue(heard.isEmpty());
    assertTrue(browser.loadModel(null));
    assertEquals(Arrays.asList(project, "closed"), heard);
    assertNull(browser.getModel());
  }
}
