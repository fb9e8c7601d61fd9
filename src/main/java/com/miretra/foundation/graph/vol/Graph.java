package com.miretra.foundation.graph.vol;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlElementHandler;
import com.miretra.util.xml.XmlSaveable;
import com.miretra.util.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Nodes are held by key, so keys are unique within one graph; edges live inside their source
 * nodes.
 */
abstract public class Graph implements XmlSaveable, XmlElementHandler {

  private final Map nodes = new HashMap();

  private Object owner;

  public final void clear() {
    nodes.clear();
    owner = null;
  }

  public final int size() {
    return nodes.size();
  }

  /**
   * Counts nodes only; edges with a changed state are not included.
   */
  public final int countChanged() {
    int count = 0;

    for (Iterator i = nodeIterator(); i.hasNext();)
      if (((Element2) i.next()).getState() != Element2.UNCHANGED) count++;

    return count;
  }

  /**
   * Adds a node.
   * 
   * @param node A node that is not already in the graph
   */
  public final Node addNode(Node node) {
    // A second node with the same key is rejected with IllegalArgumentException.
    if (nodes.containsKey(node.key()))
      throw new IllegalArgumentException("Graph already contains a node with key "
          + node.key());
    nodes.put(node.key(), node);
    return node;
  }

  /**
   * Removes a node from the graph.
   */
  public final Node removeNode(Node node) {
    // Removing an absent node only logs a warning and still returns the node.
    if (nodes.remove(node.key()) == null)
      HeadwayLogger.warning("Graph doesn't contain a node with key " + node.key());
    return node;
  }

  public final Node findNode(Object key) {
    return (Node) nodes.get(key);
  }

  public final Iterator nodeIterator() {
    return nodeIterator(true);
  }

  /**
   * Returns an iterator to the nodes in this graph.
   * 
   * @param snapshot true if you want to be able to remove the nodes from the
   *          iterator safely, false if not.
   */
  public final Iterator nodeIterator(boolean snapshot) {
    Collection nodeCollection = nodes.values();
    // The snapshot copies the values, so the graph may change while iterating. Removing through a
    // live iterator removes from the graph itself.
    return snapshot == true ? new ArrayList(nodeCollection).iterator() : nodeCollection.iterator();
  }

  /**
   * Call with <code>owner=this</code> for a benchmark graph.
   */
  public final void setOwner(Object owner) {
    // Benchmark flags left by the previous owner are cleared before the new owner is applied.
    if (this.owner != null) resetOwner();
    this.owner = owner;
    if (owner != null) {
      // Only a graph that owns itself is a benchmark; any other owner clears the flag on every
      // node and edge.
      if (owner == this)
        propagateBenchmark(true);
      else
        propagateBenchmark(false);
    }
  }

  public final void resetOwner() {
    owner = null;
    propagateBenchmark(false);
  }

  public Object getOwner() {
    return owner;
  }

  private void propagateBenchmark(boolean benchmark) {
    for (Iterator i = nodeIterator(); i.hasNext();)
      ((Node) i.next()).propagateBenchmark(benchmark);
  }

  // ---
  // IDSTUFF
  // ---

  public static long idCounter = 0L;

  /**
   * The counter is pre-incremented, so the first id after a reset is 1. It is static and shared by
   * all graphs.
   */
  public static Long nextId() {
    return new Long(++idCounter);
  }

  private void resetIdCounter() {
    idCounter = 0L;
  }

  private void clearNodeIds() {
    for (Iterator i = nodeIterator(); i.hasNext();)
      ((Node) i.next()).id = null;
  }

  // ---
  // Stuff that subclasses must implement
  // ---

  public abstract Delta diff(IRefreshMonitor monitor);

  public abstract Node createNode(Object nodeKey);

  public abstract Edge createEdge(Node fromNode, Node toNode);

  public abstract Edge createEdge(Node from, Node to, Options options);

  /**
   * Creates an edge on load.
   * 
   * @param options Contains encoded edge information
   * @param idsToNodes A mapping of node ids (Longs) to nodes (Nodes)
   * @return New edge
   */
  public abstract Edge createEdge(Options options, HashMap idsToNodes);

