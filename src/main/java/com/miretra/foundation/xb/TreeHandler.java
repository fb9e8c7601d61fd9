package com.miretra.foundation.xb;

import com.miretra.foundation.filter.Applicable;

/**
 * How a tree is built over a model held in memory: the filter it applies, and whether its items
 * are expanded at once, may be sorted and are filtered.
 */
public interface TreeHandler {

  /**
   * The filter applied to the built tree; null for none.
   */
  public Applicable getApplicable();

  public boolean isAutoExpanded();

  public boolean isSortable();

  public boolean isFiltered();
}
