package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Description: Hides several nodes at once, one hide per node</p>
 */
public class HideNodesAction extends FlowStrategy implements RestructureMarker {

  public static String TYPE_ID = "group-hide";

  /**
   * Restore from persisted action
   */
  HideNodesAction(Element element) {
    super(element);
  }

  HideNodesAction(List targets) {
    super("Hide " + targets.size() + " items");
    for (Iterator i = targets.iterator(); i.hasNext();)
      actionSet.addAction(new HideAction((Element2) i.next()));
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
