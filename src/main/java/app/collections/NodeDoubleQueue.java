/*
 * Priority queue of graph nodes with double priorities on DoubleHeap, using an array indexed by
 * node.index() to hold each node's heap handle. A non-null slot means the node is queued: put
 * fills it, poll and remove null it, and clear nulls the slots of all current graph nodes before
 * emptying the heap.
 */
package app.collections;

import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import app.collections.DoubleHeap.HeapNode;

public class NodeDoubleQueue implements WeightedNodeQueue {
	private Graph graph;
	
	private HeapNode[] entries;
	
	private DoubleHeap heap;
	
	public NodeDoubleQueue(Graph graph) {
		this.graph = graph;
		// Both the heap and the handle array start at the node count; put grows the array when a
		// node index does not fit.
		heap = new DoubleHeap(graph.nodeCount());
		entries = new HeapNode[graph.nodeCount()];
	}
	
	@Override
	public void put(Node node, double priority) {
		HeapNode entry = heap.add(priority, node);
		if(node.index() < entries.length) {
			entries[node.index()] = entry;
			if(!NodeIntQueue.traceEnabled) {
				return;
			}
		}
		
		// Grows to at least twice the old length, or enough for the index: length 4 and index 9
		// give max(8, 10) = 10.
		HeapNode entries2[] = new HeapNode[Math.max(2 * entries.length, node.index() + 1)];
		System.arraycopy(entries, 0, entries2, 0, entries.length);
		entries = entries2;
		entries[node.index()] = entry;
	}
	
	@Override
	public void update(Node node, double priority) {
		heap.decreaseKey(entries[node.index()], priority);
	}
	
	@Override
	public void increaseKey(Node node, double priority) {
		heap.increaseKey(entries[node.index()], priority);
	}
	
	@Override
	public void setPriority(Node node, double priority) {
		heap.update(entries[node.index()], priority);
	}
	
	@Override
	public void remove(Node node) {
		heap.remove(entries[node.index()]);
		entries[node.index()] = null;
	}
	
	@Override
	public Node poll() {
		HeapNode entry = heap.peek();
		heap.remove(entry);
		// The heap value is the node itself, so its index locates the handle slot to clear.
		Node node = (Node) entry.value;
		entries[node.index()] = null;
		return node;
	}
	
	@Override
	public Node peek() {
		return (Node) heap.peek().value;
	}
	
	@Override
	public double minPriority() {
		return heap.peek().key;
	}
	
	@Override
	public boolean contains(Node node) {
		return entries[node.index()] != null;
	}
	
	@Override
	public boolean isEmpty() {
		return heap.isEmpty();
	}
	
	@Override
	public double getValue(Node node) {
		HeapNode entry = entries[node.index()];
		return entry.key;
	}
	
	@Override
	public int size() {
		return heap.size();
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
			if(contains(nodeCursor.node())) {
				entries[nodeCursor.node().index()] = null;
			}
			nodeCursor.next();
		} while(true);
		heap.clear();
	}
	
	@Override
	public void reset() {
		
	}
	
}
