/*
 * Holds one named metric parsed from text, with a main and a secondary value; a missing name
 * becomes "unknown" and a missing number becomes -1.
 */
package com.miretra.foundation.navigatable;

public class OffenderMetric {

  public final String name;
  public final double value;
  public final double secondary;

  public OffenderMetric(String name, String value, String secondary) {
    this.name = name != null ? name : "unknown";
    this.value = value != null ? new Double(value).doubleValue() : -1;
    this.secondary = secondary != null ? new Double(secondary).doubleValue() : -1;
  }

}
