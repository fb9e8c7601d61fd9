package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Description: A composite that restructures several nodes at once; built from targets it
 * moves each into a common parent. Flatten and auto-levelize build their own actions on it.</p>
 */
public class Layering extends FlowStrategy {

  public static String TYPE_ID = "layering";

  /**
   * The node the user started from; it stands for the whole group.
   */
  private Element2 anchor = null;

  /**
   * Restore from persisted action
   */
  Layering(Element element) {
    super(element);
  }

  Layering(String description) {
    super(description);
  }

  /**
   * Moves every target under top; root is the node the move was started from.
   */
  Layering(List targets, Element2 root, Element2 top) {
    super("Move " + targets.size() + " items to " + top.getDisplayName(true));
    this.anchor = root;
    for (Iterator i = targets.iterator(); i.hasNext();)
      actionSet.addAction(new MoveAction((Element2) i.next(), top));
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }

  /**
   * The anchor, else the target of the first sub action.
   */
  @Override
  public Element2 getTarget() {
    if (anchor != null)
      return anchor;
    return actionSet.getActions().isEmpty() ? null
        : ((Action) actionSet.getActions().get(0)).getTarget();
  }
}
