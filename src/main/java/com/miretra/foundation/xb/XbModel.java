package com.miretra.foundation.xb;

import com.miretra.foundation.graph.Graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded model: the graph of records read from a data file or a stored block, and the source
 * that loaded it.
 */
public class XbModel {

  public final Graph graph;

  public final ModelSource source;

  private final List issues = new ArrayList();

  /** How the model was read. */
  public final LoadOptions options = new LoadOptions();

  /** How a model was read: whole, or in the lite form of a snapshot. */
  public class LoadOptions {

    public boolean isLite() {
      return XbModel.this instanceof LiteModel;
    }
  }

  public XbModel(Graph graph, ModelSource source) {
    this.graph = graph;
    this.source = source;
  }

  public Graph getGraph() {
    return graph;
  }

  public ModelSource getSource() {
    return source;
  }

  /** @return the issues that the parse reported, in the order they came */
  public List getIssues() {
    return issues;
  }
}
