package com.miretra.foundation.metrics;

import com.miretra.foundation.graph.Edge;

/**
 * Static helpers reading the weight of a dependency edge.
 */
public class EdgeWeights {

  /**
   * The edge's weight when weighted, else 1 for the edge; fallback when that gives 0.
   */
  public static int getWeight(Edge edge, int fallback, boolean weighted) {
    int w = weighted ? edge.getWeight() : 1;
    return w != 0 ? w : fallback;
  }
}
