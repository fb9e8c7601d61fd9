/*
 * Drives the folder-path project type end to end: a SinglePathPanel loads fresh settings from the
 * factory, the file chooser's selection decides the page's error and whether it validates, and
 * validate writes the chosen folder into those settings. The settings are then written as a
 * project file through ProjectActions and read back with the factory's openFile. The test expects
 * openFile to return the folder as the first path, and to throw IllegalStateException when the
 * file holds no path. FolderProjects supplies only the title, help text and directory-only
 * selection mode this flow needs; its other members return null or do nothing.
 */
package com.miretra.assemblies.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.foundation.xb.XBHandler;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.browser.ProjectActions;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.ComponentFactory;
import com.miretra.widgets.listedit.ListEditorPage;
import com.miretra.widgets.wizard.WizardPage;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A path project: the path page takes a folder into the project's settings, the project file keeps
 * it and opens with it; a project file without a path is refused.
 */
class PathProjectTest {

  @TempDir
  File dir;

  @Test
  void pathPageFillsTheProjectFileThatOpensAgain() throws Exception {
    AnyLanguagePack pack = new AnyLanguagePack();
    SimpleProjectFactory factory = new FolderProjects(pack);
    PathProjectSettings settings = factory.createSettings(pack);

    SinglePathPanel page = new SinglePathPanel(factory);
    page.loadData(settings);
    // A file that does not exist must be refused before the existing temporary folder is accepted
    // on the next line.
    page.fileChooser.setSelectedFile(new File(dir, "missing"));
    assertEquals("Please select a valid file", page.getError());
    page.fileChooser.setSelectedFile(dir);
    assertNull(page.getError());
    assertTrue(page.validate(settings));

    File file = new File(dir, "path.hsp");
    ProjectActions.writeProject(new FileSource(pack, null, settings), file);
    FileSource opened = factory.openFile(file);
    assertEquals(file, opened.getFile());
    assertEquals(dir.getAbsolutePath(), ((PathProjectSettings) opened.getSettings()).getFirstPath());

    // Overwrites the same file with settings that never passed through the page, so no path is
    // stored in it.
    ProjectActions.writeProject(new FileSource(pack, null, factory.createSettings(pack)), file);
    assertThrows(IllegalStateException.class, () -> factory.openFile(file));
  }

  /** A path project type whose path is a folder. */
  static class FolderProjects extends SimpleProjectFactory {
    FolderProjects(AnyLanguagePack pack) {
      super(pack);
    }

    public String getTitle() {
      return "Folder";
    }

    public String getHelpText() {
      return "Choose the folder";
    }

    public int getSelectionMode() {
      return JFileChooser.DIRECTORIES_ONLY;
    }

    public FileFilter getFileFilter() {
      return null;
    }

    public WizardPage[] getPanels() {
      return null;
    }

    protected XBHandler buildModel(PathProjectSettings settings) {
      return null;
    }

    public ListEditorPage createTransformationsPage() {
      return null;
    }

    public void addMenus(JMenuBar bar, ComponentFactory cf, ActionFactory af) {
    }
  }
}
