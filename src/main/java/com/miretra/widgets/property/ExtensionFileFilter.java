/*
 * File chooser filter built from the description and ends-with attributes of a JDOM element.
 */
package com.miretra.widgets.property;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.jdom.Element;

public class ExtensionFileFilter
extends FileFilter {

  private final String description;

  private final String extension;


  public ExtensionFileFilter(Element node) {
    description = node.getAttributeValue("description");
    extension = node.getAttributeValue("ends-with");
  }


  /**
   * Directories always pass so the user can browse. A file passes when its name ends with the
   * extension, ignoring case, e.g. "Map.XML" with ".xml". With no ends-with attribute, only
   * directories pass.
   */
  public boolean accept(File file) {
    return (file!=null && file.isDirectory()) ?
      true : (file!=null && extension!=null ?
        file.getName().toLowerCase().endsWith(extension.toLowerCase()) : false);
  }


  public String getDescription() {
    return description;
  }


  public String getExtension() {
    return extension;
  }


  public String toString() {
    return description;
  }


  /**
   * Filters are equal when either description or extension matches; a String is compared with the
   * extension, and a null attribute that throws makes the result false.
   */
  public boolean equals(Object obj) {
    if(obj instanceof ExtensionFileFilter)
      try {
        ExtensionFileFilter other = (ExtensionFileFilter)obj;
        return other.getDescription().equals(getDescription()) ||
                other.getExtension().equals(getExtension());
      } catch(Exception ex) {
        return false;
      }
    else if(obj instanceof String)
      try {
        return ((String)obj).equals(getExtension());
      } catch(Exception ex) {
        return false;
      }
    else
      return false;
  }

}
