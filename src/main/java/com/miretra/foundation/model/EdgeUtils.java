package com.miretra.foundation.model;

import com.miretra.foundation.graph.Edge;

/**
 * Static helpers for the dependency edges of a model.
 */
public class EdgeUtils {

  /**
   * Copies the kind flags of one edge to another; with add set, they are added to the flags the
   * target has, else they replace them.
   */
  public static void copyProperties(Edge from, Edge to, boolean add) {
    to.setFlags(add ? to.getFlags() | from.getFlags() : from.getFlags());
  }
}
