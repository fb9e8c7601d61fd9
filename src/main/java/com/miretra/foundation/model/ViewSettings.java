package com.miretra.foundation.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Named options that a view is built with.
 */
public class ViewSettings {

  private final Map values = new HashMap();

  public String getString(String name) {
    return (String) values.get(name);
  }
}
