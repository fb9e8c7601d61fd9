package com.miretra.foundation.model;

import com.miretra.util.MultiKeySorter;

/**
 * Makes sorters for lists of model items.
 */
public class ItemSorterFactory {

  /**
   * A sorter by the items' sort order among siblings (when byOrder is set), then by their sort
   * keys, short or full names as shortForm says.
   */
  public static MultiKeySorter createSorter(boolean byOrder, final boolean shortForm) {
    MultiKeySorter.KeyExtractor byKey = new MultiKeySorter.KeyExtractor() {
      public Comparable extractKey(Object o) {
        return o instanceof Element2 ? ((Element2) o).getSortKey(shortForm) : String.valueOf(o);
      }
    };
    if (!byOrder)
      return new MultiKeySorter(byKey);
    return new MultiKeySorter(new MultiKeySorter.KeyExtractor[] { new MultiKeySorter.KeyExtractor() {
      public Comparable extractKey(Object o) {
        return new Integer(o instanceof Element2 ? ((Element2) o).getSortOrder() : 0);
      }
    }, byKey });
  }
}
