package app.collections;

import java.util.Comparator;

import y.graph.Config;
import y.graph.NodeIterator;

/**
 * Binary search tree ordered by comparator. In ListNode, next is the smaller subtree, child the
 * larger one, and prev the parent. Subclasses do the insertion and removal and keep size.
 */
abstract class AbstractSortedTree {
	/**
	 * Operator to compare the values inside this tree
	 */
	private Comparator comparator;

	/**
	 * The root of this tree
	 */
	protected ListNode root;
	
	/**
	 * The size of this tree (number of nodes in this tree)
	 */
	protected int size;
	
	
	public AbstractSortedTree(Comparator comparator) {
		this.comparator = comparator;
	}
	
	/**
	 * Returns the root of this tree
	 */
	public ListNode getRoot() {
		return root;
	}
	
	/**
	 * Removes the given value from this tree
	 */
	public abstract void remove(Object value);
	
	/**
	 * Adds the given value to this tree
	 */
	public abstract void insert(Object value);
	
	/**
	 * Clears this tree
	 */
	public void clear() {
		root = null;
		size = 0;
	}
	
	/**
	 * Checks whether this tree is empty
	 */
	public boolean isEmpty() {
		return root == null;
	}
	
	/**
	 * Returns the smallest value of this tree, or null if it is empty
	 */
	public Object first() {
		if(!isEmpty()) {
			ListNode lnode = leftmost(root);
			return lnode.value;
		} else {
			return null;
		}
	}
	
	/**
	 * Removes and returns the smallest value of this tree, or null if it is empty
	 */
	public Object removeFirst() {
		if(!isEmpty()) {
			ListNode leftmost = leftmost(root);
			Object value = leftmost.value;
			// Removal goes by value through the subclass's remove.
			remove(value);
			return value;
		} else {
			return null;
		}
	}
	
	/**
	 * Checks whether the given value is in this tree
	 */
	public boolean contains(Object object) {
		return find(object) != null;
	}
	
	/**
	 * Returns the number of nodes in this tree
	 */
	public int size() {
		return size;
	}
	
	/**
	 * Returns a cursor over the values of this tree in order
	 */
	public NodeIterator entries() {
		return collectValues().cursor();
	}
	
	/**
	 * Collects the values of this tree in order
	 */
	public Config collectValues() {
		Config values = new Config();
		if(getRoot() != null) {
			collectNode(getRoot(), values);
		}
		
		return values;
	}
	
	/**
	 * Compares two given nodes with each other
	 */
	protected int compare(Object obj1, Object obj2) {
		return comparator.compare(obj1, obj2);
	}
	
	/**
	 * Finds and returns the corresponding node for the given object
	 */
	protected ListNode find(Object object) {
		// Descends by comparator and returns the node whose value compares equal, or null. Values
		// match by comparator, not by identity.
		boolean trace = NodeIntQueue.traceEnabled;
		ListNode node = root;
		do {
			if(node == null) {
				break;
			}
			
			if(compare(object, node.value) < 0) {
				node = node.next;
				if(!trace) {
					continue;
				}
			}
			if(compare(object, node.value) > 0) {
				node = node.child;
				if(trace) {
					break;
				}
			} else {
				break;
			}
		} while(true);
		
		return node;
	}
	
	/**
	 * Swaps the values for the given ListNodes
	 */
	protected static void swapValues(ListNode node1, ListNode node2) {
		Object key = node1.value;
		node1.value = node2.value;
		node2.value = key;
	}
	
	/**
	 * Starting from the given node, this methods returns the left most node
	 */
	protected ListNode leftmost(ListNode node) {
		// Follows next links to the smallest value below node. node must not be null.
		boolean trace = NodeIntQueue.traceEnabled;
		ListNode result = node;
		do {
			if(result.next != null) {
				result = result.next;
				if(trace) {
					break;
				}
				if(trace) {
					break;
				}
			} else {
				break;
			}
		} while(true);
		
		return result;
	}
	
	/**
	 * Starting from the given node, this methods returns the successor of the
	 * given node
	 */
	protected ListNode successor(ListNode node) {
		// With a larger subtree, the successor is its leftmost node. Otherwise the walk climbs
		// while coming from a child link. It returns null for the largest value.
		boolean trace = NodeIntQueue.traceEnabled;
		if(node.child != null) {
			return leftmost(node.child);
		} else {
			ListNode q = node.prev;
			ListNode p = node;
			do {
				if(q == null) {
					break;
				}
				
				if(trace) {
					return p;
				}
				
				if(p == q.child) {
					p = q;
					q = q.prev;
					if(trace) {
						break;
					}
				} else {
					break;
				}
			} while(true);
			return q;
		}
	}
	
	/**
	 * Adds the values of the given subtree in order
	 */
	private void collectNode(ListNode p, Config entries) {
		// In order: smaller subtree, node, larger subtree. Recursion depth equals tree height.
		if(p.getNext() != null) {
			collectNode(p.getNext(), entries);
		}
		entries.add(p.value);

		if(p.getChild() != null) {
			collectNode(p.getChild(), entries);
		}
	}
}
