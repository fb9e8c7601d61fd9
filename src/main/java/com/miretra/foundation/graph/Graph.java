package com.miretra.foundation.graph;

import com.miretra.util.keys.Keyed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A directed graph of {@link Node}s, one node per element key.  Edges are held by their end nodes;
 * the graph keeps the nodes in insertion order and an index from key to node.
 */
public class Graph {

  private final List nodes = new ArrayList();

  private final Map index = new HashMap();

  private String name;

  public Graph() {
  }

  /**
   * Adds a node for the given element, or returns the node that already holds its key.
   */
  public Node addNode(Keyed element) {
    Node n = (Node) index.get(element.getKey());
    if (n == null) {
      n = createNode(element);
      nodes.add(n);
      index.put(element.getKey(), n);
    }
    return n;
  }

  /**
   * Makes the node object for an element; subclasses may return a {@link CompoundNode}.
   */
  protected Node createNode(Keyed element) {
    return new Node(this, element);
  }

  /**
   * Makes the edge object that {@link Node#connectTo} registers.
   */
  protected Edge createEdge(Node from, Node to) {
    return new Edge(from, to);
  }

  /**
   * Removes a node; its edges must be detached first, as {@link Node#disconnect} does.
   */
  void removeNode(Node n) {
    if (nodes.remove(n))
      index.remove(n.getKey());
  }

  /**
   * Called when an edge has been detached from its nodes.
   */
  void removeEdge(Edge e) {
  }

  public Node findNode(Object key) {
    return (Node) index.get(key);
  }

  /**
   * Finds the node with the given key; with deep set, the inner graphs of compound nodes are
   * searched too.
   */
  public Node findNode(Object key, boolean deep) {
    Node n = findNode(key);
    for (Iterator i = nodes.iterator(); n == null && deep && i.hasNext();) {
      Graph inner = ((Node) i.next()).getSubgraph();
      if (inner != null)
        n = inner.findNode(key, true);
    }
    return n;
  }

  /**
   * The node with the given key; if there is none and create is set, a node for a bare key is
   * added.
   */
  public Node getOrCreateNode(final Object key, boolean create) {
    Node n = findNode(key);
    if (n == null && create)
      n = addNode(new Keyed() {
        public Object getKey() { return key; }
        @Override
        public String toString() { return String.valueOf(key); }
      });
    return n;
  }

  /**
   * The node of this graph that holds the same element as the given node of another graph; with
   * create set it is added when missing.
   */
  public Node copyNode(Node other, boolean create) {
    Node n = findCopy(other);
    if (n == null && create)
      n = addNode(other.element);
    return n;
  }

  public Node findCopy(Node other) {
    return findNode(other.getKey());
  }

  public List getNodes() {
    return Collections.unmodifiableList(nodes);
  }

  public int getNodeCount() {
    return nodes.size();
  }

  public NodeIterator nodeIterator() {
    return new NodeIterator(new ArrayList(nodes));
  }

  public NodeIterator nodes() {
    return nodeIterator();
  }

  /**
   * All edges of the graph, in node order, each one once (from its start node).
   */
  public List getEdges() {
    List result = new ArrayList();
    for (Iterator i = nodes.iterator(); i.hasNext();)
      result.addAll(((Node) i.next()).getEdges(Edge.START_SIDE));
    return result;
  }

  public EdgeIterator edgeIterator() {
    return new EdgeIterator(getEdges());
  }

  public EdgeIterator edges() {
    return edgeIterator();
  }

  /**
   * Clears the visit flag of every node.
   */
  public void clearFlags() {
    for (Iterator i = nodes.iterator(); i.hasNext();)
      ((Node) i.next()).flagged = false;
  }

  /**
   * Disconnects every node, leaving the graph empty.
   */
  public void dispose() {
    NodeIterator it = nodeIterator();
    while (it.hasNext())
      it.next().disconnect();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return "Graph" + (name != null ? " " + name : "") + " of " + nodes.size();
  }
}
