package app.collections;

import y.graph.Config;
import y.graph.DataMap;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeMap;

/**
 * Bucket queue over the nodes of one graph with int priorities in 0..maxIndex. The indexer holds
 * each node's priority, which is also its bucket index. Entries are indexed by node.index(), and
 * pending lists every queued node.
 */
public class BucketQueue implements NodeQueue {
	/**
	 * Indicates whether the node map was created by this queue and has to be
	 * disposed on release
	 */
	private boolean initialized;

	/**
	 * The minimal node of this queue
	 */
	private Node minNode;

	/**
	 * The graph of this queue
	 */
	private Graph graph;

	/**
	 * Maps each node of the graph to the index of its bucket
	 */
	private NodeMap indexer;

	/**
	 * The buckets to store all nodes of the graph and their respective priorities
	 */
	private Config[] buckets;

	/**
	 * Stores all nodes that have been putted into this queue
	 */
	private Config pending;

	/**
	 * Stores entries for each node of the graph
	 */
	private BucketEntry[] entries;

	/**
	 * The priority of the minimal node of this queue
	 */
	private int minIndex;

	/**
	 * Builds a new BucketQueue that creates its own node map
	 *
	 * @param graph    The graph of this queue
	 * @param maxIndex The maximal bucket index of the graph
	 */
	public BucketQueue(Graph graph, int maxIndex) {
		// The node map is created here, so release disposes it.
		init(graph, graph.createNodeMap(), maxIndex);
		initialized = true;
	}

	/**
	 * Builds a new BucketQueue
	 *
	 * @param graph   The graph of this queue
	 * @param dataMap The priorities for each node of this queue
	 */
	public BucketQueue(Graph graph, DataMap dataMap) {
		// Two passes over the graph. The first finds the largest priority to size the buckets, and
		// the second inserts every node with its priority from dataMap.
		boolean trace = NodeIntQueue.traceEnabled;
		indexer = null;
		initialized = false;
		buckets = null;
		pending = null;
		entries = null;
		minNode = null;
		minIndex = 0;
		indexer = graph.createNodeMap();
		int maxIndex = 0;
		NodeCursor cursor = graph.nodes();
		do {
			if(!cursor.valid()) {
				init(graph, indexer, maxIndex);
				break;
			}
			
			int priority = dataMap.getInt(cursor.node());
			maxIndex = Math.max(priority, maxIndex);
			cursor.next();
			
			if(trace) {
				break;
			}
		} while(!trace);
		
		// this.graph is set by init at the end of the first pass.
		cursor = this.graph.nodes();
		
		while(cursor.valid()) {
			insert(cursor.node(), dataMap.getInt(cursor.node()));
			cursor.next();
			
			if(trace) {
				return;
			}
		}
		
		initialized = true;
	}

	/**
	 * Builds a new BucketQueue
	 *
	 * @param graph    The graph of this queue
	 * @param nodeMap  The NodeMap that indexes each bucket for each node of the graph
	 * @param maxIndex The maximal bucket index of the graph
	 */
	public BucketQueue(Graph graph, NodeMap nodeMap, int maxIndex) {
		indexer = null;
		initialized = false;
		buckets = null;
		pending = null;
		entries = null;
		minNode = null;
		minIndex = 0;
		init(graph, nodeMap, maxIndex);
		// The caller owns nodeMap, so release leaves it alone.
		initialized = false;
	}

	/**
	 * Initializes the internal data structure of this queue
	 */
	private void init(Graph graph, NodeMap nodeMap, int maxIndex) {
		boolean trace = NodeIntQueue.traceEnabled;
		this.graph = graph;
		indexer = nodeMap;
		// One slot per priority 0..maxIndex, so maxIndex 5 gives 6 slots. Buckets are created
		// lazily by bucket(). A priority outside this range fails with
		// ArrayIndexOutOfBoundsException.
		buckets = new Config[maxIndex + 1];
		minNode = null;
		pending = new Config();
		// Indexed by node.index(), so every node index must be below the node count at
		// construction.
		entries = new BucketEntry[graph.nodeCount()];
		int index = 0;
		Config scratch = new Config();
		NodeCursor cursor = graph.nodes();
		
		while(cursor.valid()) {
			// Each node's two list cells are made once here, and insert only relinks them.
			entries[index] = new BucketEntry(cursor.node(), scratch);
			index++;
			cursor.next();
			
			if(trace) {
				break;
			}
		}
	}

	/**
	 * Clears this queue so that it is ready to receive new active nodes again
	 */
	public void clear() {
		// Clears the whole bucket of each queued node. A bucket may be cleared more than once.
		boolean trace = NodeIntQueue.traceEnabled;
		NodeIterator iter = pending.cursor();
		
		while(iter.hasNext()) {
			Node node = (Node) iter.current();
			buckets[indexer.indexOf(node)].clear();
			entries[node.index()].queued = false;
			iter.advance();
			
			if(trace) {
				return;
			}
		}
		
		pending.clear();
		minNode = null;
	}

	/**
	 * Checks whether this queue is empty
	 */
	public boolean isEmpty() {
		// pending holds exactly the queued nodes, so its size is the queue size.
		return pending.size() == 0;
	}

	/**
	 * Checks whether the specified node is in this queue
	 */
	public boolean contains(Node node) {
		return entries[node.index()].queued;
	}

