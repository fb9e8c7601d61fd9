package app.collections;

import y.graph.Node;

/**
 * Min-queue of graph nodes with int priorities, where a lower priority comes out first. poll and
 * getMinNode work on the current minimum.
 */
public interface NodeQueue {
	/**
	 * Indicates whether this queue is empty
	 */
	public boolean isEmpty();
	
	/**
	 * Indicates whether the specified node is contained in this queue
	 * @param node The node to check
	 * @return {@code true} if the specified node is in this queue, else
	 *         {@code false}
	 */
	public boolean contains(Node node);
	
	/**
	 * Inserts the specified node with the specified priority into this queue
	 * @param node     The node to insert
	 * @param priority The specified priority
	 */
	public void insert(Node node, int priority);
	
	/**
	 * Removes and return the available node from this queue
	 * @return The minimum node of this queue
	 */
	public Node poll();
	
	/**
	 * Returns the minimum node of this queue
	 * @return The available node of this queue
	 */
	public Node getMinNode();
	
	/**
	 * Decreases the key for the specified node to the specified value
	 * @param node     The node
	 * @param priority The new, smaller key
	 */
	public void decreaseKey(Node node, int priority);
	
	/**
	 * Removes all nodes from this queue
	 */
	public void clear();
	
	/**
	 * Returns the priority of the specified node
	 * @param node The current node
	 * @return The priority of the node
	 */
	public int getIndex(Node node);
	
	/**
	 * Releases all internal data structures
	 */
	public void release();
}
