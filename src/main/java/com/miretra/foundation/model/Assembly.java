package com.miretra.foundation.model;

import com.miretra.foundation.graph.Node;

/**
 * A model element that stands for a node of the model graph; the graph's edges are its
 * dependencies.
 */
public class Assembly extends Element2 {

  private final Node node;

  public Assembly(Node node) {
    super(node.getKey(), node.toString());
    this.node = node;
  }

  public final Node getNode() {
    return node;
  }

  @Override
  public boolean isAssembly() {
    return true;
  }
}
