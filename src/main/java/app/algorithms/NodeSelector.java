package app.algorithms;

import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Picks one node of a graph as the centre of a drawing: the node of the highest degree, the first
 * node, or the centre found by stripping leaves.
 */
public class NodeSelector {

  /** The node of the highest degree; of equal degrees the first. */
  public static Node selectDefault(Graph graph) {
    Node best = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (best == null || nc.node().degree() > best.degree()) {
        best = nc.node();
      }
    }
    return best;
  }

  /** The first node of the graph. */
  public static Node selectByOrder(Graph graph) {
    return graph.isEmpty() ? null : graph.nodes().node();
  }

  /**
   * Removes leaves round by round; on a tree the node removed last is its centre. Nodes on cycles
   * are never leaves: then the remaining node of the highest degree is taken.
   */
  public static Node selectByCenter(Graph graph) {
    int[] degrees = new int[graph.nodeCount()];
    NodeList leaves = new NodeList();
    Node last = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      degrees[nc.node().index()] = nc.node().degree();
      if (nc.node().degree() <= 1) {
        leaves.add(nc.node());
      }
    }
    int removed = 0;
    while (!leaves.isEmpty()) {
      Node v = leaves.popNode();
      last = v;
      removed++;
      degrees[v.index()] = -1;
      for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
        Node w = nc.node();
        if (degrees[w.index()] > 0 && --degrees[w.index()] == 1) {
          leaves.add(w);
        }
      }
    }
    if (removed == graph.nodeCount()) {
      return last;
    }
    Node best = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (degrees[v.index()] >= 0 && (best == null || v.degree() > best.degree())) {
        best = v;
      }
    }
    return best;
  }
}
