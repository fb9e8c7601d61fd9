package com.miretra.util;

/**
 * Class name helpers.
 */
public class ClassNames {

  private ClassNames() {
  }

  /**
   * @return the object's class name without its package, e.g. "Outer$Inner"
   */
  public static String shortName(Object o) {
    String n = o.getClass().getName();
    return n.substring(n.lastIndexOf('.') + 1);
  }
}
