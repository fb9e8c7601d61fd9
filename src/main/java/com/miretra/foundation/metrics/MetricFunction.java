package com.miretra.foundation.metrics;

import com.miretra.foundation.model.Element2;

/**
 * Computes a value for one model element.
 */
public interface MetricFunction {

  public Number measure(Element2 element);

}
