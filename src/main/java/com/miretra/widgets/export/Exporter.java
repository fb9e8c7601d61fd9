package com.miretra.widgets.export;

import java.io.OutputStream;

/**
 * Writes a view or its data in one file format; an export dialog offers one exporter per format.
 */
public abstract class Exporter {

  /**
   * @return the format's name as shown to the user
   */
  public abstract String getFormatName();

  /**
   * @return the file name extension, without the dot
   */
  public abstract String getExtension();

  public abstract void export(OutputStream out) throws Exception;
}
