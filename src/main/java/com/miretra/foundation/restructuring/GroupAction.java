package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Description: Gathers nodes into a folder of a parent: adds the folder, then moves each
 * node into it</p>
 */
public class GroupAction extends FlowStrategy {

  public static String TYPE_ID = "group";

  /**
   * Restore from persisted action
   */
  GroupAction(Element element) {
    super(element);
  }

  /**
   * @param targets the nodes to gather
   * @param parent the parent of the folder
   * @param name the name of the folder
   * @param createFolder whether the folder is added first; false when it already exists
   */
  GroupAction(List targets, Element2 parent, String name, boolean createFolder) {
    super("Group " + targets.size() + " items into " + name);
    if (createFolder)
      actionSet.addAction(new AddFolderAction("Add folder " + name + " to "
          + parent.getDisplayName(true), parent, name));
    ElementRef folder = new ElementRef(new ElementRef(parent), name, "folder");
    for (Iterator i = targets.iterator(); i.hasNext();)
      actionSet.addAction(new MoveAction(new ElementRef((Element2) i.next()), folder, null));
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
