package com.miretra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps flag values to entries that hold the value and its label, such as the dependency kinds of
 * a flavor.
 */
public class ValueMap {

  private Map entries = new HashMap();

  /**
   * Sets the load factor of the map, given as the bits of a float, and drops the entries.
   */
  public void configure(int loadFactorBits) {
    entries = new HashMap(16, Float.intBitsToFloat(loadFactorBits));
  }

  public void put(int value, String label) {
    entries.put(new Integer(value), new PriorityQueue(value, label));
  }

  /**
   * The entry of the given value, or null.
   */
  public PriorityQueue get(int value) {
    return (PriorityQueue) entries.get(new Integer(value));
  }

  public String getLabel(int value) {
    PriorityQueue entry = get(value);
    return entry != null ? entry.label : null;
  }

  public int size() {
    return entries.size();
  }
}
