/*
 * Implements NodeQueue with an IntKeyHeap, keeping each node's heap entry in an array slot at
 * node.index() so that decreaseKey, remove and getIndex reach it directly. A slot holds an entry
 * only while its node is queued, since poll, remove and clear null it.
 */
package app.collections;

import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import app.collections.IntKeyHeap.HeapEntry;

public class NodeIntQueue implements NodeQueue {
	private Graph graph;
	
	private HeapEntry[] entries;
	
	private IntKeyHeap heap;
	
	/**
	 * Static flag read by the queue, heap and tree classes of this package at the start of their
	 * loops.
	 */
	public static boolean traceEnabled = false;
	
	public NodeIntQueue(Graph graph) {
		this.graph = graph;
		heap = new IntKeyHeap(graph.nodeCount());
		entries = new HeapEntry[graph.nodeCount()];
	}
	
	public void insert(Node node, int priority) {
		HeapEntry entry = heap.insert(priority, node);
		// Indices past the array end fall through to the growth below; length 4 with index 9 grows
		// to max(8, 10) = 10.
		if(node.index() < entries.length) {
			entries[node.index()] = entry;
			if(!traceEnabled) {
				return;
			}
		}
		
		// grow the entry array so that the node index fits
		HeapEntry grown[] = new HeapEntry[Math.max(2 * entries.length, node.index() + 1)];
		System.arraycopy(entries, 0, grown, 0, entries.length);
		entries = grown;
		entries[node.index()] = entry;
	}
	
	public void decreaseKey(Node node, int priority) {
		heap.decreaseKey(entries[node.index()], priority);
	}
	
	public void increaseKey(Node node, int priority) {
		heap.increaseKey(entries[node.index()], priority);
	}
	
	public void setPriority(Node node, int priority) {
		// IntKeyHeap.setKey moves the entry up for a smaller key and down otherwise.
		heap.setKey(entries[node.index()], priority);
	}
	
	public void remove(Node node) {
		heap.remove(entries[node.index()]);
		entries[node.index()] = null;
	}
	
	public Node poll() {
		HeapEntry entry = heap.peek();
		heap.remove(entry);
		Node node = (Node) entry.value;
		entries[node.index()] = null;
		return node;
	}
	
	public Node getMinNode() {
		return (Node) heap.peek().value;
	}
	
	public int minPriority() {
		return heap.peek().key;
	}
	
	public boolean contains(Node node) {
		return entries[node.index()] != null;
	}
	
	public void clear() {
		boolean trace = traceEnabled;
		NodeCursor nodeCursor = graph.nodes();
		do {
			if(!nodeCursor.valid()) {
				break;
			}
			
			if(trace) {
				break;
			}
			
			if(contains(nodeCursor.node()))
				entries[nodeCursor.node().index()] = null;
			
			nodeCursor.next();
		} while(!trace);
		
		heap.clear();
	}
	
	public boolean isEmpty() {
		return heap.isEmpty();
	}
	
	
	public int size() {
		return heap.size();
	}
	
	public int getIndex(Node node) {
		// Returns the node's current priority; throws NullPointerException for a node that is not
		// queued.
		return entries[node.index()].key;
	}
	
	public void release() {
	}
	
}
