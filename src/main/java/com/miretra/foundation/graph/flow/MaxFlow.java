package com.miretra.foundation.graph.flow;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * The maximum flow from the sources to the sinks of a graph, as the path finder names them, with
 * the edge weights as capacities (augmenting shortest paths).
 */
public class MaxFlow {

  private final Graph graph;
  private final PathFinder finder;
  private final Map flow = new HashMap();
  private double value = 0;

  public MaxFlow(Graph graph, PathFinder finder) {
    this.graph = graph;
    this.finder = finder;
  }

  public MaxFlow solve() {
    flow.clear();
    value = 0;
    Set sinks = new HashSet();
    LinkedList sources = new LinkedList();
    NodeIterator it = graph.nodeIterator();
    while (it.hasNext()) {
      Node n = it.next();
      if (finder.isSource(n)) sources.add(n);
      if (finder.isSink(n)) sinks.add(n);
    }
    Map via;
    while ((via = augmentingPath(sources, sinks)) != null) {
      Node sink = (Node) via.remove(null);
      int bottleneck = Integer.MAX_VALUE;
      for (Node n = sink; via.get(n) != null; n = step((Object[]) via.get(n))) {
        Object[] s = (Object[]) via.get(n);
        Edge e = (Edge) s[0];
        bottleneck = Math.min(bottleneck, s[1] == Boolean.TRUE ? e.getWeight() - flowOf(e) : flowOf(e));
      }
      for (Node n = sink; via.get(n) != null; n = step((Object[]) via.get(n))) {
        Object[] s = (Object[]) via.get(n);
        Edge e = (Edge) s[0];
        flow.put(e, new Integer(flowOf(e) + (s[1] == Boolean.TRUE ? bottleneck : -bottleneck)));
      }
      value += bottleneck;
    }
    return this;
  }

  private static Node step(Object[] s) {
    Edge e = (Edge) s[0];
    return s[1] == Boolean.TRUE ? e.from : e.to;
  }

  private int flowOf(Edge e) {
    Integer f = (Integer) flow.get(e);
    return f == null ? 0 : f.intValue();
  }

  /**
   * A breadth-first search of the residual graph. The map gives, for each reached node, the edge
   * used and whether it was used forwards; the key null holds the sink reached.
   */
  private Map augmentingPath(LinkedList sources, Set sinks) {
    Map via = new HashMap();
    LinkedList queue = new LinkedList(sources);
    for (int i = 0; i < sources.size(); i++)
      via.put(sources.get(i), null);
    while (!queue.isEmpty()) {
      Node n = (Node) queue.removeFirst();
      if (sinks.contains(n)) {
        via.put(null, n);
        return via;
      }
      for (byte side = 0; side < 2; side++) {
        EdgeIterator ei = n.edgeIterator(side);
        while (ei.hasNext()) {
          Edge e = ei.next();
          Node next = e.oppositeNodeAt(side);
          int residual = side == Edge.START_SIDE ? e.getWeight() - flowOf(e) : flowOf(e);
          if (residual > 0 && !via.containsKey(next)) {
            via.put(next, new Object[] { e, side == Edge.START_SIDE ? Boolean.TRUE : Boolean.FALSE });
            queue.add(next);
          }
        }
      }
    }
    return null;
  }

  public double getValue() {
    return value;
  }

  /**
   * The flow through one edge of the last solution.
   */
  public int getFlow(Edge e) {
    return flowOf(e);
  }
}
