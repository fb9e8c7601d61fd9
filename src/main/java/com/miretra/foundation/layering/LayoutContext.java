package com.miretra.foundation.layering;

import com.miretra.foundation.model.Selector;

/**
 * Where the layout of an expanded cell takes its items from: the model source of a workspace,
 * whose collaboration slicer picks the items that may stand as cells.
 */
public interface LayoutContext {

  public Selector getCollaborationSlicer();

  /** The patterns of the layers, which name the cell each model item falls in. */
  public LayeringModel getPatternProvider();
}
