package com.miretra.util.paths;

import java.io.File;

/**
 * A path entry that is a file or folder on disk.
 */
public class FileEntry extends PathEntry {

  private final File file;

  public FileEntry(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  public String getPath() {
    return file.getPath();
  }

  public boolean equals(Object o) {
    return o instanceof FileEntry && file.equals(((FileEntry) o).file);
  }

  public int hashCode() {
    return file.hashCode();
  }
}
