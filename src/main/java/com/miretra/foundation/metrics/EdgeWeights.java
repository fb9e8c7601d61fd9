package com.miretra.foundation.metrics;

import com.miretra.foundation.graph.Edge;

/**
 * Static helpers reading the weight of a dependency edge: its flags, merged bit by bit where
 * edges are merged, as EdgeWeighter does.
 */
public class EdgeWeights {

  /**
   * The edge's flags when weighted, else 1 for the edge; fallback when that gives 0.
   */
  public static int getWeight(Edge edge, int fallback, boolean weighted) {
    int w = weighted ? edge.getFlags() : 1;
    return w != 0 ? w : fallback;
  }
}
