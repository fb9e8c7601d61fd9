package com.miretra.foundation.model.builder;

import com.miretra.foundation.model.Element2;

/**
 * An element that stands in the hierarchy for no item of the model, such as a grouping the view
 * makes; it never counts as removed when it is missing.
 */
public class VirtualNode extends Element2 {

  public VirtualNode(Object key, String name) {
    super(key, name);
    created = true;
  }
}
