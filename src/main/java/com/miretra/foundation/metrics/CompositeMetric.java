package com.miretra.foundation.metrics;

import com.miretra.foundation.model.Element2;

/**
 * A metric whose value is the sum of the values of its parts; null when no part has a value.
 */
public class CompositeMetric extends Metric {

  private final Metric[] parts;

  public CompositeMetric(String name, Metric[] parts) {
    super(name, null, null);
    this.parts = parts;
  }

  @Override
  public Number valueOf(Element2 e) {
    Double sum = null;
    for (int i = 0; i < parts.length; i++) {
      Number v = parts[i].valueOf(e);
      if (v != null)
        sum = new Double((sum == null ? 0 : sum.doubleValue()) + v.doubleValue());
    }
    return sum;
  }
}
