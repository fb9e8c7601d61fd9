package com.miretra.foundation.model;

import com.miretra.foundation.metrics.Metric;

import java.util.HashMap;
import java.util.Map;

/**
 * A structural-analysis (XS) metric of a model: how far an item's value of its definition goes
 * above the threshold. An item at or below the threshold has the value 0; an item the definition
 * does not measure has none. The values are measured once, for one analysis of a model. It also
 * holds display properties, such as a "number-format".
 */
public class ModelMetric extends Metric {

  private final Metric definition;
  private final double threshold;
  private final Map properties = new HashMap();
  /** The values measured so far, by element: a metric is made for one analysis of a model. */
  private final Map values = new HashMap();

  public ModelMetric(String name, Metric definition, double threshold) {
    super(name, null, null);
    this.definition = definition;
    this.threshold = threshold;
    setTitle(definition.getTitle());
    setDescription(definition.getDescription());
  }

  public Metric getDefinition() {
    return definition;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  @Override
  public Number valueOf(Element2 e) {
    if (values.containsKey(e))
      return (Number) values.get(e);
    Number v = definition.valueOf(e);
    Number xs = v == null ? null : new Double(Math.max(0, v.doubleValue() - threshold));
    values.put(e, xs);
    return xs;
  }
}
