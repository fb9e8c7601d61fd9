package com.miretra.foundation.metrics;

import com.miretra.foundation.graph.metric.ComponentCountMetric;
import com.miretra.foundation.graph.metric.EdgeCountMetric;
import com.miretra.foundation.graph.metric.NodeCountMetric;
import com.miretra.foundation.model.NodeTest;
import com.miretra.foundation.model.Property;
import com.miretra.foundation.model.hierarchy.MetaModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The metrics of a meta model.  The structural metrics are known from the start: Gnodes and
 * Gedges count the nodes and edges among an element's children, and Gnlc counts the tangles
 * (strongly connected groups of more than one child) among them.
 */
public class MetricSet implements MetricFactory {

  private final Map known = new HashMap();

  /**
   * @param metaModel the meta model whose metrics these are, as the subclasses name it; the set
   *                  does not keep it
   */
  public MetricSet(MetaModel metaModel) {
    known.put("Gnodes", new Metric("Gnodes", MetaModel.DEFAULT_FILTER, new StructuralMetric(new NodeCountMetric())));
    known.put("Gedges", new Metric("Gedges", MetaModel.DEFAULT_FILTER, new StructuralMetric(new EdgeCountMetric())));
    known.put("Gnlc", new Metric("Gnlc", MetaModel.DEFAULT_FILTER, new StructuralMetric(new ComponentCountMetric())));
  }

  /**
   * A property made by or added to this set, or null.
   */
  public Property getProperty(String name) {
    return (Property) known.get(name);
  }

  public Metric createMetric(String name, NodeTest filter, MetricFunction function) {
    Metric m = new Metric(name, filter, function);
    known.put(name, m);
    return m;
  }

  public void addProperty(Property p) {
    known.put(p.getName(), p);
  }
}
