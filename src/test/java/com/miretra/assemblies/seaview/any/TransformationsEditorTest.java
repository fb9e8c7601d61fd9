/*
 * Seeds a javasrc project with one rule from p.a.* to q.a.* and loads it into the list editor
 * page. The test then unticks that rule, adds a rule from p.b.* to r.b.* through the form fields
 * and the list model, and copies the model's items back into the project. Writing and reopening
 * the project file shows two rules: the first inactive, the second active with output r.b.*.
 */
package com.miretra.assemblies.seaview.any;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.seaview.FileSource;
import com.miretra.seaview.browser.ProjectActions;
import com.miretra.util.pattern.RuleInput;
import com.miretra.widgets.listedit.ListEditorPage;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Project > Transformations: the page edits the output rules of the project's settings, as the
 * action hands them over, and the saved project file keeps the edit.
 */
class TransformationsEditorTest {

  @TempDir
  File dir;

  @Test
  void editedRulesReachTheSettingsAndTheSavedFile() throws Exception {
    AnyLanguagePack pack = new AnyLanguagePack();
    AnyProject project = ProjectFileTest.javasrcProject(pack, dir);
    project.setTransformations(List.of(new RuleInput(pack.getTransformationsFactory(), "p.a.*", "q.a.*")));

    ListEditorPage page = new AnyProjectFactory(pack).createTransformationsPage();
    List before = project.getTransformations();
    page.editor.getListModel().setItems(before);
    // untick the first rule, and add a second one through the form
    page.editor.getListModel().setValueAt(Boolean.FALSE, 0, 0);
    assertNotEquals(before, page.editor.getListModel().getItems(), "an untick alone is an edit");
    page.editor.getForm().getField(0).setText("p.b.*");
    page.editor.getForm().getField(1).setText("r.b.*");
    // addItem returns the index of the new row, which the next two setValueAt calls target.
    int row = page.editor.getListModel().addItem();
    page.editor.getListModel().setValueAt("p.b.*", row, 1);
    page.editor.getListModel().setValueAt("r.b.*", row, 2);
    assertNull(page.getError());
    // The edited items reach the project only through this explicit copy, made before saving.
    project.setTransformations(page.editor.getListModel().getItems());

    File file = new File(dir, "t.hsp");
    ProjectActions.writeProject(new FileSource(pack, null, project), file);
    // Reads the rules back from the reopened file, not from the in-memory project.
    List read = new AnyProjectFactory(pack).openFile(file).getSettings().getTransformations();
    assertEquals(2, read.size());
    assertFalse(((RuleInput) read.get(0)).isActive());
    assertEquals("r.b.*", ((RuleInput) read.get(1)).getOutput());
    assertTrue(((RuleInput) read.get(1)).isActive());
  }
}
