/*
 * Provides a wizard page that embeds a button-less JFileChooser so the user can pick a project
 * path. The page takes its title, help text, selection mode and filter from the project factory.
 * loadData preselects the saved path, or else the last directory kept in the shared options.
 * validate writes the chosen absolute path into the settings and stores its parent directory as
 * the new last directory.
 */
package com.miretra.assemblies.seaview;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class SinglePathPanel extends WizardPage {

  private final SimpleProjectFactory projectFactory;

  protected final JFileChooser fileChooser;

  public SinglePathPanel(SimpleProjectFactory projectFactory) {
    
    this.projectFactory = projectFactory;
    
    setLayout(new BorderLayout());
    setBorder(null);
    fileChooser = new JFileChooser();
    fileChooser.setControlButtonsAreShown(false);
    // The same mode decides in getError whether a directory or a file counts as valid.
    fileChooser.setFileSelectionMode(projectFactory.getSelectionMode());
    
    // Replace the default filter with the factory's own filter, if it has one
    FileFilter aFilter = projectFactory.getFileFilter();
    if (aFilter != null) {
      // Index 0 is the chooser's default filter at this point, so the factory's filter replaces it
      // instead of sitting beside it.
      fileChooser.removeChoosableFileFilter(fileChooser.getChoosableFileFilters()[0]);
      fileChooser.addChoosableFileFilter(aFilter);
    }       
    
    add(fileChooser, BorderLayout.CENTER);
    // Every chooser property change, including selection and directory changes, calls refresh.
    fileChooser.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        refresh();
      }
    });
  }

  @Override
  public String getTitle() {
    return projectFactory.getTitle();
  }

  @Override
  public String getDescription() {
    return projectFactory.getHelpText();
  }
  
  @Override
  public String getError() {
    String errMsg = "Please select a valid file";

    File fileSelection = fileChooser.getSelectedFile();
    if (fileSelection != null && fileSelection.exists()) {
      // With DIRECTORIES_ONLY, an existing directory is valid. With any other mode, only an
      // existing regular file is valid, so a directory chosen under FILES_AND_DIRECTORIES still
      // returns the message.
      if (fileSelection.isDirectory()
          && projectFactory.getSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
        errMsg = null;
      } else if (fileSelection.isFile()
          && projectFactory.getSelectionMode() != JFileChooser.DIRECTORIES_ONLY) {
        errMsg = null;
      }
    }
    return errMsg;
  }
  
  @Override
  public void loadData(Object arg) {

    PathProjectSettings settings = (PathProjectSettings) arg;
    String savedFilePath = settings.getFirstPath();
    // A saved path takes precedence, and the early return skips restoring the last directory.
    if (savedFilePath != null) {
      try {
        File savedFile = new File(savedFilePath);
        fileChooser.setSelectedFile(savedFile);
        return;
      } catch (Exception ignored) {}
    }
    
    // Otherwise set it to the last path
    Options lastSettings = getResult();
    if (lastSettings != null) {
      try {
        // A missing section or key makes this throw, and the exception is swallowed, leaving the
        // chooser's default directory.
        File dir = new File(lastSettings.getSection("project-paths").get("last-directory"));
        fileChooser.setCurrentDirectory(dir);
      } catch (Exception ignored) {
      }
    }
  }  
  
  @Override
  public boolean validate(Object obj) {

    File selectedFile = fileChooser.getSelectedFile();
    if (selectedFile != null) {
      PathProjectSettings projectSettings = (PathProjectSettings) obj;
      // The absolute path is stored, so the settings do not depend on the working directory.
      projectSettings.setPath(selectedFile.getAbsolutePath());

      Options lastSettings = getResult();
      if (lastSettings != null) {
        lastSettings.getSection("project-paths").put("last-directory", selectedFile.getParent());
      }
      return true;

    } else {
      HeadwayLogger.info("[SinglePathPanel] commitTo invoked but no selected file");
      // Returning false reports that nothing could be committed to the settings.
      return false;
    }
  }
}
