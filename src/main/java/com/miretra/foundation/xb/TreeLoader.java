package com.miretra.foundation.xb;

import com.miretra.foundation.graph.Graph;

/**
 * A model over a graph already in memory rather than one read from a source, with the handler
 * that says how its tree is built.
 */
public class TreeLoader extends XbModel {

  private final TreeHandler handler;

  public TreeLoader(Graph graph, TreeHandler handler) {
    super(graph, null);
    this.handler = handler;
  }

  public TreeHandler getHandler() {
    return handler;
  }
}
