package graph.cursor;

import java.util.LinkedList;

/**
 * A first-in first-out queue of nodes for the breadth-first searches. It also takes other
 * objects, null included, as separators between rounds.
 */
public class NodeQueue extends LinkedList {

	/**
	 * The capacity is the most entries the caller will hold at once; the queue grows as needed.
	 */
	public NodeQueue(int capacity) {
	}
}
