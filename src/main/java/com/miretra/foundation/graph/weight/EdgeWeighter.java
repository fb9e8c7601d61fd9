package com.miretra.foundation.graph.weight;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Node;

/**
 * <p> Weights individual edges in a well-defined fashion that preserves the sum
 * of multi-node paths created. A focus node is specified for the weighting. </p>
 *
 * <p> Nodes referencing the focus node may indirectly depend on the nodes the
 * focus node references. This is why the edge weights are merged, so that
 * these indirect dependencies are retained on the graph once the focus node
 * is removed. </p>
 */
public class EdgeWeighter {

  public EdgeWeighter() {
  }

  public void weightEdges(Node focalNode, boolean shortCircuit) {
    weightEdgesFlagged(focalNode, shortCircuit, true);
  }

  /**
   * Weight each edge incident with the given node so that removal of the node
   * would cause the effective structural weight of the graph to be redistributed
   * in some well-defined fashion. This is achieved by "short-circuiting" the
   * edges; the focal node is then disconnected.
   */
  public void weightEdgesFlagged(Node focalNode, boolean shortCircuit,
                                 boolean removeFocus) {

    // for each in->focus edge
    EdgeIterator ei = focalNode.edgeIterator(Edge.END_SIDE);
    // Every incoming edge is paired with every outgoing edge, so 2 in and 3 out edges give up to 6
    // bypass edges.
    while (ei.hasNext()) {
      Edge ein = ei.next();
      Node from = ein.from;

      // ... and for each focus->out edge
      EdgeIterator eo = focalNode.edgeIterator(Edge.START_SIDE);
      while (eo.hasNext()) {
        Edge eon = eo.next();
        Node to = eon.to;

        // ... calculate the weight of a contracting edge symetric to
        // in->focus and focus->out
        if (from != to) {
          int weight = combineWeights(from, to, ein.getFlags(), eon.getFlags());

          // Without shortCircuit, only pairs with a positive combined weight get a bypass edge.
          if (shortCircuit || weight > 0) {
            Edge ec = from.connectTo(to);
            ec.addFlag(weight);
          }
        }
      }
    }

    // Disconnect only after all pairs are done, because both iterators walk the focus node's
    // edges.
    if (removeFocus) {
      focalNode.disconnect();
    }
  }

  /**
   * The end nodes are passed so subclasses can use them; this version ignores them.
   */
  protected int combineWeights(Node in, Node out, int weightIn,
                               int weightOut) {
    // Flags are merged bit by bit, e.g. 0b01 | 0b10 = 0b11 (3).
    return weightIn | weightOut; // BITWISE OR
  }
}
