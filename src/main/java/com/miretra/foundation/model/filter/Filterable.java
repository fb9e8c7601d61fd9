package com.miretra.foundation.model.filter;

import com.miretra.foundation.model.NodeTest;

/**
 * A view whose elements a filter narrows down: only the elements the filter accepts are kept.
 */
public interface Filterable {

  /**
   * @return the filter in force, or null if the view keeps every element
   */
  public NodeTest getFilter();

  public void setFilter(NodeTest filter);
}
