/*
 * Groups a graph's nodes into sets joined by edges in either direction, using a recursive walk
 * that marks nodes through their flagged field. findComponents clears all flags first, then
 * returns the groups sorted by ascending size.
 */
package com.miretra.foundation.graph.graphlet;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComponentNodes implements Comparable {

  private final List nodes = new ArrayList();

  public static List findComponents(Graph g) {
    g.clearFlags();

    List components = new ArrayList();

    NodeIterator it = g.nodeIterator();

    while (it.hasNext()) {
      Node node = it.next();

      if (!node.flagged) {
        ComponentNodes cn = new ComponentNodes();
        visit(cn, node, 1);

        components.add(cn);
      }
    }

    Collections.sort(components);
    return components;
  }

  /**
   * Adds and flags the node, then recurses into each unflagged neighbour on both edge sides; past
   * depth 500 nothing is added, so unreached nodes later start their own group.
   */
  private static void visit(ComponentNodes cn, Node node, int depth) {

    // stop descending beyond a fixed depth
    if (depth > 500) return;

    cn.nodes.add(node);
    node.flagged = true;

    for (byte dir = 0; dir < 2; dir++) {

      EdgeIterator it = node.edgeIterator(dir);
      while (it.hasNext()) {
        Edge e = it.next();
        Node opp = e.oppositeNodeAt(dir);

        if (!opp.flagged) {
          visit(cn, opp, depth + 1);
        }
      }
    }
  }

  private ComponentNodes() {
  }

  public List getNodes() {
    return Collections.unmodifiableList(nodes);
  }

  public Node getSingleNode() {
    return nodes.size() == 1 ? (Node) nodes.get(0) : null;
  }

  public Node getMinDegreeNode(byte dir) {

    Node min = null;

    for (int i = 0; i < nodes.size(); i++) {
      Node n = (Node) nodes.get(i);

      // Strict comparison keeps the first node found on ties; an empty list gives null.
      if (min == null || min.countEdges(dir, false) > n.countEdges(dir, false)) {
        min = n;
      }
    }

    return min;
  }

  // order by component size
  public int compareTo(Object o) {
    // Size difference, e.g. 3 versus 5 nodes gives -2, so smaller groups sort first; any other
    // argument gives -1.
    return o != null && o instanceof ComponentNodes ? nodes.size() - ((ComponentNodes) o).nodes.size() : -1;
  }
}
