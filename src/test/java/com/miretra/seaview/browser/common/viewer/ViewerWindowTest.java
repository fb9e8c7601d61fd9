/*
 * Writes two Java files under a temporary src/p folder and builds project settings as a JDOM
 * snapshot element whose sourcepaths names that src folder. It opens the settings through the
 * language pack's project factory and checks that ViewerWindow.sourceFiles lists the files in name
 * order, and returns an empty list for a null project.
 */
package com.miretra.seaview.browser.common.viewer;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.ProjectSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The source viewer lists the classes' files under the source paths of a snapshot's settings. */
class ViewerWindowTest {

  @TempDir
  File dir;

  @Test
  void listsTheFilesOnTheProjectsSourcePaths() throws Exception {
    File p = new File(dir, "src/p");
    p.mkdirs();
    // C1 is written before C0, so the name order expected below is not just the order of writing.
    Files.write(new File(p, "C1.java").toPath(), "package p; class C1 {}".getBytes("UTF-8"));
    Files.write(new File(p, "C0.java").toPath(), "package p; class C0 {}".getBytes("UTF-8"));
    Element settings = new Element("snapshot")
        .addContent(new Element("property").setAttribute("name", "datafile").setAttribute("value", "demo.xml"))
        .addContent(new Element("sourcepaths").addContent(new Element("path").setText(new File(dir, "src").getPath())));
    ProjectSource project = new NLanguagePack().getProjectFactory().openXml(settings);

    assertEquals(Arrays.asList(new File(p, "C0.java"), new File(p, "C1.java")), ViewerWindow.sourceFiles(project));
    // A null project gives an empty list, not an exception.
    assertTrue(ViewerWindow.sourceFiles(null).isEmpty());
  }
}
