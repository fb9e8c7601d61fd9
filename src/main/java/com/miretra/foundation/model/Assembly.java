package com.miretra.foundation.model;

import com.miretra.foundation.graph.Node;

/**
 * A model element that stands for a node of the model graph; the graph's edges are its
 * dependencies.
 */
public class Assembly extends Element2 {

  private final Node node;

  /** The assembly paired with this one in another view of the model, or null. */
  private Element2 partner;

  public Assembly(Node node) {
    super(node.getKey(), node.toString());
    this.node = node;
  }

  public final Node getNode() {
    return node;
  }

  public Element2 getPartner() {
    return partner;
  }

  public boolean hasPartner() {
    return partner != null;
  }

  @Override
  public boolean isAssembly() {
    return true;
  }
}
