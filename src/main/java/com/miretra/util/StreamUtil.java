package com.miretra.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class StreamUtil {

  private StreamUtil() {
  }

  /**
   * Closes the stream, reader or writer if it is not null, ignoring any error on closing.
   */
  public static void closeQuietly(Closeable c) {
    if (c == null)
      return;
    try {
      c.close();
    }
    catch (IOException ignore) {
    }
  }
}
