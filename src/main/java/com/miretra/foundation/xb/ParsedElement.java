package com.miretra.foundation.xb;

/**
 * An element of a parsed model whose name the transformations may have made clash with another's:
 * its real and transformed names, and whether the clash was resolved.
 */
public interface ParsedElement extends XBElement {

  public boolean hasClash();

  public String getRealName();

  public String getTransformedName();

  /**
   * @return how the clash was resolved, as shown to the user, or null when it was not
   */
  public String getClashResolved();
}
