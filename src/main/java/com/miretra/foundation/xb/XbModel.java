package com.miretra.foundation.xb;

import com.miretra.foundation.graph.Graph;

/**
 * A loaded model: the graph of records read from a data file or a stored block, and the source
 * that loaded it.
 */
public class XbModel {

  public final Graph graph;

  public final ModelSource runner;

  public XbModel(Graph graph, ModelSource runner) {
    this.graph = graph;
    this.runner = runner;
  }

  public Graph getGraph() {
    return graph;
  }

  public ModelSource getSource() {
    return runner;
  }
}
