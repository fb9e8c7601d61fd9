package com.miretra.foundation.model;

import com.miretra.foundation.metrics.CompositeMetric;

/**
 * The structural-analysis (XS) metrics of a model, itself the metric of an item's total XS: the
 * sum of its values for each of them.
 */
public class MetricSet extends CompositeMetric {

  private final ModelMetric[] metrics;

  public MetricSet(String name, ModelMetric[] metrics) {
    super(name, metrics);
    this.metrics = metrics;
  }

  public int size() {
    return metrics.length;
  }

  public ModelMetric getMetric(int index) {
    return metrics[index];
  }
}
