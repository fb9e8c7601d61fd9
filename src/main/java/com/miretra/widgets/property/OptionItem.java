package com.miretra.widgets.property;

import org.jdom.Element;

/**
 * One choice of a {@link ComboProperty}: an id, which is the value passed on, and the label the
 * user sees.
 */
public class OptionItem {

  private final Object id;

  private final String label;


  public OptionItem(int id, String label) {
    this.id = new Integer(id);
    this.label = label;
  }


  /**
   * Reads an &lt;option value="id"&gt;label&lt;/option&gt; element; without text the id is the
   * label.
   */
  public OptionItem(Element node) {
    this.id = node.getAttributeValue("value");
    String text = node.getTextTrim();
    this.label = text.length() == 0 ? (String) id : text;
  }


  public Object getId() {
    return id;
  }


  public String toString() {
    return label;
  }
}
