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

  /**
   * The filter for a view that keeps the elements this selector selects, and that the view's
   * filter in force, if any, accepts too.
   */
  public default NodeTest createFilter(com.miretra.foundation.model.filter.Filterable view) {
    final NodeTest old = view.getFilter();
    return e -> select(e) && (old == null || old.accept(e));
  }

}
