package com.miretra.foundation.graph.vol;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Graph node; holds its outgoing edges, keyed by target key, and a reference
 * count.
 */
public abstract class Node extends Element2 {

  protected final Graph graph;

  /**
   * There is one edge per target, keyed by the target's key().
   */
  private final Map edges = new HashMap(); // keys = target keys, values = Edge

  /**
   * This counts alive incoming edges, as tracked by updateEdgeRefs on the source nodes.
   */
  private int refCount = 0;

  // ---
  // A system id
  // ---

  Long id = null;

  // ---
  // Construction
  // ---

  public Node(Graph graph) {
    this.graph = graph;
  }

  public Node(Graph graph, Options options) {
    // "id" and "rc" must be decimal numbers, or NumberFormatException is thrown.
    super(options);
    this.graph = graph;
    id = new Long(options.get("id"));
    refCount = new Integer(options.get("rc")).intValue();
  }

  public String tagName() {
    return "node";
  }

  public void writeAttributes(XmlWriter writer) {
    // Every write assigns a fresh id. LinkEdge writes these ids, so nodes must be written before
    // their edges.
    id = Graph.nextId();
    writer.addAttribute("id", id.toString());
    writer.addAttribute("rc", new Integer(refCount).toString());
  }

  public int writeEdges(XmlWriter writer) {
    int count = 0;
    for (Iterator i = edgeIterator(); i.hasNext();) {
      Edge edge = (Edge) i.next();
      if (edge.isActive()) {
        edge.writeXml(writer);
        count++;
      }
    }
    return count;
  }

  // ---
  // Subclasses must define
  // ---

  public abstract Object key();

  public abstract Set targetKeys();

  public abstract String label();

  /** Unique repository id for a node. */
  public final Long getId() {
    return getIdChecked(true);
  }

  /** Used during IO when id may be null. */
  public final Long getIdChecked(boolean checked) {
    // getIdChecked(false) lets callers test whether a node was written in the current save.
    if (id == null && checked)
      throw new IllegalStateException("id cannot be null");
    else
      return id;
  }

  // ---
  // Connection
  // ---

  public final Edge connectTo(Node toNode) {
    return addEdge(toNode, graph.createEdge(this, toNode));
  }

  public final Edge connectWith(Node toNode, Options attributes) {
    return addEdge(toNode, graph.createEdge(this, toNode, attributes));
  }

  private Edge addEdge(Node toNode, Edge edge) {
    // A second edge to the same target key is rejected.
    if (edges.put(toNode.key(), edge) != null)
      throw new IllegalStateException();
    else
      return edge;
  }

    public final Iterator edgeIterator() {
    return edges.values().iterator();
  }

  public final Edge findEdge(Node toNode) {
    return (Edge) edges.get(toNode.key());
  }

  public final int getRefCount() {
    return refCount;
  }

  // ---
  // Misc
  // ---

  public String toString() {
    return String.valueOf(key());
  }

  public String toStringWithRef() {
    return toString() + " [" + refCount + "]";
  }

  public final void updateEdgeRefs() {
    // Only nodes whose state is not UNCHANGED are compared; their alive flag follows the state.
    int nodeState = getState();

    if (nodeState != Element2.UNCHANGED) {
      setAlive(nodeState != Element2.REMOVED);
    } else
      return; // no checks on unchanged nodes

    // Old edges are reconciled with targetKeys(), which must be a modifiable set because matched
    // keys are removed from it. Example: with edges to A and B and targets B and C, A becomes
    // REMOVED and A's refCount drops, B stays, and C gets a new ADDED edge while C's refCount
    // rises. A removed node gets an empty set, so all its edges are removed.
    Set furtherTargets = nodeState == Element2.REMOVED
        ? Collections.EMPTY_SET
        : targetKeys();

    for (Iterator i = edges.entrySet().iterator(); i.hasNext();) {
      Map.Entry dEntry = (Map.Entry) i.next();

      Object targetKey = dEntry.getKey();
      Edge edge = (Edge) dEntry.getValue();

      if (furtherTargets.contains(targetKey)) {
        // there is a link to both graphs ...
        if (!edge.isAlive()) {
          edge.setState(Element2.ADDED);
          edge.setAlive(true);
          // get the target node and increment its refcount
          Node the_target = graph.findNode(targetKey);
          if (the_target != null)
            the_target.refCount++;
          else
            HeadwayLogger.info("Warning: Internal logic error on added edge " + edge);
        } else {
          edge.setState(Element2.UNCHANGED);
          edge.setAlive(true);
        }

        furtherTargets.remove(targetKey); // what remains are the added edges

      } else {
        // the link only exists on the old graph -- must be REMOVED ...
        edge.setState(Element2.REMOVED);
        edge.setAlive(false);
        Node the_target = graph.findNode(targetKey);

        // A missing target, or one whose refCount is zero, only logs, so the count never goes
        // below zero.
        if (the_target != null && the_target.refCount > 0) {
          the_target.refCount--; // removes the reference
          if (the_target.refCount < 0) {
            throw new IllegalStateException("refcount cannot be null");
          }
        } else
          HeadwayLogger.info("Warning: Internal logic error on removed edge " + edge);
      }
    }

    // process the furtherTargets set -- these are the added edges

    for (Iterator i = furtherTargets.iterator(); i.hasNext();) {
      // New edges are made after the first loop because connectTo changes the edge map that loop
      // iterates.
      Object key = i.next();

      // self-links are skipped
      if (key == key() || (key != null && key.equals(key()))) continue;

      // look for a pre-existing node first ...
      Node untouched = graph.findNode(key);

      if (untouched == null) {
        // Unknown targets are created on demand; if createNode returns null, the target is
        // skipped.
        untouched = graph.createNode(key);
        if (untouched != null)
          graph.addNode(untouched);
        else
          continue;
      }

      // add a new edge
      Edge addedEdge = connectTo(untouched);
      addedEdge.setState(Element2.ADDED);
      addedEdge.setAlive(true);
      // A target reached by a new edge is made alive even if it was not before.
      untouched.setAlive(true);
      // increment its refcount
      untouched.refCount++;
    }
  }

  final void propagateBenchmark(boolean set) {
    // This marks the node and its outgoing edges, not the target nodes.
    setBenchmark(set);
    for (Iterator i = edgeIterator(); i.hasNext();)
      ((Edge) i.next()).setBenchmark(set);
  }

  protected final void setStateRecursive(int state) {
    // Every state cascades to the edges, unlike setState, which cascades only ADDED and REMOVED.
    setState(state);
    for (Iterator i = edgeIterator(); i.hasNext();)
      ((Edge) i.next()).setState(state);
  }

  /**
   * Calls super, then does recursive set for added or removed nodes.
   */
  public void setState(int state) {
    // CHANGED and UNCHANGED affect only the node; edges keep their own state.
    super.setState(state);
    if (state == Element2.REMOVED || state == Element2.ADDED) {
      for (Iterator i = edgeIterator(); i.hasNext();)
        ((Edge) i.next()).setState(state);
    }
  }
}
