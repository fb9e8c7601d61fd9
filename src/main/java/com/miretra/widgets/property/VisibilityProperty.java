/*
 * Boolean-style property that keeps its own string apart from the inherited flag; a double-click
 * turns "public" into "private", and any other value, or null, into "public".
 */
package com.miretra.widgets.property;

public class VisibilityProperty
extends BooleanProperty {

  private String value = null;



  public VisibilityProperty(String name) {
    super(name);
  }


  public Object getValue() {
    return value;
  }

  public Object getToggledValue() {
    if(value==null || !value.equals("public"))
      return "public";
    else
      return "private";
  }


  /**
   * Values that are not Strings, including null from reset, are ignored, yet true is returned.
   */
  public boolean assignValue(Object value, boolean fromTable) {
    if(value instanceof String)
      this.value = (String)value;
    return true;
  }



}
