/*
 * Opens projects for a language pack and wraps each in a FileSource. The settings come from one of
 * three places: an XML project file, an XML element, a "path" command-line option, or a
 * file-chooser dialog. Subclasses supply the dialog's title, help text, selection mode, file
 * filter and extra wizard pages. The dialog always starts with a SinglePathPanel, followed by
 * those pages. Editing works on a copy of the current settings, and the copy replaces the source's
 * settings only when the dialog is not cancelled and the copy differs.
 */
package com.miretra.assemblies.seaview;

import com.miretra.foundation.xb.XBHandler;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.args.OptionSet;
import com.miretra.util.options.Options;
import com.miretra.widgets.WindowUtils;
import com.miretra.widgets.panels.SettingsPanel;
import com.miretra.widgets.wizard.BaseWizardDialog;
import com.miretra.widgets.wizard.StepSequence;
import com.miretra.widgets.wizard.SinglePageDialog;
import com.miretra.widgets.wizard.TabbedWizardDialog;
import com.miretra.widgets.wizard.WizardPage;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.ProjectOpener;
import com.miretra.seaview.SeaviewApplication;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class SimpleProjectFactory implements ProjectOpener {

  /**
   * Every settings-creating call is checked against this exact instance.
   */
  protected final SeaviewApplication languagePack;

  public SimpleProjectFactory(SeaviewApplication languagePack) {
    this.languagePack = languagePack;
  }

  // ______________________________________________
  // ABSTRACT methods

  public abstract String getTitle();

  public abstract String getHelpText();

  public abstract int getSelectionMode();

  public abstract FileFilter getFileFilter();

  public abstract WizardPage[] getPanels();

  protected abstract XBHandler buildModel(PathProjectSettings settings);

  // ______________________________________________
  // SETTINGS methods

  protected PathProjectSettings createSettings(SeaviewApplication langPack) {
    checkLanguagePack(langPack);
    return new PathProjectSettings(this);
  }

  protected PathProjectSettings createSettingsFrom(SeaviewApplication langPack,
      Element projectXml, File sourceFile) {

    checkLanguagePack(langPack);
    return new PathProjectSettings(this, projectXml, sourceFile);
  }

  /**
   * The comparison is by reference, so a different pack instance throws IllegalStateException even
   * if it is equal in content.
   */
  protected final void checkLanguagePack(SeaviewApplication passedLanguagePack) {
    if (languagePack != passedLanguagePack) {
      throw new IllegalStateException(
          "Whoops - we have different instances of language pack flying around");
    }
  }

  /**
   * Override to add additional settings. Does nothing by default.
   */
  protected void configureSettings(Options settings) {
  }

  // -------------------------------------------------------------
  // FILE-based methods

  /**
   * Open a project based on the given file.
   * 
   * @param file the file to open
   * @return a FileSource for this project
   * @throws Exception
   */
  public FileSource openFile(File file) throws Exception {

    // Turning off external general and parameter entities stops the parser from resolving external
    // entity references in the project file.
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // Parse and I/O failures propagate out of openFile unchanged.
    Document projectDoc = builder.build(file);
    PathProjectSettings projectSettings = createSettingsFrom(languagePack, projectDoc
        .getRootElement(), file);

    return new FileSource(languagePack, file, projectSettings);
  }

  public FileSource openXml(Element projectXml) throws Exception {

    // No source file exists here, so both the settings and the FileSource get null for the file.
    PathProjectSettings projectSettings = createSettingsFrom(languagePack, projectXml, null);
    return new FileSource(languagePack, null, projectSettings);
  }

  // -------------------------------------------------------------
  // CLI-based methods

  public FileSource openEntry(OptionSet xml) throws Exception {

    String path = xml.getValue("path", true);

    // The settings start fresh and only the "path" option value is applied, with no XML involved.
    PathProjectSettings projectSettings = createSettings(languagePack);
    projectSettings.setPath(path);
    return new FileSource(languagePack, null, projectSettings);

  }

  public boolean isOpenable(int projectNo, OptionSet model) {
    throw new RuntimeException("testForProject not implemented for SimpleProjectFactory");
  }

  public FileSource openIndexed(int projectNo, OptionSet model) throws Exception {
    throw new RuntimeException(
        "openProjectFromCLI not implemented for SimpleProjectFactory");
  }

  public FileSource openWithOptions(Object callback, HashMap args) throws Exception {
    throw new RuntimeException(
        "openProjectFromHeadless not implemented for SimpleProjectFactory");
  }

  public String[] getNames() {
    throw new RuntimeException(
        "getUsageDescription not implemented for SimpleProjectFactory");
  }

  public String[] getLabels() {
    throw new RuntimeException(
        "getCLIUsageExamples not implemented for SimpleProjectFactory");
  }

  // -------------------------------------------------------------
  // GUI-based methods

  public FileSource openFromComponent(Component requestor, Object callback) {

    PathProjectSettings projectSettings = createSettings(languagePack);
    return showProjectDialog(requestor, projectSettings, false);
  }

  private FileSource showProjectDialog(Component parent, PathProjectSettings projectSettings,
      boolean isEdit) {

    // The path-selection page always comes first, so the chosen path is set before any subclass
    // page runs.
    SinglePathPanel selectPanel = new SinglePathPanel(this);
    BaseWizardDialog projectDialog = null;
    WizardPage[] panels = getPanels();
    // With extra pages, an edit gets tabbed pages and a new project gets a step sequence. With no
    // pages, a single-page dialog is used, which requires the parent's owner window to be a
    // JFrame.
    if (panels != null && panels.length != 0) {

      List allPanels = new ArrayList();
      allPanels.add(selectPanel);
      for (int i = 0; i < panels.length; i++) {
        allPanels.add(panels[i]);
      }

      if (isEdit) {
        projectDialog = new TabbedWizardDialog(parent, allPanels);
        projectDialog.setTitle("Project properties");
      } else {
        projectDialog = new StepSequence(parent, allPanels, true);
        projectDialog.setTitle("New project");
      }

    } else {
      projectDialog = new SinglePageDialog((JFrame) WindowUtils.getOwner(parent), selectPanel);
    }

    // The language pack must be a SeaviewModuleBase. The application options become the dialog
    // result, which SinglePathPanel reads and writes to remember the last directory.
    projectDialog.setResult(((SeaviewModuleBase) languagePack)
        .getController().getApplication().getOptions());
    projectDialog.pack();

    // The pages load from and validate into projectSettings. A FileSource is built from it only
    // when the dialog was not cancelled; otherwise null is returned.
    projectDialog.show(projectSettings);
    if (!projectDialog.isCancelled()) {
      return new FileSource(languagePack, null, projectSettings);
    }

    return null;
  }

  /**
   * Returns 0 when the dialog is cancelled or nothing changed. It returns 1 when the settings
   * changed and isEqualSettings also reports a difference. It returns 2 when equals differs but
   * isEqualSettings reports them equal.
   */
  public int chooseFor(final FileSource source, Component parent) {

    int done = 0;

    // The source's settings must be PathProjectSettings, or the cast throws ClassCastException.
    PathProjectSettings currentProjectSettings = (PathProjectSettings) source.getSettings();
    // The dialog edits a copy, so a cancelled edit leaves the source's settings untouched.
    PathProjectSettings projectSettingsCopy = createSettings(languagePack);
    projectSettingsCopy.copyFrom(currentProjectSettings);

    FileSource tmpProjectSource = showProjectDialog(parent, projectSettingsCopy, true);
    if (tmpProjectSource != null) {

      // The source only receives the copy when equals reports a change. An unchanged edit just
      // logs and returns 0.
      if (!currentProjectSettings.equals(projectSettingsCopy)) {
        source.setSettings(projectSettingsCopy);

        if (!projectSettingsCopy.isEqualSettings(currentProjectSettings)) {
          return 1;
        }
        return 2;
      }
      HeadwayLogger.info("[Project info] Nothing changed during edit");
    }
    return done;
  }

  public SettingsPanel getPanel() {
    throw new UnsupportedOperationException(
        "Transformations are currently not supported for this language version (button really ought to be disabled)");
  }

}
