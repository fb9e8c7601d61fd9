package com.miretra.util;

/**
 * An entry of a {@link ValueMap}: a flag value and its label.
 */
public class PriorityQueue {

  public final int value;
  public final String label;

  public PriorityQueue(int value, String label) {
    this.value = value;
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
