package com.miretra.foundation.metrics;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.metric.GraphMetric;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Selector;

/**
 * Measures the structure inside an element: the graph of its children, sliced from the model, is
 * evaluated by a graph metric.
 */
public class StructuralMetric implements MetricFunction {

  private final GraphMetric graphMetric;

  public StructuralMetric(GraphMetric graphMetric) {
    this.graphMetric = graphMetric;
  }

  public Number measure(final Element2 element) {
    ModelComponent model = element.getModel();
    if (model == null)
      return null;
    Graph g = model.createGraph(new Selector() {
      public boolean select(Element2 e) {
        return e.getParent() == element;
      }
    }, true);
    return graphMetric.evaluate(g);
  }
}
