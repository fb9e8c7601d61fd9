package com.miretra.foundation.model;

import com.miretra.util.MultiKeySorter;

/**
 * Sorters for lists of {@link Element2}s.
 */
public class NodeSorters {

  /**
   * Sorts elements by their short name, then by kind.
   */
  public static MultiKeySorter byName() {
    return new MultiKeySorter(new MultiKeySorter.KeyExtractor[] {
        new MultiKeySorter.KeyExtractor() {
          public Comparable extractKey(Object o) {
            return ((Element2) o).getName(true);
          }
        }, new MultiKeySorter.KeyExtractor() {
          public Comparable extractKey(Object o) {
            String kind = ((Element2) o).getKind();
            return kind == null ? "" : kind;
          }
        } });
  }
}
