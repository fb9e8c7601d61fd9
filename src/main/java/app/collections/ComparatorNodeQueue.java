/*
 * Keeps graph nodes in a comparator-ordered BinaryHeap and maps each node to its heap handle
 * through a NodeMap, so key changes and removals reach a node's entry without searching. Every
 * node operation first reads the handle from the map; poll and remove write null back, and
 * contains treats a null handle as absent, so the map and the heap must always change together.
 */
package app.collections;

import java.util.Comparator;

import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import y.util.Maps;

public class ComparatorNodeQueue implements ObjectNodeQueue {
	private BinaryHeap heap;
	
	private NodeMap nodeLookup;
	private Graph graph;
	
	public ComparatorNodeQueue(Graph graph, Comparator comparator) {
		// Sizes both the heap and the handle array to the graph's node capacity, so the array
		// passed to Maps.createMap has one slot per possible node index.
		this(graph, comparator, Maps.createMap(new BinaryHeap.HeapNode[graph.nodeCapacity()]));
	}
	
	public ComparatorNodeQueue(Graph graph, final Comparator comp, NodeMap nodeMap) {
		this.graph = graph;
		this.heap = new BinaryHeap(graph.nodeCapacity(), comp);
		this.nodeLookup = nodeMap;
	}
	
	@Override
	public void put(Node node, Object value) {
		BinaryHeap.HeapNode entry = heap.insert(value, node);
		nodeLookup.set(node, entry);
	}
	
	@Override
	public void update(Node node, Object value) {
		BinaryHeap.HeapNode entry = (BinaryHeap.HeapNode) nodeLookup.get(node);
		heap.updateKey(entry, value);
	}
	
	@Override
	public void setKey(Node node, Object value) {
		BinaryHeap.HeapNode entry = (BinaryHeap.HeapNode) nodeLookup.get(node);
		heap.setKeyAndSiftDown(entry, value);
	}
	
	@Override
	public void increaseKey(Node node, Object value) {
		BinaryHeap.HeapNode entry = (BinaryHeap.HeapNode) nodeLookup.get(node);
		heap.decreaseKey(entry, value);
	}
	
	@Override
	public Node poll() {
		BinaryHeap.HeapNode entry = heap.peek();
		heap.remove(entry);
		Node node = (Node) entry.value;
		nodeLookup.set(node, null);
		return node;
	}
	
	@Override
	public Node peek() {
		// The heap entry's value is the node itself, while its key is the comparator-ordered
		// object that peekValue and get return.
		return (Node) (heap.peek().value);
	}
	
	@Override
	public int size() {
		return heap.size();
	}
	
	@Override
	public void remove(Node node) {
		Object handle = nodeLookup.get(node);
		heap.remove((BinaryHeap.HeapNode) handle);
		nodeLookup.set(node, null);
	}
	
	@Override
	public void clear() {
		boolean trace = NodeIntQueue.traceEnabled;
		NodeCursor nodeCursor = graph.nodes();
		do {
			if(!nodeCursor.valid()) {
				break;
			}
			if(trace) {
				break;
			}
			// Only handles of nodes still in the graph are reset here, and the heap is emptied
			// afterwards.
			if(contains(nodeCursor.node())) {
				nodeLookup.set(nodeCursor.node(), null);
			}
			nodeCursor.next();
		} while(true);
		heap.clear();
	}
	
	@Override
	public boolean contains(Node node) {
		return nodeLookup.get(node) != null;
	}
	
	@Override
	public boolean isEmpty() {
		return heap.isEmpty();
	}
	
	@Override
	public Object peekValue() {
		return heap.peek().key;
	}
	
	@Override
	public Object get(Node node) {
		BinaryHeap.HeapNode entry = (BinaryHeap.HeapNode) (nodeLookup.get(node));
		return entry.key;
	}
}
