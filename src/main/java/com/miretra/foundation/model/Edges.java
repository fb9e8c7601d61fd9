package com.miretra.foundation.model;

import com.miretra.foundation.graph.Edge;

/**
 * Static helpers reading the flags of model edges.
 */
public class Edges {

  /**
   * Set on an edge that is not in the baseline the model was compared with.
   */
  public static final int NEW = 16777216;

  public static boolean isNew(Edge edge) {
    return edge.hasFlag(NEW);
  }
}
