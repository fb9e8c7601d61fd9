package com.miretra.util;

/**
 * A shared count that objects raise and lower themselves, such as the number of live graph nodes.
 */
public class Counter {

  public int count = 0;

  @Override
  public String toString() {
    return String.valueOf(count);
  }
}
