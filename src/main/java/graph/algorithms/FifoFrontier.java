package graph.algorithms;

import y.graph.Node;
import y.graph.NodeList;

/**
 * Frontier implementation that ignores priorities and hands out
 * the nodes in the order of their insertion.
 */
class FifoFrontier implements Frontier
{
  /**
   * Nodes leave in insertion order; priorities are never stored.
   */
  private NodeList queue = new NodeList();

  /**
   * Creates an empty frontier
   */
  public FifoFrontier() {
  }

  /**
   * Returns the next node to expand or <code>null</code>
   * if there are no more nodes left in the frontier.
   */
  public Node poll() {
    if ( ! queue.isEmpty() ) {
      // pop() takes from the head while add() appends at the tail, which gives FIFO order.
      return queue.pop();
    }
    return null;
  }

  public void enqueue(Node n, int p) {
    queue.add(n);
  }

  public void push(Node n, int p) {
    // push() appends just like enqueue(); it does not give stack order.
    queue.add(n);
  }

  public boolean isEmpty() {
    return queue.isEmpty();
  }

  public void clear() {
    queue.clear();
  }
}
