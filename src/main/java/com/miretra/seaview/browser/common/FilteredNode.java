package com.miretra.seaview.browser.common;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * A node of a Swing tree over a model element whose children are the element's children that the
 * filter accepts. Children are made when first asked for, or at once when loading all.
 */
public class FilteredNode implements TreeNode {

  private final FilteredNode parent;

  private Element2 node;

  private final NodeTest filter;

  private List children;

  public FilteredNode(FilteredNode parent, Element2 node, NodeTest filter, boolean loadAll) {
    this.parent = parent;
    this.node = node;
    this.filter = filter;
    if (loadAll)
      for (int i = 0; i < getChildCount(); i++)
        ((FilteredNode) getChildAt(i)).getChildCount();
  }

  /** @return the element shown, or null once released */
  public Element2 getModelNode() {
    return node;
  }

  /** Makes the node of an accepted child element. */
  protected FilteredNode createChild(FilteredNode parent, Element2 node) {
    return new FilteredNode(parent, node, filter, false);
  }

  private List list() {
    if (children == null) {
      children = new ArrayList();
      if (node != null)
        for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
          Element2 e = (Element2) i.next();
          if (filter == null || filter.accept(e))
            children.add(createChild(this, e));
        }
    }
    return children;
  }

  /**
   * Lets go of the elements of this node and all below it.
   */
  public void release() {
    if (children != null)
      for (int i = 0; i < children.size(); i++)
        ((FilteredNode) children.get(i)).release();
    children = Collections.EMPTY_LIST;
    node = null;
  }

  public TreeNode getChildAt(int index) {
    return (TreeNode) list().get(index);
  }

  public int getChildCount() {
    return list().size();
  }

  public TreeNode getParent() {
    return parent;
  }

  public int getIndex(TreeNode child) {
    return list().indexOf(child);
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public boolean isLeaf() {
    return getChildCount() == 0;
  }

  public Enumeration children() {
    return Collections.enumeration(list());
  }

  public String toString() {
    return String.valueOf(node);
  }
}
