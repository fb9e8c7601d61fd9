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

  public Element2[] toElements() {
    return (Element2[]) toArray(new Element2[size()]);
  }
}
