package com.miretra.foundation.diff;

import com.miretra.foundation.graph.Edge;

/**
 * A dependency of a comparison with a snapshot, with how it changed: 1 when it is new.
 */
public class DiffEdge {

  private final Edge edge;
  private final int changeType;

  public DiffEdge(Edge edge, int changeType) {
    this.edge = edge;
    this.changeType = changeType;
  }

  public Edge getEdge() {
    return edge;
  }

  public int getChangeType() {
    return changeType;
  }
}
