package com.miretra.foundation.model;

import com.miretra.foundation.graph.Edge;

/**
 * One dependency of a relationship: a graph edge together with the model elements at its two
 * ends.  Links are equal when they have the same edge and ends.
 */
public class Link {

  private final Edge edge;
  private final Element2[] ends;

  public Link(Edge edge, Element2 from, Element2 to) {
    this.edge = edge;
    this.ends = new Element2[] { from, to };
  }

  public Edge getEdge() {
    return edge;
  }

  public Element2 elementAt(byte side) {
    return ends[side];
  }

  public Element2 getEndpoint(byte side) {
    return elementAt(side);
  }

  public int getFlags() {
    return edge.getFlags();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Link))
      return false;
    Link that = (Link) o;
    return edge == that.edge && ends[0] == that.ends[0] && ends[1] == that.ends[1];
  }

  @Override
  public int hashCode() {
    return edge.hashCode() * 31 + System.identityHashCode(ends[0]) + System.identityHashCode(ends[1]);
  }

  @Override
  public String toString() {
    return ends[0] + " --> " + ends[1];
  }
}
