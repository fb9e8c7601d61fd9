package com.miretra.foundation.model;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;

/**
 * Reads the dependency kinds of a model: the kind flags an edge carries, their labels and weights,
 * and which nodes and edges a view leaves out.
 */
public interface Measure {

  /**
   * True when the edge carries the given kind flag and the measure counts it.
   */
  public boolean acceptsKind(Edge e, int flag);

  /**
   * The kind flags this measure knows, in priority order.
   */
  public int[] getKinds();

  public String labelFor(int flag);

  public int valueOfRelationship(Relationship r);

  public int valueOfLink(Edge e);

  public String labelOf(Edge e);

  public int weightOf(Edge e);

  /**
   * Reduces edge flags to the first known kind they contain, or 0.
   */
  public int valueOf(int flags);

  public boolean isSourceFiltered(Node e0);

  public boolean isTargetFiltered(Node e1);

  public boolean isNodeFiltered(Node e);

}
