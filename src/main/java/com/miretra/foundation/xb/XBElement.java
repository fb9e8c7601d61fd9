package com.miretra.foundation.xb;

import com.miretra.util.keys.Keyed;

/**
 * An element of a model graph that can be written to and read from an XB block.
 */
public interface XBElement extends Keyed {

  public String describe();

  /**
   * True when the element has no enclosing element.
   */
  public boolean isRoot();

}
