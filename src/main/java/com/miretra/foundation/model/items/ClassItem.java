package com.miretra.foundation.model.items;

import com.miretra.foundation.model.Element2;

/**
 * A class of a model, held by a {@link Package}.
 */
public class ClassItem extends Element2 {

  public ClassItem(Object key, String name) {
    super(key, name);
  }
}
