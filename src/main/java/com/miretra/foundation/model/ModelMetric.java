package com.miretra.foundation.model;

import com.miretra.foundation.metrics.Metric;

import java.util.HashMap;
import java.util.Map;

/**
 * A structural-analysis (XS) metric of a model: how far an item's value of its definition goes
 * above the threshold. An item at or below the threshold has the value 0; an item the definition
 * does not measure has none. It also holds display properties, such as a "number-format".
 */
public class ModelMetric extends Metric {

  private final Metric definition;
  private final double threshold;
  private final Map properties = new HashMap();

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
    Number v = definition.valueOf(e);
    return v == null ? null : new Double(Math.max(0, v.doubleValue() - threshold));
  }
}