	/**
	 * Inserts the specified node with the specified priority into this queue
	 */
	public void insert(Node node, int priority) {
		int index = node.index();
		indexer.set(node, priority);
		entries[index].queued = true;
		bucket(priority).append(entries[index].heapNode);
		pending.append(entries[index].bucketNode);
		
		// A null minNode means the queue was empty. Otherwise only a strictly smaller priority
		// replaces the minimum, so ties keep the earlier node.
		if(minNode == null || priority < minIndex) {
			minNode = node;
			minIndex = priority;
		}
	}

	/**
	 * Removes the specified node from this queue
	 */
	public void removeNode(Node node) {
		boolean trace = NodeIntQueue.traceEnabled;
		int index = node.index();
		entries[index].queued = false;
		buckets[indexer.indexOf(node)].remove(entries[index].heapNode);
		pending.remove(entries[index].bucketNode);
		
		// Scans upward from the old minIndex. No queued node lies below the minimum, so lower
		// buckets need no check.
		if(pending.size() > 0) {
			while(minIndex < buckets.length) {
				if(trace) {
					break;
				}
				
				if(buckets[minIndex] == null || !(buckets[minIndex].size() > 0)) {
					minIndex++;
				} else {
					break;
				}
				
				if(trace) {
					break;
				}
			}
			
			minNode = (Node) buckets[minIndex].first();
			
			// Every cell in a bucket must belong to a queued node.
			if(!entries[minNode.index()].queued)
				throw new RuntimeException(String.valueOf((new StringBuffer("Consistency check failed: Tried to make ")).append(minNode).append(" with ").append(minIndex).append(" to new minimal node which is not part of the actual list !")));
		} else {
			minNode = null;
		}
	}

	/**
	 * Removes and returns the next node from this queue
	 */
	public Node poll() {
		// On an empty queue minNode is null, and removeNode fails with a NullPointerException.
		Node node = minNode;
		removeNode(node);
		return node;
	}

	/**
	 * Returns the next node from this queue
	 */
	public Node getMinNode() {
		return minNode;
	}

	/**
	 * Decreases the priority of the specified node to the specified value
	 */
	public void decreaseKey(Node node, int priority) {
		// Moves the node's cell to the bucket of the new priority. The minimum only changes if the
		// new priority is below minIndex.
		Config bucket = buckets[indexer.indexOf(node)];
		ListCell cell = entries[node.index()].heapNode;
		bucket.remove(cell);
		bucket(priority).append(cell);
		indexer.set(node, priority);
		
		if(priority < minIndex) {
			minNode = node;
			minIndex = priority;
		}
	}

	/**
	 * Increases the priority of the specified node to the specified value
	 */
	public void increaseKey(Node node, int priority) {
		boolean flag = NodeIntQueue.traceEnabled;
		int bucketIndex = indexer.indexOf(node);
		Config bucket2 = buckets[bucketIndex];
		ListCell cell = entries[node.index()].heapNode;
		bucket2.remove(cell);
		bucket(priority).append(cell);
		indexer.set(node, priority);
		
		// Only when the minimum node moved up: scan from its old bucket upward to the first
		// non-empty one.
		if(node == minNode) {
			while(bucket2.isEmpty()) {
				bucket2 = bucket(++bucketIndex);
				
				if(flag) {
					break;
				}
				
				if(flag) {
					break;
				}
			}
			
			minNode = (Node) bucket2.first();
			minIndex = bucketIndex;
		}
	}

	/**
	 * Sets the priority for the specified node
	 */
	public void setPriority(Node node, int priority) {
		boolean trace = NodeIntQueue.traceEnabled;
		// An equal priority changes nothing.
		int current = getIndex(node);
		
		if(priority < current) {
			decreaseKey(node, priority);
			if(!trace) {
				return;
			}
		}
		
		if(priority > current) {
			increaseKey(node, priority);
		}
	}

	/**
	 * Returns the priority for the specified node
	 */
	public int getIndex(Node node) {
		return indexer.indexOf(node);
	}

	/**
	 * Cleans up all additional data structures created by this queue
	 */
	public void release() {
		// Disposes the node map only when this queue created it.
		if(initialized) {
			graph.disposeNodeMap(indexer);
		}
	}

	/**
	 * Fetches the {@link Config} for the specified index, and creates it if not
	 * found
	 */
	protected Config bucket(int index) {
		if(buckets[index] == null) {
			buckets[index] = new Config();
		}
		
		return buckets[index];
	}
	
	/**
	 * Holds the list cells of a node for its bucket and for the list of all
	 * queued nodes
	 */
	static class BucketEntry {
		
		/**
		 * Node that stores the {@link Node} in the specified {@link Config} used
		 * for the bucket queues
		 */
		ListCell heapNode = null;
		
		/**
		 * Node that stores the {@link Node} in the specified {@link Config} used
		 * for all nodes which have been put into this queue
		 */
		ListCell bucketNode = null;
		
		/**
		 * Indicates whether the corresponding node is part of this queue
		 */
		boolean queued;
		
		/**
		 * Creates both cells through the shared scratch list and detaches them at once, leaving
		 * scratch empty for the next entry.
		 */
		BucketEntry(Node node, Config scratch) {
			bucketNode = scratch.addLast(node);
			heapNode = scratch.addLast(node);
			scratch.remove(bucketNode);
			scratch.remove(heapNode);
			scratch.clear();
		}
	}
}
