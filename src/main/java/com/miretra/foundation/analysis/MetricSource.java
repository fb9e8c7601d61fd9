package com.miretra.foundation.analysis;

import com.miretra.foundation.graph.Graph;

/**
 * A group of items that is measured as a whole: it holds the graph of its members, whose nodes
 * carry the member elements.
 */
public interface MetricSource {

  /**
   * The graph of the group's members.
   */
  public Graph getGraph();
}
