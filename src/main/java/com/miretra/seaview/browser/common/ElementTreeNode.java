package com.miretra.seaview.browser.common;

import com.miretra.foundation.model.Element2;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a Swing tree that shows a model element.
 */
public class ElementTreeNode extends DefaultMutableTreeNode {

  public ElementTreeNode(Element2 element) {
    super(element);
  }

  /** @return the element shown, or null once disposed */
  public Element2 getElement() {
    return (Element2) getUserObject();
  }

  public ElementTreeNode getParent() {
    return (ElementTreeNode) super.getParent();
  }

  /**
   * Lets go of the elements of this node and all below it.
   */
  public void dispose() {
    for (int i = 0; i < getChildCount(); i++)
      ((ElementTreeNode) getChildAt(i)).dispose();
    removeAllChildren();
    setUserObject(null);
  }

  public String toString() {
    return String.valueOf(getUserObject());
  }
}
