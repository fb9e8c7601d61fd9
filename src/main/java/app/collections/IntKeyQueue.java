/*
 * Priority queue of arbitrary objects with int keys over IntKeyHeap; like DoubleKeyQueue, it
 * writes handles through the EdgeSink and reads them through the DataMap, so lookups see an object
 * only when both maps share storage.
 */
package app.collections;

import y.graph.DataMap;
import y.graph.EdgeSink;
import app.collections.IntKeyHeap.HeapEntry;

public class IntKeyQueue {
	private IntKeyHeap heap;
	
	private DataMap nodeLookup;
	
	private EdgeSink entryStore;
	
	public IntKeyQueue(int capacity, DataMap dataMap, EdgeSink objectMap) {
		nodeLookup = dataMap;
		entryStore = objectMap;
		heap = new IntKeyHeap(capacity);
	}
	
	public void insert(Object value, int key) {
		HeapEntry entry = heap.insert(key, value);
		entryStore.put(value, entry);
	}
	
	public void decreaseKey(Object value, int key) {
		HeapEntry entry = (HeapEntry) nodeLookup.get(value);
		heap.decreaseKey(entry, key);
	}
	
	public void increaseKey(Object value, int key) {
		HeapEntry entry = (HeapEntry) nodeLookup.get(value);
		heap.increaseKey(entry, key);
	}
	
	public void setKey(Object value, int key) {
		HeapEntry entry = (HeapEntry) nodeLookup.get(value);
		// The heap chooses the sift direction: a smaller key moves up, while an equal or larger
		// one moves down.
		heap.setKey(entry, key);
	}
	
	public Object poll() {
		HeapEntry entry = heap.peek();
		heap.remove(entry);
		Object value = entry.value;
		entryStore.put(value, null);
		return value;
	}
	
	public Object peek() {
		// IntKeyHeap.peek returns null on an empty heap, so peek and minKey throw
		// NullPointerException on an empty queue.
		return heap.peek().value;
	}
	
	public int minKey() {
		return heap.peek().key;
	}
	
	public boolean contains(Object value) {
		return nodeLookup.get(value) != null;
	}
	
	public void clear() {
		boolean trace = NodeIntQueue.traceEnabled;
		do {
			if(isEmpty()) {
				break;
			}
			
			poll();
			
			if(trace) {
				return;
			}
		} while(true);
		
		heap.clear();
	}
	
	public int size() {
		return heap.size();
	}
	
	public int getKey(Object value) {
		HeapEntry entry = (HeapEntry) nodeLookup.get(value);
		// A value never inserted or already polled has a null handle here, so this throws
		// NullPointerException.
		return entry.key;
	}
	
	public boolean isEmpty() {
		return heap.isEmpty();
	}
	
	public void remove(Object value) {
		HeapEntry entry = (HeapEntry) nodeLookup.get(value);
		heap.remove(entry);
		entryStore.put(value, null);
	}
	
	public void dispose() {
		nodeLookup = null;
		entryStore = null;
		heap = null;
	}
}
