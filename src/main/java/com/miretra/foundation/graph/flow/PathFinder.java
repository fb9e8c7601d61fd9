package com.miretra.foundation.graph.flow;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Finds paths through a graph from its sources (nodes without incoming edges) to its sinks (nodes
 * without outgoing edges).
 */
public class PathFinder {

  private static final PathFinder instance = new PathFinder();

  public static PathFinder getInstance() {
    return instance;
  }

  public boolean isSource(Node n) {
    return n.countEdges(Edge.END_SIDE, false) == 0 && n.countEdges(Edge.START_SIDE, false) > 0;
  }

  public boolean isSink(Node n) {
    return n.countEdges(Edge.START_SIDE, false) == 0 && n.countEdges(Edge.END_SIDE, false) > 0;
  }

  /**
   * The edges of a shortest path from any source to the nearest sink, in path order; an empty
   * array when the graph has no such path.
   */
  public Edge[] find(Graph g) {
    Map via = new HashMap();
    LinkedList queue = new LinkedList();
    NodeIterator it = g.nodeIterator();
    while (it.hasNext()) {
      Node n = it.next();
      if (isSource(n)) {
        via.put(n, null);
        queue.add(n);
      }
    }
    while (!queue.isEmpty()) {
      Node n = (Node) queue.removeFirst();
      if (isSink(n)) {
        List path = new ArrayList();
        for (Edge e = (Edge) via.get(n); e != null; e = (Edge) via.get(e.from))
          path.add(0, e);
        return (Edge[]) path.toArray(new Edge[path.size()]);
      }
      EdgeIterator ei = n.edgeIterator(Edge.START_SIDE);
      while (ei.hasNext()) {
        Edge e = ei.next();
        if (!via.containsKey(e.to)) {
          via.put(e.to, e);
          queue.add(e.to);
        }
      }
    }
    return new Edge[0];
  }
}
