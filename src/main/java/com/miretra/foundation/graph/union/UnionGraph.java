package com.miretra.foundation.graph.union;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;

/**
 * The union of two graphs, such as the same slice of two snapshots side by side: a node for each
 * key of either graph and an edge for each dependency of either, with the larger weight and the
 * flags of both.
 * The two graphs stay available as the left and the right.
 */
public class UnionGraph extends Graph {

  public final Graph left, right;

  public UnionGraph(Graph left, Graph right) {
    this.left = left;
    this.right = right;
    add(left);
    add(right);
  }

  private void add(Graph g) {
    for (NodeIterator i = g.nodeIterator(); i.hasNext();)
      copyNode(i.next(), true);
    for (EdgeIterator i = g.edgeIterator(); i.hasNext();) {
      Edge e = i.next();
      Node from = findCopy(e.from), to = findCopy(e.to);
      Edge u = from.getEdgeTo(to);
      if (u == null) {
        u = from.connectTo(to);
        u.setWeight(e.getWeight());
      } else
        u.setWeight(Math.max(u.getWeight(), e.getWeight()));
      u.addFlag(e.getFlags());
    }
  }
}
