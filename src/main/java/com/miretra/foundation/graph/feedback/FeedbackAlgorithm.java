package com.miretra.foundation.graph.feedback;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Finds feedback edges: a set of edges without which a graph has no cycles. The nodes are put in
 * a sequence by the greedy heuristic of Eades, Lin and Smyth (sinks to the end, sources to the
 * front, else the node with most outgoing less incoming edges to the front); the edges that point
 * back in the sequence are the feedback edges.
 */
public class FeedbackAlgorithm {

  private static final FeedbackAlgorithm instance = new FeedbackAlgorithm();

  public static FeedbackAlgorithm getInstance() {
    return instance;
  }

  /**
   * @return the nodes of the graph in a sequence in which few edges point backwards
   */
  List findSequence(Graph g) {
    List remaining = new ArrayList(g.getNodes());
    LinkedList front = new LinkedList(), back = new LinkedList();
    while (!remaining.isEmpty()) {
      boolean found = true;
      while (found) {
        found = false;
        for (Iterator i = remaining.iterator(); i.hasNext();) {
          Node n = (Node) i.next();
          if (degree(n, Edge.START_SIDE, remaining) == 0) {
            back.addFirst(n);
            i.remove();
            found = true;
          } else if (degree(n, Edge.END_SIDE, remaining) == 0) {
            front.addLast(n);
            i.remove();
            found = true;
          }
        }
      }
      Node best = null;
      int bestDelta = Integer.MIN_VALUE;
      for (Iterator i = remaining.iterator(); i.hasNext();) {
        Node n = (Node) i.next();
        int delta = degree(n, Edge.START_SIDE, remaining) - degree(n, Edge.END_SIDE, remaining);
        if (delta > bestDelta) {
          best = n;
          bestDelta = delta;
        }
      }
      if (best != null) {
        front.addLast(best);
        remaining.remove(best);
      }
    }
    front.addAll(back);
    return front;
  }

  /**
   * @return the edges of the graph that point back in the sequence of {@link #findSequence}
   */
  public Edge[] findFeedbackEdges(Graph g) {
    List sequence = findSequence(g);
    Map position = new HashMap();
    for (int i = 0; i < sequence.size(); i++)
      position.put(sequence.get(i), Integer.valueOf(i));
    List feedback = new ArrayList();
    for (Iterator i = g.getEdges().iterator(); i.hasNext();) {
      Edge e = (Edge) i.next();
      if (((Integer) position.get(e.from)).intValue() > ((Integer) position.get(e.to)).intValue())
        feedback.add(e);
    }
    return (Edge[]) feedback.toArray(new Edge[feedback.size()]);
  }

  private static int degree(Node n, byte side, List remaining) {
    int count = 0;
    for (Iterator i = n.getEdges(side).iterator(); i.hasNext();)
      if (remaining.contains(((Edge) i.next()).oppositeNodeAt(side)))
        count++;
    return count;
  }
}
