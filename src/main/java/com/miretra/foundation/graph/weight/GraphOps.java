/*
 * Static graph helpers: picking the node or neighbour with the most edges in one direction, and
 * copying all or part of a graph into a new one while keeping edge flags and weights.
 */
package com.miretra.foundation.graph.weight;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;

import java.util.Collection;
import java.util.Iterator;

public class GraphOps {

  public static Node maxDegreeNode(Graph g, byte direction, boolean flagRestriction) {

    Node max = null;
    // Starting below zero lets a node with no edges still win; an empty graph returns null, and
    // ties keep the first node seen.
    int maxCount = -1;

    NodeIterator it = g.nodeIterator();
    while (it.hasNext()) {
      Node node = it.next();

      int count = node.countEdges(direction, flagRestriction);
      if (count > maxCount) {
        maxCount = count;
        max = node;
      }
    }
    return max;
  }

  public static Node maxNeighbour(Node n, byte direction, boolean copyFlag, boolean withFlag) {

    Node max = null;
    int maxCount = -1;

    // check all edges on the node
    for (byte dir = 0; dir < 2; dir++) {
      EdgeIterator it = n.edgeIterator(dir);
      while (it.hasNext()) {

        // get opposite node in that direction
        Node opp = it.next().oppositeNodeAt(dir);
        // Self-loops are skipped so the node never counts as its own neighbour; copyFlag is passed
        // as the edge-count restriction.
        if (n != opp) {
          int count = opp.countEdges(direction, copyFlag);
          if (count > maxCount) {
            maxCount = count;
            max = opp;
          }
        }
      }
    }
    return max;
  }

  public static Graph induceSubgraph(Graph graph, Collection nodes) {

    Graph newGraph = new Graph();

    // first copy all nodes
    for (Iterator i = nodes.iterator(); i.hasNext(); ) {
      // All nodes are added before any edge, so findCopy can find an edge's target whatever order
      // the collection gives.
      newGraph.addNode(((Node) i.next()).element);
    }

    for (Iterator i = nodes.iterator(); i.hasNext(); ) {
      Node keeper = (Node) i.next();
      Node copy = newGraph.copyNode(keeper, true);

      // and then copy - for each node - all edges to already copied nodes
      EdgeIterator ei = keeper.edgeIterator(Edge.START_SIDE);
      while (ei.hasNext()) {
        Edge e = ei.next();
        Node target = newGraph.findCopy(e.to);
        // A null copy means the target lies outside the given nodes, so that edge is left out of
        // the induced subgraph.
        if (target != null) {
          Edge copyEdge = copy.connectTo(target);
          copyEdge.setFlags(e.getFlags());
          copyEdge.setWeight(e.getWeight());
        }
      }
    }

    return newGraph;
  }

  /**
   * Copy the given graph into the given target, as an independent structure and
   * preserving the flag and weight values of the edges.
   */
  public static void copyInto(Graph from, Graph target) {

    for (NodeIterator ni = from.nodeIterator(); ni.hasNext(); ) {
      target.addNode(ni.next().element);
    }

    for (NodeIterator ni = from.nodeIterator(); ni.hasNext(); ) {
      Node nf = ni.next();
      // Nodes are matched across the two graphs by element key, so the source graph is expected to
      // hold distinct keys.
      Node nt = target.getOrCreateNode(nf.element.getKey(), true);

      for (EdgeIterator ei = nf.edgeIterator(Edge.START_SIDE); ei.hasNext(); ) {
        Edge e = ei.next();
        // The far end is looked up by key as well, giving an edge between target nodes rather than
        // a link back into the source graph.
        Node opp = target.getOrCreateNode(e.nodeAt(Edge.END_SIDE).element.getKey(), true);
        Edge ec = nt.connectTo(opp);

        ec.setFlags(e.getFlags());
        ec.setWeight(e.getWeight());
      }
    }
  }

}
