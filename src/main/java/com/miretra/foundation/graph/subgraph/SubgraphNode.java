package com.miretra.foundation.graph.subgraph;

import com.miretra.foundation.graph.Node;

/**
 * A node of a {@link Subgraph}; it stands for a node of the base graph.
 */
public class SubgraphNode extends Node {

  SubgraphNode(Subgraph graph, Node node) {
    super(graph, node);
  }

  /**
   * The node of the base graph.
   */
  public Node getNode() {
    return (Node) element;
  }
}
