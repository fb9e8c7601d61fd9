package com.miretra.widgets.property;

/**
 * A heading row in a property table: it groups the properties below it, holds no value and
 * cannot be edited.
 */
public class SectionProperty
extends Property {


  public SectionProperty(String name) {
    super(name);
  }


  public Object getValue() {
    return null;
  }


  public boolean isEditable() {
    return false;
  }


  protected boolean assignValue(Object value, boolean fromTable) {
    return false;
  }
}
