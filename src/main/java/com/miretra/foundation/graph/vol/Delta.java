/*
 * Collects the outcome of one graph diff: nodes sorted into added, removed and changed lists,
 * edges into added and removed lists, plus counts of kept elements and the elapsed time.
 * Graph.buildDelta fills it through addNode, addEdge and the package fields, then calls freeze.
 * Freezing records the end time and makes the lists read-only, so later add calls throw
 * UnsupportedOperationException.
 */
package com.miretra.foundation.graph.vol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Delta {

  public static final int ADDED = 0, REMOVED = 1, CHANGED = 2;

  /**
   * Indexed by state constant: ADDED 0, REMOVED 1, CHANGED 2.
   */
  private final List[] nodesByState = new List[] { new ArrayList(),
      new ArrayList(), new ArrayList() };

  /**
   * Only two lists, so an edge must be ADDED or REMOVED; any other state index throws
   * ArrayIndexOutOfBoundsException.
   */
  private final List[] edgesByState = new List[] { new ArrayList(),
      new ArrayList() };

  /**
   * Raised by Graph.buildDelta for every alive or benchmark element, including those also placed
   * in a state list.
   */
  int unchangedNodes;
  int unchangedEdges;

  /**
   * Set at construction; setStartTime can replace it so the duration covers more of the diff.
   */
  private long startTime = System.currentTimeMillis();
  private long endTime;

  public Delta(Graph ownerGraph) {
  }

  public void addNode(Node nd) {
    // The node's own state picks the list, so it must be 0 to 2.
    nodesByState[nd.getState()].add(nd);
  }

  public void addEdge(Edge ed) {
    edgesByState[ed.getState()].add(ed);
  }

  /**
   * Each list is swapped for an unmodifiable view, so callers of getNodes and getEdges cannot
   * change it.
   */
  void freeze() {
    endTime = System.currentTimeMillis();
    
    for (int n = 0; n < nodesByState.length; n++)
      nodesByState[n] = Collections.unmodifiableList(nodesByState[n]);

    for (int n = 0; n < edgesByState.length; n++)
      edgesByState[n] = Collections.unmodifiableList(edgesByState[n]);
  }

  public int nodeCount(int stateId) {
    return nodesByState[stateId].size();
  }

  public Node getNode(int stateId, int i) {
    return (Node) nodesByState[stateId].get(i);
  }

  /**
   * Returns the held list itself, not a copy; once frozen that is the read-only view.
   */
  public List getNodes(int stateId) {
    return nodesByState[stateId];
  }

  public int edgeCount(int stateId) {
    return edgesByState[stateId].size();
  }

  public Edge getEdge(int stateId, int i) {
    return (Edge) edgesByState[stateId].get(i);
  }

  public List getEdges(int stateId) {
    return edgesByState[stateId];
  }

  public int getUnchangedNodes() {
    return unchangedNodes;
  }

  public int getUnchangedEdges() {
    return unchangedEdges;
  }

  /**
   * endTime stays 0 until freeze; e.g. start 1000 and freeze at 1250 gives 250.
   */
  public long getDuration() {
    return endTime-startTime;
  }
  
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("[Delta: ");
    result.append("nodesAdded=").append(nodeCount(ADDED));
    result.append("; nodesRemoved=").append(nodeCount(REMOVED));
    result.append("; nodesChanged=").append(nodeCount(CHANGED));
    result.append("; edgesAdded=").append(edgeCount(ADDED));
    result.append("; edgesRemoved=").append(edgeCount(REMOVED));
    result.append("]");

    return result.toString();
  }

  /**
   * Sections appear only when non-empty, one element per line indented four spaces.
   */
  public String toReport() {
    StringBuffer b = new StringBuffer();

    b.append(toString()).append("\n");

    List nl = getNodes(ADDED);

    if (nl.size() > 0) {
      b.append("Added Nodes ...\n");
      for (Iterator i = nl.iterator(); i.hasNext();)
        b.append("    ").append(i.next()).append("\n");
    }

    nl = getNodes(REMOVED);

    if (nl.size() > 0) {
      b.append("Removed Nodes ...\n");
      for (Iterator i = nl.iterator(); i.hasNext();)
        b.append("    ").append(i.next()).append("\n");
    }

    nl = getNodes(CHANGED);

    if (nl.size() > 0) {
      b.append("Changed Nodes ...\n");
      for (Iterator i = nl.iterator(); i.hasNext();)
        b.append("    ").append(i.next()).append("\n");
    }

    nl = getEdges(ADDED);

    if (nl.size() > 0) {
      b.append("Added Edges ...\n");
      for (Iterator i = nl.iterator(); i.hasNext();)
        b.append("    ").append(i.next()).append("\n");
    }

    nl = getEdges(REMOVED);

    if (nl.size() > 0) {
      b.append("Removed Edges ...\n");
      for (Iterator i = nl.iterator(); i.hasNext();)
        b.append("    ").append(i.next()).append("\n");
    }

    return b.toString();
  }

  /** For diff timing */
  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

}
