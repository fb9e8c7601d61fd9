package com.miretra.foundation.hierarchy.slicing;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Selector;

/**
 * Slices a model at the items whose keys match a {@link KeyScheme}.
 */
public class KeyedSlicer implements Selector {

  private final KeyScheme scheme;

  public KeyedSlicer(KeyScheme scheme) {
    this.scheme = scheme;
  }

  public boolean select(Element2 e) {
    return scheme.matches(e.getKey());
  }
}
