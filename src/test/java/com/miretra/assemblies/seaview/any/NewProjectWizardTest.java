/*
 * Drives the three new-project pages in order against one AnyProject. The type page picks the
 * flavor. The parameters page refuses an empty source folder until the first row of its property
 * table is set. The transformations page writes its rules into the project only once every rule
 * compiles. The filled project is then written to a project file and opened again through
 * AnyProjectFactory, and the test checks four things: settings, rules and associate survive; a
 * file whose xml-version is set to 4 is refused; and the reopened flavor's license check throws.
 * The find helper walks the Swing tree to reach each page's table.
 */
package com.miretra.assemblies.seaview.any;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorException2;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.ProjectProxy;
import com.miretra.seaview.RepositoryProxy;
import com.miretra.util.pattern.RuleInput;
import com.miretra.seaview.browser.ProjectActions;
import com.miretra.widgets.property.PropertyTable;
import com.miretra.widgets.rules.RulesTableModel;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > New: the project type, parameters and transformations pages fill a project, which is
 * saved as a project file; opening that file (File > Open or the command line) stops at its
 * flavor's license check.
 */
class NewProjectWizardTest {

  /**
   * A fresh folder for each test run; it serves as the license settings folder, as the source
   * folder value and as the place for the saved project file.
   */
  @TempDir
  File dir;

  @Test
  void pagesMakeTheProjectFileThatOpensUpToTheLicenseCheck() throws Exception {
    AnyLanguagePack pack = new AnyLanguagePack();
    // Flavors are read from a path relative to the working directory, so the test must run from
    // the project root; license settings are looked up in the temporary folder.
    pack.setFlavorsDirAndLoad(new File("stubs/flavors"), new FolderLicenseSettings(dir));
    AnyProject project = new AnyProject(pack);

    ProjectTypePanel type = new ProjectTypePanel(pack, true);
    type.loadData(project);
    assertNull(type.getError());
    // After validate, the project's flavor is the very object the page selected, as the assertSame
    // below requires.
    assertTrue(type.validate(project));
    Flavor flavor = type.getSelectedFlavor();
    assertSame(flavor, project.getFlavor());

    // The parameters page is built from the selected flavor's runner; its first field is 'Source
    // folder', which is why an empty project gives that error.
    ProjectParametersPanel params = new ProjectParametersPanel(flavor.getRunner(), true);
    params.loadData(project);
    assertEquals("Please specify a value for 'Source folder'", params.getError());
    assertFalse(params.validate(project));
    // The cast to Object picks the setValue overload that takes an Object; this value comes back
    // after reopening as the params.src setting.
    find(params, PropertyTable.class).getProperty(0).setValue((Object) dir.getAbsolutePath());
    assertTrue(params.validate(project));

    // the third page: the transformations, written into the project once every rule compiles
    TransformationsPanel xforms = (TransformationsPanel) new AnyProjectFactory(pack).getPanel();
    // The project has no rules yet, so the table starts with zero rows.
    xforms.loadData(project);
    TableModel rules = find(xforms, JTable.class).getModel();
    assertEquals(0, rules.getRowCount());
    ((RulesTableModel) rules).addItem();
    // Column 1 holds the input pattern and column 2 the output, as the reopened rule's output
    // "q.a.*" confirms.
    rules.setValueAt("p.a.*", 0, 1);
    rules.setValueAt("q.a.*", 0, 2);
    ((RulesTableModel) rules).addItem();
    // The second row gets only the input "p.***", which does not compile, so the page reports an
    // error and validate fails without writing either rule.
    rules.setValueAt("p.***", 1, 1);
    assertNotNull(xforms.getError());
    assertFalse(xforms.validate(project));
    assertTrue(project.getTransformations().isEmpty(), "a rule that does not compile writes nothing");
    ((RulesTableModel) rules).removeItem(1);
    // With the failing row removed, only the compiling rule is left, and validate now succeeds.
    assertTrue(xforms.validate(project));

    // Sets a repository associate so the test can check that its label survives the round trip
    // through the file.
    project.setAssociate((ProjectProxy) new RepositoryProxy("file:/tmp/repo/#alpha"));
    File file = new File(dir, "new.hsp");
    // The FileSource has no file of its own and only wraps the in-memory project for writing.
    ProjectActions.writeProject(new FileSource(pack, null, project), file);
    FileSource opened = new AnyProjectFactory(pack).openFile(file);
    AnyProject read = (AnyProject) opened.getSettings();
    assertEquals(dir.getAbsolutePath(), read.getSetting("params.src"));
    assertTrue(read.getBooleanSetting(AnyProject.USE_RUNNER_KEY));
    assertEquals("q.a.*", ((RuleInput) read.getTransformations().get(0)).getOutput());
    assertEquals(project.getAssociate().getLabel(), read.getAssociate().getLabel());
    // Re-parses the saved file with JDOM and changes its xml-version, so that openXml meets a
    // format number it rejects.
    Element root = new SAXBuilder().build(file).getRootElement();
    root.getChild("xml-version").setText("4");
    assertThrows(RuntimeException.class, () -> new AnyProjectFactory(pack).openXml(root), "a newer format");
    // the load job checks the flavor's license first; the stand-in flavor has none
    assertThrows(FlavorException2.class, () -> read.getFlavor().checkLicense());
  }

  /**
   * Depth-first search. It returns the first component, in child order, that is an instance of
   * type, and it descends into each container before moving on to the next sibling. It returns
   * null when nothing matches.
   */
  static <T> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        return type.cast(child);
      // Children that are not containers cannot hold others, so the search goes no deeper there.
      T found = child instanceof Container ? find((Container) child, type) : null;
      if (found != null)
        return found;
    }
    return null;
  }
}
