package com.miretra.foundation.model;

import com.miretra.foundation.graph.Edge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The dependencies between two ends of a model.  In detail mode each dependency is kept as a
 * {@link Link}; otherwise only their count and flags are.  A subclass collects the dependencies in
 * its constructor and then calls {@link #finish}, after which the relationship does not change.
 */
public abstract class Relationship {

  private final boolean detailed;
  private Set links = new LinkedHashSet();
  private int linkCount = 0;
  private int linkFlags = 0;
  private int selectedFlags = 0;
  private boolean finished = false;

  /**
   * Names given to the sides in place of their elements' names; null where none was given.
   */
  private final String[] endpointNames = new String[2];

  protected Relationship(boolean detailed) {
    this.detailed = detailed;
  }

  /**
   * The elements at one side of the relationship.
   */
  public abstract Element2[] endpoints(byte side);

  public abstract String endpointName(byte side);

  public final boolean isDetailed() {
    return detailed;
  }

  /**
   * Adds a dependency found along the given side of an edge: from is the element at that side and
   * to the element at the other.
   */
  protected void addEdge(Edge e, Element2 from, Element2 to, byte side) {
    if (side == Edge.START_SIDE)
      addLink(new Link(e, from, to));
    else
      addLink(new Link(e, to, from));
  }

  protected void addLink(Link link) {
    if (finished)
      throw new IllegalStateException("Relationship is finished");
    if (!detailed || links.add(link)) {
      linkCount++;
      linkFlags |= link.getFlags();
    }
  }

  protected void finish() {
    finished = true;
    links = detailed ? Collections.unmodifiableSet(links) : Collections.EMPTY_SET;
  }

  /**
   * The links, in the order found; empty unless detailed.
   */
  public Set getLinks() {
    return links;
  }

  public int getLinkCount() {
    return linkCount;
  }

  public List getEdges() {
    List result = new ArrayList();
    for (Iterator i = links.iterator(); i.hasNext();)
      result.add(((Link) i.next()).getEdge());
    return result;
  }

  /**
   * All kind flags carried by the relationship's dependencies.
   */
  public int getLinkFlags() {
    return linkFlags;
  }

  /**
   * The kind flags a view has chosen to look at; 0 for all.
   */
  public int getSelectedFlags() {
    return selectedFlags;
  }

  /**
   * Names a side, such as a cluster or the cell of a layering, in place of its elements; null
   * takes the name from the elements again.
   */
  public void setEndpointName(byte side, String name) {
    endpointNames[side] = name;
  }

  private String nameOf(byte side) {
    return endpointNames[side] != null ? endpointNames[side] : endpointName(side);
  }

  @Override
  public String toString() {
    return nameOf(Edge.START_SIDE) + " --> " + nameOf(Edge.END_SIDE) + " (" + linkCount + ")";
  }
}
