package com.miretra.util.files;

import java.io.File;

/**
 * Resolves the paths that project files keep relative to themselves.
 */
public class RelativePaths {

  /** Stands for the folder of the file that holds the path. */
  public static final String THIS_FILE = "const(THIS_FILE)";

  private RelativePaths() {
  }

  /**
   * @param path a path that may start with const(THIS_FILE) or be relative
   * @param holder the file that holds the path
   * @return the path resolved against the holder's folder; an absolute path as it is
   */
  public static File resolve(String path, File holder) {
    File base = holder.getAbsoluteFile().getParentFile();
    if (path.startsWith(THIS_FILE))
      return new File(base, path.substring(THIS_FILE.length()));
    File f = new File(path);
    return f.isAbsolute() ? f : new File(base, path);
  }
}
