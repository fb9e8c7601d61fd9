package y.util.pq;

import y.graph.Node;

/**
 * A queue of nodes ordered by whole-number priorities, the least first.
 */
public interface IntNodePQ {

  /** Adds a node that is not in the queue yet. */
  void add(Node node, int priority);

  boolean isEmpty();

  /** Takes out a node of least priority; of several, the one added first. */
  Node removeMin();
}
