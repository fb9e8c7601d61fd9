package com.miretra.widgets.property;

public class IntegerProperty
extends TextProperty {


  public IntegerProperty(String name) {
    super(name);
  }

  public IntegerProperty(String name, boolean isComposite) {
    super(name,isComposite);
  }

  /**
   * An empty value is valid once the base check passes. Otherwise it must parse as an int: "42" is
   * valid, while "4.2" and "9999999999" are not.
   */
  public boolean isValid() {
    if(super.isValid())
      try {
        // an empty value passed the base check, so it is valid
        if(getValue()==null)
          return true;
        Integer.parseInt(getValue().toString());
        return true;
      } catch(NumberFormatException ex) {}

    return false;
  }

}
