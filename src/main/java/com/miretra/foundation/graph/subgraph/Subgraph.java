package com.miretra.foundation.graph.subgraph;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.util.keys.Keyed;

/**
 * A copy of a graph whose nodes are {@link SubgraphNode}s standing for the nodes of the base graph.
 * Nodes and edges can be taken out of the copy without touching the base graph.
 */
public class Subgraph extends Graph {

  private final Graph base;

  public Subgraph(Graph base) {
    this.base = base;
    NodeIterator ni = base.nodeIterator();
    while (ni.hasNext())
      addNode(ni.next());
    ni = base.nodeIterator();
    while (ni.hasNext()) {
      Node n = ni.next();
      Node copy = findCopy(n);
      EdgeIterator ei = n.edgeIterator(Edge.START_SIDE);
      while (ei.hasNext()) {
        Edge e = ei.next();
        Edge ce = copy.connectTo(findCopy(e.to));
        ce.setFlags(e.getFlags());
        ce.setWeight(e.getWeight());
      }
    }
  }

  @Override
  protected Node createNode(Keyed element) {
    return new SubgraphNode(this, (Node) element);
  }
}
