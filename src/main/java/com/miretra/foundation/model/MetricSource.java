package com.miretra.foundation.model;

/**
 * Something measured by one of a model's metrics, known by the metric's index.
 */
public interface MetricSource {

  public int getMetricIndex();
}
