/*
 * Boolean property shown as "Yes" or "No", with the real flag from getRawValue; PropertyTable
 * toggles it on double-click by assigning getToggledValue.
 */
package com.miretra.widgets.property;

/**
 * A property editable by double-clicking, offering two toggle states.
 */
public class BooleanProperty
extends Property {

  private boolean value = false;

  private String trueName = "Yes";

  private String falseName = "No";


  public BooleanProperty(String name) {
    super(name);
  }


  public Object getValue() {
    return (value ? trueName : falseName);
  }

  public Object getToggledValue() {
    return new Boolean(!value);
  }


  /**
   * Only a Boolean that differs from the current flag changes it and returns true; null, as reset
   * sends, or any other type leaves the flag unchanged.
   */
  public boolean assignValue(Object value, boolean fromTable) {
    if(value instanceof Boolean)
      if(this.value!=((Boolean)value).booleanValue()) {
        this.value = (Boolean)value;
        return true;
      }

    return false;
  }


  public Object getRawValue() {
    return value;
  }


  public boolean isValid() {
    return true;
  }


}
