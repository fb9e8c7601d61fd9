package com.miretra.foundation.model;

/**
 * Picks the elements of a model at which a view slices it: each selected element becomes one node
 * of the sliced graph.
 */
public interface Selector {

  /**
   * True when the element is selected.
   */
  public boolean select(Element2 e);

}
