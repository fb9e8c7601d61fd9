/*
 * Wizard page that collects a target repository, an XML publish script, memory and heap sizes and
 * a simulate flag, then starts a ScriptPublisher with them. stateChanged loads the chosen file
 * into a PublishScript whenever the script chooser changes, and shows its summary or an error.
 * getError checks the repository, the script and the memory value. validate saves the script path,
 * opens the repository and starts the publisher. The loaded script stays in a field until
 * clearScript disposes of it or a new file replaces it.
 */
package com.miretra.seaview.browser.actions;

import com.miretra.seaview.Project;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.pages.publish.PublishData;
import com.miretra.seaview.pages.publish.PublishScript;
import com.miretra.seaview.pages.publish.ScriptPublisher;
import com.miretra.seaview.repository.RepositorySelectorPanel;
import com.miretra.util.HeadwayException;
import com.miretra.util.options.Options;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.app.ErrorDialog;
import com.miretra.widgets.dialogs.FileChooserPanel;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PublishScriptPanel extends WizardPage implements ChangeListener {

  private final ProjectBrowser browser;

  private final RepositorySelectorPanel repositoryChooser;
  private final FileChooserPanel scriptChooser;
  private final JLabel contentsLabel;

  private final JCheckBox simulateCheckBox;

  private final JSpinner memorySpinner;
  private final JSpinner heapSpinner;

  /**
   * Options section holding the last script path between runs and the property passed on to
   * ScriptPublisher.
   */
  private final Options publisherSettings;

  /**
   * Set only when the selected file exists and loads; while it is null, getError blocks the page.
   */
  private PublishScript script;

  public PublishScriptPanel(final ProjectBrowser browser) {

    this.browser = browser;

    repositoryChooser = new RepositorySelectorPanel(
            browser.getModelStatusTracker(),
            (BaseAction)browser.getBrowser().getAction("repository-new").getHandler()
    );


    FileChooser fileChooser = FileChooserRegistry.getInstance().createChooser();
    fileChooser.setSelectionMode(JFileChooser.FILES_ONLY);

    publisherSettings = browser.getApplication().getOptions().getSection("publisher");
    // Reopening the page preselects the last script and its folder; the empty catch ignores a
    // stored path that fails.
    String lastPath = publisherSettings.get("last-script");

    if (lastPath != null) {
      try {
        File lastFile = new File(lastPath);
        fileChooser.setSelectedFile(lastFile);
        fileChooser.setCurrentDirectory(lastFile.getParentFile());
      }
      catch (Exception ex) {}
    }

    scriptChooser = new FileChooserPanel(fileChooser);
    scriptChooser.setPrompt("Please select the XML script file");

    contentsLabel = new JLabel();

    // Memory starts at 256 and heap at 512, both with a minimum of 64 and a step of 64.
    memorySpinner = new JSpinner(new SpinnerNumberModel(256, 64, Integer.MAX_VALUE, 64));
    memorySpinner.setMaximumSize(new Dimension(30, memorySpinner.getPreferredSize().height));
    try {
      // The editor's text field is narrowed to seven columns. With another editor type the cast
      // fails and this step is skipped.
      JTextField tf = ((JSpinner.DefaultEditor) memorySpinner.getEditor()).getTextField();
      tf.setMaximumSize(new Dimension(20, tf.getPreferredSize().height));
      tf.setPreferredSize(tf.getMaximumSize());
      tf.setColumns(7);
    } catch (Exception ex) {}

    heapSpinner = new JSpinner(new SpinnerNumberModel(512, 64, Integer.MAX_VALUE, 64));
    heapSpinner.setMaximumSize(new Dimension(30, heapSpinner.getPreferredSize().height));
    try {
      JTextField tf = ((JSpinner.DefaultEditor) heapSpinner.getEditor()).getTextField();
      tf.setMaximumSize(new Dimension(20, tf.getPreferredSize().height));
      tf.setPreferredSize(tf.getMaximumSize());
      tf.setColumns(7);
    } catch (Exception ex) {}

    // build wizard page
    Box dB = Box.createVerticalBox();

    addRow(dB, new Object[]{labeled(repositoryChooser, "Target repository:")}, 20);
    addRow(dB, new Object[]{labeled(scriptChooser, "Script file:")}, 5);
    addRow(dB, new Object[]{contentsLabel}, 30);
    addRow(dB, new Object[]{"Max memory allocation (per snapshot publish): ", memorySpinner, " (MB)", null}, 20);
    addRow(dB, new Object[]{"Max heap allocation (per snapshot publish): ", heapSpinner, " (KB)", null}, 20);

    simulateCheckBox = new JCheckBox("Simulate only");

    Box eB = Box.createVerticalBox();

    addRow(eB, new Object[]{simulateCheckBox, null}, 0);

    setLayout(new BorderLayout());
    add(dB, BorderLayout.NORTH);
    add(eB, BorderLayout.SOUTH);

    scriptChooser.addChangeListener(this);
    repositoryChooser.addChangeListener(this);

    // Calling with null loads a preselected last script straight away, so its summary shows before
    // the user changes anything.
    stateChanged(null);
  }

  @Override
  public String getTitle() {
    return "Run publish script";
  }

  @Override
  public String getDescription() {
    return "Publish multiple snapshots as defined in an XML script file";
  }

  @Override
  public void loadData(Object data) {}

  @Override
  public String getError() {

    RepositoryLocation repository = repositoryChooser.getSelectedRepository();
    if (repository == null) return "Please select a valid repository";

    if (script == null)
      return "Please select a valid script file";

    // getMemoryMb returns -1 both for values under 16 and for unreadable values, so this check
    // catches both.
    if (getMemoryMb() < 16)
        return "Please enter a sensible memory allocation";

    return null;
  }

  @Override
  public boolean validate(Object input) {

    // record scripts location
    File selectedFile = scriptChooser.getSelectedFile();
    // The path is saved before the repository is opened, so it is kept even if opening fails.
    if (selectedFile != null) publisherSettings.put("last-script", selectedFile.getAbsolutePath());

    // open the repository

    Project project = openRepository();

    // With the repository open, the publisher starts with the current script, sizes and simulate
    // flag. A failed open keeps the page open after its error dialog.
    if (project != null) {
      new ScriptPublisher(browser.getWorkspace().getLanguage(),
              browser.getApplication(),
              project, script,
              getMemoryMb(),
              getHeapKb(),
              browser.getApplication().getFrame(),
              publisherSettings.get(PublishData.PROPERTY_KEY),
              simulateCheckBox.isSelected())
      .start();
      return true;
    }
    else return false;
  }

  /**
   * Relies on getError having required a selected repository. Any failure while opening is shown
   * in an error dialog and gives null.
   */
  private Project openRepository () {

    RepositoryLocation repository = repositoryChooser.getSelectedRepository();

    try {
      return repository.open(browser.getWorkspace().getLanguage());
    }
    catch (Exception e) {
      (new ErrorDialog(getTitle(), browser.getApplication().getFrame())).
              showException("Error opening repository", e);
      return null;
    }
  }

  /**
   * Values below 16 give -1, as does a value that is not an Integer.
   */
  public int getMemoryMb() {
    try {
      int memory = (Integer)memorySpinner.getValue();
      return memory < 16 ? -1 : memory;
    }
    catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Unlike memory, heap falls back to 512 for values below 16 or values that cannot be read.
   */
  public int getHeapKb() {
    try {
      int heap = (Integer)heapSpinner.getValue();
      return heap < 16 ? 512 : heap;
    }
    catch (Exception ex) {
      return 512;
    }
  }

  /**
   * Disposes of the current script, if there is one, and forgets it. It runs before each new file
   * is loaded, and the dialog calls it on cancel.
   */
  public void clearScript() {
    if (script != null) script.dispose();
    script = null;
  }

  public void stateChanged(ChangeEvent evt) {

    // A null event, as sent from the constructor, counts as a script change. Repository changes
    // only refresh.
    if (evt == null || evt.getSource() == scriptChooser) {

      File f = scriptChooser.getSelectedFile();

      // With no file selected, the current script is left as it is.
      if (f != null) {
        // The old script is disposed of first, so a failed load leaves no script behind.
        clearScript();
        if (f.exists()) {
          try {
            script = new PublishScript(browser.getWorkspace().getLanguage(), f);
            contentsLabel.setText("<html><table><tr><td>Contents: </td><td>" + script.getSummary() + "</td></tr></table>");
          }
          catch (HeadwayException ex) {
            // The parse error shows in red, and script stays null so that getError blocks the
            // page.
            contentsLabel.setText("<html><font color=red>Invalid script file: " + ex);
            script = null;
          }
        }
        else {
          contentsLabel.setText("<html><font color=red>Please select a valid script file");
          script = null;
        }
      }

    }

    // refresh runs on every change, so the error message follows the new repository or script.
    refresh();
  }
}
