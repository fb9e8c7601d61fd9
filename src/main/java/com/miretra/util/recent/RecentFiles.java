/*
 * Keeps recent items as File objects, stored by absolute path under "recent-files" by default, and
 * restores an entry only if that file still exists.
 */
package com.miretra.util.recent;

import java.io.File;

/**
 * @see RecentList
 */
public class RecentFiles extends RecentList {

  public RecentFiles(int maxSize) {
    this(maxSize, "recent-files");
  }
  
  public RecentFiles(int maxSize, String propertyKey) {
    super(maxSize, propertyKey);
  }

  protected String toPersistString(Object nativeObject) {
    return ((File) nativeObject).getAbsolutePath();
  }

  protected Object fromPersistString(String persistString) {
    try {
      File result = new File(persistString);
      // A missing file returns null, and restore skips null entries.
      if(result.exists()) return result;
      else return null;
    } catch(Exception ex) {
      return null;
    }
  }
}
