package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.builder.BuilderNodeData;
import com.miretra.foundation.model.builder.VirtualNode;

import org.jdom.Element;

/**
 * <p>Description: Adds a new item to a parent: an entity that the code does not hold yet, as
 * planned in a restructuring</p>
 */
public class AddNodeAction extends AddFolderAction {

  static public String TYPE_ID = "add-node";

  /**
   * Restore from persisted action
   */
  AddNodeAction(Element e) {
    super(e);
  }

  AddNodeAction(Element2 parent, String name) {
    super("Add " + name + " to " + parent.getName(true), parent, name);
  }

  @Override
  protected Element2 createNode(ModelComponent root) {
    return new VirtualNode(new BuilderNodeData(root, parentRef.key, name, getNodeType()).createKey(),
        name);
  }

  @Override
  protected String getNodeType() {
    return "node";
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
