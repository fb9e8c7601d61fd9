package com.miretra.foundation.metrics;

import com.miretra.foundation.model.NodeTest;
import com.miretra.foundation.model.Property;

/**
 * Makes and holds the metrics of a language.
 */
public interface MetricFactory {

  public Property getProperty(String name);

  public Metric createMetric(String name, NodeTest filter, MetricFunction function);

}
