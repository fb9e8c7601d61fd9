package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;

import java.util.List;

import org.jdom.Element;

/**
 * <p>Description: Renames a group of nodes at once, each to the name given for it, such as its
 * name prefixed with its parent's</p>
 */
public class GroupRenamePrefixAction extends FlowStrategy {

  static public String TYPE_ID = "group-rename-prefix";

  /**
   * Creates the action from its saved XML element.
   */
  GroupRenamePrefixAction(Element e) {
    super(e);
  }

  /**
   * The two lists pair up by index: elements.get(i) is renamed to names.get(i).
   */
  public GroupRenamePrefixAction(List elements, List names) {
    super("Rename " + elements.size() + " items");
    for (int i = 0; i < elements.size(); i++)
      actionSet.addAction(new RenameAction((Element2) elements.get(i), (String) names.get(i)));
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
