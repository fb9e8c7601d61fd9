package com.miretra.util.paths;

/**
 * One entry of a PathList.
 */
public abstract class PathEntry {

  /**
   * @return the entry as it is written to a project file
   */
  public abstract String getPath();

  public String toString() {
    return getPath();
  }
}
