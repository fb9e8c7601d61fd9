/*
 * Builds a javasrc project with its runner and a source folder, wraps it in a FileSource, writes
 * it as a project file and reopens it. The first test checks the flavor, the parameters, a clean
 * dirty flag and that no builder exists yet. The second test turns the same project into snapshot
 * components, publishes them into a new repository and runs the snapshot's load job. The
 * components are a model document holding two classes and a link, plus a settings document. The
 * test then checks that both classes end up under package p. The helpers javasrcProject and
 * components are static, and TransformationsEditorTest also uses javasrcProject.
 */
package com.miretra.assemblies.seaview.any;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.ProjectActions;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A project made as the new-project wizard makes it, saved as a project file and opened again. */
class ProjectFileTest {

  @TempDir
  File dir;

  @Test
  void savedProjectOpensWithItsFlavorAndParameters() throws Exception {
    AnyLanguagePack pack = new AnyLanguagePack();
    AnyProject project = javasrcProject(pack, dir);

    FileSource source = new FileSource(pack, null, project);
    List seen = new ArrayList();
    // The listener records the dirty flag at each notification; one recorded TRUE shows that
    // setDirty(true) fired a single event.
    source.addListener(s -> seen.add(Boolean.valueOf(s.isDirty())));
    source.setDirty(true);
    assertEquals(List.of(Boolean.TRUE), seen);

    File file = new File(dir, "demo.hsp");
    ProjectActions.writeProject(source, file);
    // Reopening gives a new FileSource bound to the file, and it starts clean.
    FileSource read = new AnyProjectFactory(pack).openFile(file);
    assertEquals(file, read.getFile());
    AnyProject settings = (AnyProject) read.getSettings();
    assertEquals("/work/src", settings.getSetting("params.src"));
    assertTrue(settings.getBooleanSetting(AnyProject.USE_RUNNER_KEY));
    assertEquals("javasrc", settings.getFlavor().getName());
    assertFalse(read.isDirty());
    assertNull(read.getBuilder(), "nothing is loaded before the load job runs");
  }

  /** A snapshot published from such a project loads in the browser's load job, into its views. */
  @Test
  void snapshotLoadsIntoTheViewsOfItsFlavor() throws Exception {
    AnyLanguagePack pack = new AnyLanguagePack();
    AnyProject project = javasrcProject(pack, dir);
    // With 2, the model holds p.C0 and p.C1 with ids "0" and "1", the ids the link added next
    // refers to.
    Map components = components(project, 2);
    ((Document) components.get(Snapshot.MODEL_FILE)).getRootElement()
        .addContent(new Element("link").setAttribute("from", "0").setAttribute("to", "1"));
    // The repository is created under dir/repo. The snapshot is published for project "d" with
    // label "s1", the same label the settings document carries.
    Snapshot snapshot = RepositoryFactory.create(pack, new File(dir, "repo"), null).publish("d", "s1", new Date(), 2, components);

    // LoadJob is an inner class of Snapshot, hence the snapshot.new form; run executes it on this
    // thread, so the components are filled when it returns.
    snapshot.new LoadJob().run();
    // The model root's first child is expected to be the package folder, whose toString is "p".
    Element2 folder = snapshot.getComponents()[0].root.childIterator().next();
    assertEquals("p", folder.toString());
    assertEquals(2, folder.getChildren().size());
  }

  /** A project of the stand-in flavor with its runner, as the new-project wizard makes it. */
  static AnyProject javasrcProject(AnyLanguagePack pack, File dir) throws Exception {
    // Loads the flavors here, so that findFlavorByName below works on any fresh pack a caller
    // passes in.
    pack.setFlavorsDirAndLoad(new File("stubs/flavors"), new FolderLicenseSettings(dir));
    AnyProject project = new AnyProject(pack);
    // The flavor becomes the project's associate; the reopened project returns it from getFlavor.
    project.setAssociate(pack.getFlavors().findFlavorByName("javasrc"));
    project.setBooleanSetting(AnyProject.USE_RUNNER_KEY, true);
    project.setSetting("params.src", "/work/src");
    return project;
  }

  /** The components of a snapshot of the project whose model holds the classes p.C0, p.C1, ... */
  static Map components(AnyProject project, int classes) {
    // Each class element gets its loop index as id, and "p.C" plus that index as both key and
    // name; for example, i = 1 gives id "1" and key "p.C1".
    Element block = new Element("block").setAttribute("flavor", "javasrc");
    for (int i = 0; i < classes; i++)
      block.addContent(new Element("element").setAttribute("id", "" + i).setAttribute("key", "p.C" + i)
          .setAttribute("name", "p.C" + i).setAttribute("type", "class"));
    Map components = new HashMap();
    components.put(Snapshot.MODEL_FILE, new Document(block));
    // The settings document records label "s1", matching the label used when publishing.
    components.put(Snapshot.SETTINGS_FILE, new Document(project.toSnapshotElement("s1", new Date(), null, true)));
    return components;
  }
}
