package com.miretra.foundation.graph.helper;

import com.miretra.foundation.graph.Graph;

/**
 * Prepares a graph for a walk over its nodes.
 */
public class GraphHelper {

  /**
   * Clears the visit flags of the graph's nodes.
   */
  public void prepare(Graph g) {
    g.clearFlags();
  }
}
