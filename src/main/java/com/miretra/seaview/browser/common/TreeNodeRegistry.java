package com.miretra.seaview.browser.common;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeTest;
import com.miretra.util.MultiKeySorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the tree nodes that lead from a root element down to given elements, and finds the node
 * of an element. The children of a node are kept in the sorter's order.
 */
public class TreeNodeRegistry {

  private final ElementTreeNode root;

  private final MultiKeySorter sorter;

  private final NodeTest filter;

  private final Map nodes = new HashMap();

  /**
   * @param filter the elements that get a node, or null for all
   */
  public TreeNodeRegistry(Element2 root, MultiKeySorter sorter, NodeTest filter) {
    this.root = new ElementTreeNode(root);
    this.sorter = sorter;
    this.filter = filter;
    nodes.put(root, this.root);
  }

  public ElementTreeNode getRoot() {
    return root;
  }

  /** @return the node of the element, or null when it has none */
  public ElementTreeNode getNode(Element2 element) {
    return (ElementTreeNode) nodes.get(element);
  }

  /**
   * Makes the nodes of the elements (those below the root that the filter accepts) and of the
   * elements above them.
   */
  public void ensureNodes(Collection elements) {
    for (Iterator i = elements.iterator(); i.hasNext();) {
      Element2 e = (Element2) i.next();
      if (filter == null || filter.accept(e))
        ensureNode(e);
    }
  }

  private ElementTreeNode ensureNode(Element2 e) {
    ElementTreeNode node = getNode(e);
    if (node != null || e == null)
      return node;
    ElementTreeNode parent = ensureNode(e.getParent());
    if (parent == null)
      return null;
    node = new ElementTreeNode(e);
    nodes.put(e, node);
    int at = parent.getChildCount();
    if (sorter != null) {
      List siblings = new ArrayList();
      for (int i = 0; i < parent.getChildCount(); i++)
        siblings.add(((ElementTreeNode) parent.getChildAt(i)).getElement());
      siblings.add(e);
      siblings = sorter.sort(siblings);
      at = siblings.indexOf(e);
    }
    parent.insert(node, at);
    return node;
  }

  /**
   * Takes the node and those below it out of the tree.
   */
  public void detach(ElementTreeNode node) {
    for (Iterator i = nodes.values().iterator(); i.hasNext();)
      if (((ElementTreeNode) i.next()).isNodeAncestor(node))
        i.remove();
    node.removeFromParent();
  }
}
