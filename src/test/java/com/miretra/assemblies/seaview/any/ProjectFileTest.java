package com.miretra.assemblies.seaview.any;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.browser.ProjectActions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A project made as the new-project wizard makes it, saved as a project file and opened again. */
class ProjectFileTest {

  @TempDir
  File dir;

  @Test
  void savedProjectOpensWithItsFlavorAndParameters() throws Exception {
    AnyLanguagePack pack = new AnyLanguagePack();
    pack.setFlavorsDirAndLoad(new File("stubs/flavors"), new FolderLicenseSettings(dir));
    AnyProject project = new AnyProject(pack);
    project.setAssociate(pack.getFlavors().findFlavorByName("javasrc"));
    project.setBooleanSetting(AnyProject.USE_RUNNER_KEY, true);
    project.setSetting("params.src", "/work/src");

    FileSource source = new FileSource(pack, null, project);
    List seen = new ArrayList();
    source.addListener(s -> seen.add(Boolean.valueOf(s.isDirty())));
    source.setDirty(true);
    assertEquals(List.of(Boolean.TRUE), seen);

    File file = new File(dir, "demo.hsp");
    ProjectActions.writeProject(source, file);
    FileSource read = new AnyProjectFactory(pack).openFile(file);
    assertEquals(file, read.getFile());
    AnyProject settings = (AnyProject) read.getSettings();
    assertEquals("/work/src", settings.getSetting("params.src"));
    assertTrue(settings.getBooleanSetting(AnyProject.USE_RUNNER_KEY));
    assertEquals("javasrc", settings.getFlavor().getName());
    assertFalse(read.isDirty());
    assertNull(read.getBuilder(), "nothing is loaded before the load job runs");
  }
}
