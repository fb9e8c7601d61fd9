package com.miretra.foundation.model;

/**
 * Matches the typed elements of a model, those with a non-zero type code (folders have none);
 * with leavesOnly set, only those without children.
 */
public class TypedNodeMatcher extends NodeMatcher {

  private final boolean leavesOnly;

  public TypedNodeMatcher(boolean leavesOnly) {
    this.leavesOnly = leavesOnly;
  }

  @Override
  protected boolean accepts(Element2 e, Element2 owner) {
    return e.getTypeCode() != 0 && (!leavesOnly || e.getChildCount() == 0);
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && ((TypedNodeMatcher) o).leavesOnly == leavesOnly;
  }
}
