package com.miretra.foundation.hierarchy.slicing;

/**
 * Says which keys of the model's items mark the items a view slices at.
 */
public interface KeyScheme {

  public boolean matches(Object key);
}
