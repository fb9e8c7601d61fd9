/*
 * Text property that trims input and stores blank text as null, e.g. "  ab " becomes "ab" and "
 * " becomes null.
 */
package com.miretra.widgets.property;

public class TextProperty
extends Property {

  private String text;


  public TextProperty(String name) {
    super(name);
  }

  public TextProperty(String name, boolean isComposite) {
    // isComposite is passed on as the optional flag.
    super(name, isComposite);
  }


  public Object getValue() {
    return text;
  }

  public boolean assignValue(Object value, boolean fromTable) {
    if(value==null)
      text = null;
    else {
      String str = value.toString().trim();
      text = (str.length()==0 ? null : str);
    }
    return true; // never fails  
  }

}
