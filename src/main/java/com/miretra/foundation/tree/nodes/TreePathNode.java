package com.miretra.foundation.tree.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A node of a tree that carries a value; subclasses add children to {@link #children}. It can be
 * shown in a JTree as it is.
 */
public class TreePathNode implements TreeNode {

  /** the node above, or null for the root */
  protected final TreePathNode parent;

  /** the nodes below, in order */
  protected final List children = new ArrayList();

  private final Object value;

  public TreePathNode(TreePathNode parent, Object value) {
    this.parent = parent;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  /**
   * @return the path from the root down to this node
   */
  public TreePath getTreePath() {
    LinkedList path = new LinkedList();
    for (TreePathNode n = this; n != null; n = n.parent)
      path.addFirst(n);
    return new TreePath(path.toArray());
  }

  public TreeNode getChildAt(int index) {
    return (TreeNode) children.get(index);
  }

  public int getChildCount() {
    return children.size();
  }

  public TreeNode getParent() {
    return parent;
  }

  public int getIndex(TreeNode node) {
    return children.indexOf(node);
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public boolean isLeaf() {
    return children.isEmpty();
  }

  public Enumeration children() {
    return Collections.enumeration(children);
  }
}
