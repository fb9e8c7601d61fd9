package com.miretra.foundation.graph;

/**
 * Provides access to the graph this object belongs to.
 */
public interface GraphOwner {
  
  /**
   * Edges answer with their from node's graph.
   */
  public Graph getGraph();
  
}
