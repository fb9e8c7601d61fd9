package com.miretra.foundation.model;

/**
 * An element whose name is mapped by the model's transformation rules: it knows the name the
 * rules give it, between its original name and its current one.
 */
public interface MappableNode {

  /**
   * The name the transformation rules give this element.
   */
  public String getMappedName(boolean shortForm);
}
