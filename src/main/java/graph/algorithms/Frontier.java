package graph.algorithms;

import y.graph.Node;

/**
 * Queue of nodes that are added together with an integer priority.
 */
interface Frontier {
  /**
   * Adds a node <code>n</code> to this <code>Frontier</code> with
   * <code>priority</code> p.
   *
   * @param n the node to add to this <code>Frontier</code>
   * @param p the priority
   */
  public void enqueue(Node n, int p);

  /**
   * Adds a node <code>n</code> to this <code>Frontier</code> with
   * <code>priority</code> p.
   *
   * @param n the node to add to this <code>Frontier</code>
   * @param p the priority
   */
  public void push(Node n, int p);

  /**
   * Returns and removes the next node to expand.
   *
   * @return the next node
   */
  public Node poll();

  /**
   * Returns whether this <code>Frontier</code> is empty.
   *
   * @return whether this <code>Frontier</code> is empty
   */
  public boolean isEmpty();

  /**
   * Removes all nodes from the frontier.
   */
  public void clear();
}
