/*
 * A wizard page that asks for a root directory and an XS configuration, then creates a repository
 * there when the wizard validates it. The constructor builds a directory-only chooser field and a
 * combo filled from the context's metrics configurations. It lays them out with explanatory notes
 * and pre-fills the path with the first unused default repository name under a default root.
 * validate first calls getError and then creates the repository through RepositoryFactory.create,
 * keeping the result for getCreatedRepository. Edits to the path arrive through stateChanged,
 * which refreshes the page.
 */
package com.miretra.seaview.repository;

import com.miretra.brands.Branding;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.metrics.config.MetricsConfigItem;
import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.chooser.FileChooserField;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.jdom.Element;

public class NewRepositoryPanel extends WizardPage implements ChangeListener {

  private final RepositoryContext context;

  private final FileChooserField directoryChooser;

  private final JComboBox xsConfigCombo;

  /**
   * Stays null until a validate call creates a repository; a failed creation leaves whatever value
   * it held before.
   */
  private RepositoryFactory createdRepository = null;

  /**
   * Brand name is read once, when the class loads. This longer tip adds the Help/Web Application
   * pointer and is chosen only when the brand has a web app product URL; TIP_SHORT is used
   * otherwise.
   */
  private static final String TIP_WEB_APP = "<html>" + "<b>Tip: </b><br>" + "Once you have set up your repository, web-enable it with the <b>" + Branding.getBrand().getAppName() + " Web Application</b>. " + "This is the usually the simplest and safest way to share a repository with other team members (access via http can " + "be password-protected), and it also provides some high-level reporting and differencing capabilities. Select the menu item " + "<b>Help/Web Application</b> in the main window for more information.";

  private static final String TIP_SHORT = "<html>" + "<b>Tip: </b><br>" + "Once you have set up your repository, web-enable it with the <b>" + Branding.getBrand().getAppName() + " Web Application</b>. " + "This is the usually the simplest and safest way to share a repository with other team members (access via http can " + "be password-protected), and it also provides some high-level reporting and differencing capabilities.";

  private static final String CONFIG_NOTE = "<html>" + "<b>Note: </b><br>" + Branding.getBrand().getAppName() + " repositories are restricted to a single XS configuration. " + "If you change a configuration <b>after</b> snapshots have been published, "
      + "the tracking data will be invalidated and you will have to republish. " + "So choose your configuration carefully! We recommend you use the default \"Structural XS\" configuration provided.";

  public NewRepositoryPanel(RepositoryContext context) {
    super(true);

    this.context = context;

    FileChooser fileChooser = FileChooserRegistry.getInstance().createChooser();
    fileChooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fileChooser.addFilter(new DirectoryFilter());
    directoryChooser = new FileChooserField(fileChooser);
    directoryChooser.setDialogTitle("Please choose the root directory for the repository");
    // Registering this page means every path change in the field reaches stateChanged.
    directoryChooser.addChangeListener(this);

    xsConfigCombo = new JComboBox();
    // With a null context the combo is left empty; items appear in the configuration's index
    // order.
    if (context != null) {
      for (int i = 0; i < context.getMetricsConfig().getConfigurationCount(); i++) {
        xsConfigCombo.addItem(context.getMetricsConfig().getConfiguration(i));
      }
    }

    Box box = Box.createVerticalBox();
    addRow(box, new Object[] { "Root directory: ", directoryChooser }, 10);
    if (Branding.getBrand().getWebAppProductURL() != null) {
      addRow(box, new Object[] { TIP_WEB_APP }, 0);
    } else {
      addRow(box, new Object[] { TIP_SHORT }, 0);
    }

    Box box2 = Box.createVerticalBox();
    addRow(box2, new Object[] { "XS configuration: ", xsConfigCombo, null }, 10);
    addRow(box2, new Object[] { CONFIG_NOTE }, 0);

    setLayout(new BorderLayout());
    add(box, BorderLayout.NORTH);
    add(box2, BorderLayout.SOUTH);

    File root = defaultRootDirectory();

    if (root != null) {
      // Tries the brand's default name, then name_2 up to name_99, and stops at the first that
      // does not exist. Example: if root/repo and root/repo_2 exist, the field is set to
      // root/repo_3. If all 99 exist, or no root was found, the path is left unset.
      for (int i = 1; i < 100; i++) {
        String name = Branding.getBrand().getDefaultRepository();
        if (i > 1) name += ("_" + i);
        File rep = new File(root, name);
        if (!rep.exists()) {
          directoryChooser.setPath(rep.getAbsolutePath());
          break;
        }
      }
    }

  }

  /**
   * Gives the default name under the default root without the existence check the constructor
   * makes, or null when no root exists; the add-local chooser uses it as its starting selection.
   */
  public static File defaultRepositoryFile() {
    File defaultRoot = defaultRootDirectory();
    return defaultRoot == null ? null : new File(defaultRoot, Branding.getBrand().getDefaultRepository());
  }

  /**
   * Probes "c:" first and then "/", returning the first that exists or null. An exception on the
   * first probe is swallowed so the second is still tried.
   */
  private static File defaultRootDirectory() {

    try {

      File file = new File("c:");
      if (file.exists()) return file;

    } catch (Exception e) {

      // do nothing

    }

    try {

      File file = new File("/");
      if (file.exists()) return file;
      else return null;

    } catch (Exception e) {

      return null;

    }

  }

  @Override
  public String getTitle() {
    return "New repository";
  }

  @Override
  public String getDescription() {
    return "Please specify where you would like the new repository " + "to be created and the XS configuration to be applied." + "<br><br>";
  }

  @Override
  public void loadData(Object projectRepository) {
    // do nothing
  }

  @Override
  public String getError() {

    // Since isFile is false for a path that does not exist, this accepts any chosen path except an
    // existing regular file. No selection (null) also yields the error.
    File checkDir = directoryChooser.getFile();

    // a directory or a path that does not exist yet is acceptable
    if (checkDir != null && (!checkDir.isFile() || !checkDir.exists())) {

      return null;

    } else {

      return "Please select a valid directory";

    }

  }

  @Override
  public boolean validate(Object projectRepository) {

    String error = getError();

    if (error != null) {

      // The warning is shown and false returned so the wizard stays on this page.
      dialog.createDialog(this).showWarning(error);

      return false;

    } else {

      File file = directoryChooser.getFile();

      try {

        // Fails with an exception, caught below, if nothing is selected. The configuration is
        // serialized to an element and its root attributes are cleared before it is handed to the
        // factory.
        Element configData = ((MetricsConfigItem) xsConfigCombo.getSelectedItem()).toElement();

        configData.getAttributes().clear();

        RepositoryFactory repFact = RepositoryFactory.create(context.application, file, configData);

        dialog.createDialog(this).showMessage("The new repository has been created");
        // Stored only after creation and the confirmation dialog both succeed.
        createdRepository = repFact;

        return true;

      } catch (Exception e) {

        // Any exception from the cast, serialization or creation ends here, leaving
        // createdRepository unchanged.
        dialog.createDialog(this).showError("Unable to create repository", e);

        return false;

      }

    }

  }

  public RepositoryFactory getCreatedRepository() {
    return createdRepository;
  }

  /**
   * Limits the chooser's listing to directories, matching its DIRECTORIES_ONLY mode.
   */
  class DirectoryFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
      return f.isDirectory();
    }

    @Override
    public String getDescription() {
      return "Select a directory.";
    }
  }

  /**
   * Fired by directoryChooser; refreshing lets the wizard page react to the new path.
   */
  public void stateChanged(ChangeEvent e) {
    super.refresh();
  }

}
