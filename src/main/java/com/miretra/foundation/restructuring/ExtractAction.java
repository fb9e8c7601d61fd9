package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;

import org.jdom.Element;

/**
 * <p>Description: Extracts a node out of its folder: moves the leaf under the given ancestor,
 * usually its grandparent</p>
 */
public class ExtractAction extends MoveAction {

  public static String TYPE_ID = "extract-node";

  /**
   * Restore from persisted action
   */
  ExtractAction(Element element) {
    super(element);
  }

  ExtractAction(Element2 root, Element2 leaf) {
    super(leaf, root);
    description = "Extract " + leaf.getDisplayName(true) + " to " + root.getDisplayName(true);
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
