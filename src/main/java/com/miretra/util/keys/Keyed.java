package com.miretra.util.keys;

/**
 * Interface which classes can apply to indicate that they expose a key in some form.
 */
public interface Keyed {

  /**
   * Return the key as an object. This should respect the equals/hashCode contracts from object.
   */
  public Object getKey();

}
