package com.miretra.foundation.graph;

import com.miretra.util.keys.Keyed;

/**
 * A node that holds a graph of its own, returned by {@link Node#getSubgraph}.
 */
public class CompoundNode extends Node {

  private final Graph innerGraph;

  public CompoundNode(Graph graph, Keyed element, Graph innerGraph) {
    super(graph, element);
    this.innerGraph = innerGraph;
  }

  public Graph getInnerGraph() {
    return innerGraph;
  }
}
