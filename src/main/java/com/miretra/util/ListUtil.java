package com.miretra.util;

import java.util.List;

/**
 * List helpers.
 */
public class ListUtil {

  private ListUtil() {
  }

  /**
   * @return true if both lists are of one size and each holds every element of the other, in any
   *         order; two nulls are the same, a null and a list are not
   */
  public static boolean sameElements(List a, List b) {
    if (a == null || b == null)
      return a == b;
    return a.size() == b.size() && a.containsAll(b) && b.containsAll(a);
  }
}
