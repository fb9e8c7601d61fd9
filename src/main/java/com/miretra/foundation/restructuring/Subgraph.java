package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;

import org.jdom.Element;

/**
 * <p>Description: Supports adding an extension node to a parent; an add-folder action for
 * nodes of the extension kind</p>
 */
public class Subgraph extends AddFolderAction {

  static public String TYPE_ID = "add-extension";

  /**
   * Creates the action from its saved XML element.
   */
  Subgraph(Element e) {
    super(e);
  }

  /**
   * The second argument is the name of the new extension.
   */
  Subgraph(Element2 parent, String name) {
    super("Add extension " + name + " to " + parent.getName(true), parent, name);
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }

  @Override
  protected String getNodeType() {
    return "extension";
  }
}
