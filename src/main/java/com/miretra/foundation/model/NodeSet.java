package com.miretra.foundation.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A set of model elements, kept in the order they were added.
 */
public class NodeSet extends LinkedHashSet {

  public boolean contains(Element2 e) {
    return super.contains(e);
  }

  public List items() {
    return new ArrayList(this);
  }

  /**
   * The only element, or null unless the set holds exactly one.
   */
  public Element2 single() {
    return size() == 1 ? (Element2) iterator().next() : null;
  }

  /**
   * The nearest element at or above all elements of the set; null for an empty set.
   */
  public Element2 getRoot() {
    Element2 root = null;
    for (java.util.Iterator i = iterator(); i.hasNext();) {
      Element2 e = (Element2) i.next();
      root = root == null ? e : root.commonAncestor(e);
    }
    return root;
  }

  public Element2[] toElements() {
    return (Element2[]) toArray(new Element2[size()]);
  }
}
