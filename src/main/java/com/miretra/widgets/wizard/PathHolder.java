/*
 * Data object through which SourcePathPanel reads and writes its list of paths.
 */
package com.miretra.widgets.wizard;

public interface PathHolder {

  com.miretra.util.paths.PathList getPaths();

  void setPaths(com.miretra.util.paths.PathList paths);

}
