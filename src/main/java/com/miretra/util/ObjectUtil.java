package com.miretra.util;

/**
 * Object helpers.
 */
public class ObjectUtil {

  private ObjectUtil() {
  }

  /**
   * @return true if both are null, or a equals b
   */
  public static boolean areEqual(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
