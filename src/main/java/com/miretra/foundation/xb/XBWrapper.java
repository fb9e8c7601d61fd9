package com.miretra.foundation.xb;

/**
 * An element that wraps another XB element, as views do when they decorate records.
 */
public interface XBWrapper {

  public XBElement getWrapped();

}
