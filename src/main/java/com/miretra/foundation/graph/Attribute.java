package com.miretra.foundation.graph;

import com.miretra.foundation.model.Property;

/**
 * The value of one property for one element, such as its tanglicity.
 */
public class Attribute {

  private final Property type;

  private final Object value;

  public Attribute(Property type, Object value) {
    this.type = type;
    this.value = value;
  }

  public Property getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return type.getName() + "=" + value;
  }
}
