package com.miretra.foundation.model.items;

import com.miretra.foundation.model.Element2;

/**
 * A package of a model: an element that holds classes and other packages.
 */
public class Package extends Element2 {

  public Package(Object key, String name) {
    super(key, name);
  }

  @Override
  public boolean isContainer() {
    return true;
  }
}
