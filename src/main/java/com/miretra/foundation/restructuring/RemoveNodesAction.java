package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Description: Removes several nodes at once, one removal per node</p>
 */
public class RemoveNodesAction extends FlowStrategy {

  public static String TYPE_ID = "group-remove";

  /**
   * Restore from persisted action
   */
  RemoveNodesAction(Element element) {
    super(element);
  }

  RemoveNodesAction(List targets) {
    super("Remove " + targets.size() + " items");
    for (Iterator i = targets.iterator(); i.hasNext();)
      actionSet.addAction(new RemoveAction((Element2) i.next()));
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
