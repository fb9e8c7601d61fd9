package com.miretra.widgets.wizard;

import com.miretra.foundation.tree.nodes.TreePathNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a node within a dynamic tree of WizardPage's.
 *
 */

public class PageNode extends TreePathNode {

  private boolean visited;

  /**
   * The root has no parent and no page, so collect skips it.
   */
  public PageNode() {
    super(null, null);
  }

  private PageNode(PageNode parent, WizardPage page) {
    super(parent, page);
  }


  public PageNode addPage(WizardPage page) {
    // The new node is appended last, so the order of addPage calls is the traversal order.
    PageNode returnPage = new PageNode(this, page);
    children.add(returnPage);
    return returnPage;
  }

  public WizardPage getPage() {
    return (WizardPage) getValue();
  }

  public String toString() {
    WizardPage page = getPage();
    return page == null ? "???" : page.getTitle();
  }

  /** Defaults to false */
  public boolean isVisited() {
    return visited;
  }

  /** Defaults to false */
  public void setVisited(boolean visited) {
    this.visited = visited;
  }


  /** Can return null */
  public PageNode getNext() {
    return getSibling(1);
  }

  /** Can return null */
  public PageNode getPrevious() {
    return getSibling(-1);
  }

  /** Returns sibling. Returns null if index would get us out of bounds
   * of sibling list.
   */
  public PageNode getSibling(int offset) {
    List siblings = getSiblingList();
    // A node not in the list, such as the root, gives index -1. getNext then returns the first
    // page node.
    int idx = siblings.indexOf(this) + offset;
    if (idx < 0 || idx >= (siblings).size()) {
      return null;
    } else {
      return (PageNode) siblings.get(idx);
    }
  }



  /** Returns all nodes that carry a page, collected from the root
   * of the tree in depth-first order. */
  public List getSiblingList() {
    // "Siblings" are all page nodes of the whole tree, flattened from the root, so next and
    // previous cross levels. Example: root with A (child A1) and B gives A, A1, B, and A1's next
    // is B.
    if (parent == null) {
      ArrayList nodes = new ArrayList();
      collect(nodes, false);
      return nodes;
    }
    // The list is rebuilt on every call, so it includes nodes added since.
    return ((PageNode) parent).getSiblingList();
  }

  public List getAllPages() {
    ArrayList nodes = new ArrayList();
    collect(nodes, true);
    return nodes;
  }


  /** Adds the pages (or nodes) of this node AND descendents to the list.
   * Nodes without a page are skipped.
   *
   * @param pagesOnly If true, will only collect pages, not nodes
   */
  private void collect(List list, boolean pagesOnly) {
    // Parent before children: depth-first pre-order.
    if (getPage() != null) {
      if (pagesOnly) {
        list.add(getPage());
      } else {
        list.add(this);
      }
    }
    for (Iterator it = children.iterator(); it.hasNext();) {
      PageNode node = (PageNode) it.next();
      node.collect(list, pagesOnly);
    }
  }


}