  /**
   * Creates a node on load. NB: <code>addNode()</code> is called
   * automatically on the new node.
   * 
   * @param options Contains encoded node information
   * @return New node
   */
  public abstract Node createNode(Options options);

  // ---
  // Saving
  // ---

  public static String rootTag = "graph";

  public void save(XmlWriter writer) {
    // Ids are numbered from 1 in every save and exist only while it runs.
    resetIdCounter();

    writer.startElement(rootTag);

    // write out the nodes ...
    for (Iterator i = nodeIterator(); i.hasNext();) {
      Node node = (Node) i.next();
      if (node.isActive()) node.writeXml(writer);
    }

    int eCount = 0;
    int nCount = 0;
    for (Iterator i = nodeIterator(); i.hasNext();) {
      Node node = (Node) i.next();
      if (node.isActive()) {
        eCount += node.writeEdges(writer);
        nCount++;
      }
    }

    HeadwayLogger.info("[INFO] Saved " + nCount + " nodes ...");
    HeadwayLogger.info("[INFO] Saved " + eCount + " edges ...");

    // Ids are dropped after writing so they do not outlive the save.
    clearNodeIds();

    writer.endElement(rootTag);
  }

  // ---
  // Load handler
  // ---

  private HashMap nodeIndex; // key id of node (Long), value node (Node)

  public void startElement(String path, Options options) throws Exception {
    // The index maps saved ids to loaded nodes and lives only while the root element is open. Edge
    // elements resolve their ends through it.
    if (rootTag.equals(path)) {
      // create the map that allows substitution at this point ...
      nodeIndex = new HashMap();

    } else if ("node".equals(path)) {
      Node node = addNode(createNode(options));

      // This needs the node's id from the file; getId throws if the loaded node has none.
      nodeIndex.put(node.getId(), node);

    } else if ("edge".equals(path)) {
      createEdge(options, nodeIndex);
    }
  }

  public void endElement(String path) throws Exception {
    if (rootTag.equals(path)) {
      // Loaded ids only serve to resolve edges and are cleared once the graph is complete.
      clearNodeIds();

      nodeIndex.clear();
      nodeIndex = null;
    }
  }

  // ---
  // Diffing
  // ---

  public final Delta buildDelta() {
    // Each node's edges are classified before the node itself. Removed or dead elements are
    // recorded and dropped from the graph in the same pass.
    Delta delta = new Delta(this);

    // The live iterator is required here, so that n.remove() deletes the node from the graph and
    // not from a copy.
    for (Iterator n = nodeIterator(false); n.hasNext();) {
      Node toNode = (Node) n.next();

      for (Iterator e = toNode.edgeIterator(); e.hasNext();) {
        Edge edge = (Edge) e.next();

        if (edge.isAlive() || edge.isBenchmark()) {
          // This counts every kept edge, including ones that are also recorded as added.
          delta.unchangedEdges++;
          if (edge.getState() != Element2.UNCHANGED) delta.addEdge(edge);

        } else if (edge.getState() == Element2.REMOVED) {
          delta.addEdge(edge);
          // Removed edges are reported once and then dropped, so a later call no longer sees them.
          e.remove();

        } else if (edge.isAlive() || edge.isBenchmark()) {
          HeadwayLogger.info("Warning: state error on edge " + edge + " // "
              + edge.describeState());
        } else
          e.remove(); // just drop it
      }

      if (toNode.isAlive() || toNode.isBenchmark()) {
        delta.unchangedNodes++;
        if (toNode.getState() != Element2.UNCHANGED) delta.addNode(toNode);

      } else if (toNode.getState() == Element2.REMOVED) {
        delta.addNode(toNode);
        n.remove();

      } else if (toNode.isAlive() || toNode.isBenchmark()) {
        HeadwayLogger.info("Warning: state error on node "
            + toNode + " // " + toNode.describeState());
      } else
        n.remove(); // just drop it
    }

    // After this the delta lists are read-only and the duration is fixed.
    delta.freeze();
    return delta;
  }
}
