package com.miretra.foundation.xb;

import com.miretra.foundation.graph.Graph;

/**
 * A model loaded from the lite form of a snapshot, which holds only the module graph.
 */
public class LiteModel extends XbModel {

  public LiteModel(Graph graph, ModelSource source) {
    super(graph, source);
  }
}
