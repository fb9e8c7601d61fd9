package com.miretra.foundation.model;

/**
 * A selector that tests each element together with the element that owns it (its parent).
 * Matchers of the same class are equal unless a subclass compares more.
 */
public abstract class NodeMatcher implements Selector, NodeTest {

  protected abstract boolean accepts(Element2 e, Element2 owner);

  public boolean select(Element2 e) {
    return accepts(e, e.getParent());
  }

  public boolean accept(Element2 e) {
    return select(e);
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass();
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }
}
