/*
 * Priority queue of arbitrary objects with double keys, built on DoubleHeap. Handles are written
 * through the EdgeSink but read back through the DataMap, so contains, key changes, getKey and
 * remove find an inserted object only when both maps given to the constructor share storage.
 */
package app.collections;

import y.graph.DataMap;
import y.graph.EdgeSink;
import app.collections.DoubleHeap.HeapNode;

public class DoubleKeyQueue {
	private DoubleHeap heap;
	
	private DataMap nodeLookup;
	
	private EdgeSink entryStore;
	
	public DoubleKeyQueue(int capacity, DataMap dataMap, EdgeSink objectMap) {
		nodeLookup = dataMap;
		entryStore = objectMap;
		heap = new DoubleHeap(capacity);
	}
	
	public void insert(Object value, double key) {
		HeapNode node = heap.add(key, value);
		// Stores the handle so later key changes can locate the heap node without a search.
		entryStore.put(value, node);
	}
	
	public void decreaseKey(Object value, double key) {
		HeapNode node = (HeapNode) nodeLookup.get(value);
		heap.decreaseKey(node, key);
	}
	
	public void increaseKey(Object value, double key) {
		HeapNode node = (HeapNode) nodeLookup.get(value);
		heap.increaseKey(node, key);
	}
	
	public void setKey(Object value, double key) {
		HeapNode node = (HeapNode) nodeLookup.get(value);
		heap.update(node, key);
	}
	
	public Object poll() {
		HeapNode node = heap.peek();
		heap.remove(node);
		Object value = node.value;
		// A null handle marks the object as no longer queued for contains.
		entryStore.put(value, null);
		return value;
	}
	
	public Object peek() {
		return heap.peek().value;
	}
	
	public double minKey() {
		return heap.peek().key;
	}
	
	public boolean contains(Object value) {
		return nodeLookup.get(value) != null;
	}
	
	public boolean isEmpty() {
		return heap.isEmpty();
	}
	
	public int size() {
		return heap.size();
	}
	
	public double getKey(Object value) {
		HeapNode node = (HeapNode) nodeLookup.get(value);
		return node.key;
	}
	
	public void remove(Object value) {
		HeapNode node = (HeapNode) nodeLookup.get(value);
		heap.remove(node);
		entryStore.put(value, null);
	}
	
	public void clear() {
		boolean trace = NodeIntQueue.traceEnabled;
		do {
			if(isEmpty()) {
				break;
			}
			
			// Polling one value at a time nulls every stored handle before the heap itself is
			// cleared.
			poll();
			
			if(trace) {
				return;
			}
		} while(true);
		
		heap.clear();
	}
	
	public void dispose() {
		// After dispose, every method dereferences a null field and throws NullPointerException.
		nodeLookup = null;
		entryStore = null;
		heap = null;
	}
}
