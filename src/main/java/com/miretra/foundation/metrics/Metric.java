package com.miretra.foundation.metrics;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeTest;
import com.miretra.foundation.model.Property;

/**
 * A metric of model elements: the elements its filter accepts are measured by its function; the
 * others have no value.
 */
public class Metric extends Property {

  private final NodeTest filter;
  private final MetricFunction source;

  public Metric(String name, NodeTest filter, MetricFunction source) {
    super(name);
    this.filter = filter;
    this.source = source;
  }

  public MetricFunction getSource() {
    return source;
  }

  public NodeTest getFilter() {
    return filter;
  }

  /**
   * The value for the element, or null when the filter does not accept it.
   */
  public Number valueOf(Element2 e) {
    return filter == null || filter.accept(e) ? source.measure(e) : null;
  }
}
