/*
 * File-or-directory property whose settings choose the selection mode and whether an all-files
 * filter shows. Every instance shares one static FileCellEditor, so getEditor fully reconfigures
 * it from the calling property before returning it. That covers mode, filters, starting directory
 * and title. isValid checks the stored File against the same mode setting.
 */
package com.miretra.widgets.property;

import com.miretra.widgets.renderers.FileCellEditor;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;

public class FileProperty
extends Property {

  private static FileCellEditor chooser = new FileCellEditor();

  private static String modeKey = "mode";

  private static String showAllFiltersKey = "show-all-files-filter";

  private static String dirOnlyValue = "dirOnly";

  private static String fileOnlyValue = "fileOnly";


  private File file = null;

  /**
   * Read by isValid whenever a file is set and by every getEditor call, so it must not be null
   * then.
   */
  private com.miretra.util.options.Options settings = null;

  /**
   * Entries are cast to FileFilter; null means no filters are added.
   */
  private List filters = null;



  public FileProperty(String name, com.miretra.util.options.Options settings, List filters) {
    super(name);
    this.settings = settings;
    this.filters = filters;
  }


  public Object getValue() {
    return file;
  }

  /**
   * Values other than a File or null become a path from their text, e.g. "data/in.txt" becomes new
   * File("data/in.txt"); whether the file exists is checked only by isValid.
   */
  public boolean assignValue(Object value, boolean fromTable) {
    if(value instanceof File)
      file = (File)value;
    else
    if(value==null)
      file = null;
    else
      file = new File(value.toString());

    return true; // is always valid
  }

  /**
   * With a file, it must exist and match the mode setting: directory, file or either. Without a
   * file, it is valid only when flagged optional.
   */
  public boolean isValid() {
    if(super.isValid())
      if(file!=null) {
        if(dirOnlyValue.equals(settings.get(modeKey)))
          return file.exists() && file.isDirectory();
        else
        if(fileOnlyValue.equals(settings.get(modeKey)))
          return file.exists() && file.isFile();
        else
          return file.exists();
      } else
        if(isOptional())
          return true;

    return false;
  }



  public TableCellEditor getEditor(JTable table) {
    if(dirOnlyValue.equals(settings.get(modeKey)))
      chooser.getFileChooser().setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    else
    if(fileOnlyValue.equals(settings.get(modeKey)))
      chooser.getFileChooser().setSelectionMode(JFileChooser.FILES_ONLY);
    else
      chooser.getFileChooser().setSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

    chooser.getFileChooser().setMultiSelection(false);

    // Filters left by whichever property used the shared chooser last are cleared before this
    // property's list is added.
    chooser.getFileChooser().clearFilters();
    for(int i=0; filters!=null && i<filters.size(); i++)
      chooser.getFileChooser().addFilter((FileFilter)filters.get(i));

    // show the all-files filter?
    String show = settings.get(showAllFiltersKey);
    // Only the exact text "true" shows it; a missing setting hides it.
    chooser.getFileChooser().setShowAllFilesFilter("true".equals(show));

    // An existing directory opens the chooser inside it with nothing selected, and an existing
    // file is preselected. A missing or absent file sets the current directory and the selection
    // to null.
    if(file!=null && file.exists()) {
      if(file.isDirectory()) {
        chooser.getFileChooser().setCurrentDirectory(file);
        chooser.getFileChooser().setSelectedFile(null);
      } else {
        chooser.getFileChooser().setCurrentDirectory((File)null);
        chooser.getFileChooser().setSelectedFile(file);
      }
    } else {
      chooser.getFileChooser().setCurrentDirectory((File)null);
      chooser.getFileChooser().setSelectedFile(null);
    }
    chooser.setDialogTitle(getName());
    return chooser;
  }


}
