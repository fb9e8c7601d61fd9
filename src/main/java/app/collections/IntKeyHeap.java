/*
 * Binary min-heap of int keys stored 1-based in an array, with the children of slot i at 2i and
 * 2i+1. Each HeapEntry records its current slot, which siftUp and siftDown update on every move,
 * so callers holding an entry can change its key or remove it directly; the two extra array slots
 * serve as a sentinel at 0 and spare room at count+1.
 */
package app.collections;

import app.cursor.Logger2;

class IntKeyHeap {
	private HeapEntry[] heap;
	
	private int count;
	
	private int capacity;
	
	public IntKeyHeap(int capacity) {
		heap = new HeapEntry[capacity + 2];
		count = 0;
		this.capacity = capacity;
	}
	
	static class HeapEntry {
		int index;
		
		int key;
		
		Object value;
		
		HeapEntry(int key, Object val, int index) {
			this.key = key;
			this.value = val;
			this.index = index;
		}
	}
	
	public HeapEntry insert(int key, Object val) {
		// When full, capacity grows by 1024: a capacity of 10 holding 10 entries becomes 1034,
		// with an array of 1036.
		if(count == capacity) {
			capacity += 1024;
			HeapEntry heap2[] = new HeapEntry[capacity + 2];
			System.arraycopy(heap, 0, heap2, 0, heap.length);
			heap = heap2;
		}
		count++;
		HeapEntry entry = new HeapEntry(key, val, count);
		siftUp(count, entry);
		return entry;
	}
	
	
	public void clear() {
		boolean trace = NodeIntQueue.traceEnabled;
		int i = 1;
		do {
			if(i > count) {
				break;
			}
			
			heap[i] = null;
			i++;
			
			if(trace) {
				return;
			}
		} while(true);
		count = 0;
	}
	
	public void remove(HeapEntry entry) {
		boolean trace = NodeIntQueue.traceEnabled;
		HeapEntry last = heap[count];
		heap[count] = null;
		count--;
		if(entry == last) {
			return;
		}
		
		// The last entry fills the removed slot, moving down if its key is larger and otherwise
		// up; for keys 1,3,2,5, removing 3 at slot 2 puts 5 there, and since slot 4 then exceeds
		// count it stays.
		if(last.key > entry.key) {
			siftDown(entry.index, last);
			if(!trace) {
				return;
			}
		}
		
		siftUp(entry.index, last);
	}
	
	public void decreaseKey(HeapEntry entry, int key) {
		entry.key = key;
		siftUp(entry.index, entry);
	}
	
	public void increaseKey(HeapEntry entry, int key) {
		entry.key = key;
		siftDown(entry.index, entry);
	}
	
	public void setKey(HeapEntry entry, int key) {
		boolean trace = NodeIntQueue.traceEnabled;
		
		if(key < entry.key) {
			decreaseKey(entry, key);
			if(!trace) {
				return;
			}
		}
		
		increaseKey(entry, key);
	}
	
	private Object valueAt(int i) {
		return heap[i] == null ? null : heap[i].value;
	}
	
	private int keyAt(int i) {
		return heap[i] == null ? -1 : heap[i].key;
	}
	
	/**
	 * Returns null when empty, since slot 1 is never filled or has been nulled by remove or clear.
	 */
	public HeapEntry peek() {
		return heap[1];
	}
	
	
	public boolean isEmpty() {
		return count == 0;
	}
	
	public int size() {
		return count;
	}
	

	public boolean isValidHeap() {
		boolean trace = NodeIntQueue.traceEnabled;
		
		int i = 2;
		do {
			if(i > count) {
				break;
			}
			
			int childKey = heap[i].key;
			if(trace) {
				return (childKey & 1) != 0;
			}
			
			// Compares each child with its parent at i/2 and reports the first violation.
			if(childKey < heap[i / 2].key) {
				Logger2.log((Object) (String.valueOf((new StringBuffer("check failed at ")).append(i))));
				Logger2.log((Object) (String.valueOf((new StringBuffer("child = ")).append(heap[i].key).append(" parent = ").append(heap[i / 2].key))));
				return false;
			}
			
			i++;
			
			if(trace) {
				break;
			}
		} while(true);
		
		return true;
	}
	
	public void siftUp(int pos, HeapEntry e) {
		boolean trace = NodeIntQueue.traceEnabled;
		// Placing e at slot 0 stops the climb at the root: with keys 2,5, inserting 1 at slot 3
		// moves 2 down to slot 3, then the parent index becomes 0, where e.key <= e.key ends the
		// loop with 1 at slot 1.
		heap[0] = e;
		int parentIdx = pos / 2;
		HeapEntry parent = heap[parentIdx];
		
		do {
			if(parent.key <= e.key) {
				heap[pos] = e;
				e.index = pos;
				heap[0] = null;
				return;
			}
			
			heap[pos] = parent;
			parent.index = pos;
			pos = parentIdx;
			parentIdx /= 2;
			parent = heap[parentIdx];
			
			if(trace) {
				return;
			}
		} while(true);
	}
	
	public void siftDown(int pos, HeapEntry e) {
		boolean trace = NodeIntQueue.traceEnabled;
		int childIdx = pos << 1;
		heap[count + 1] = heap[count];
		
		do {
			if(childIdx > count) {
				break;
			}
			
			HeapEntry child = heap[childIdx];
			
			if(trace) {
				return;
			}
			
			// Picks the smaller of the two children; the bound childIdx < count keeps the right
			// child inside the heap.
			if(childIdx < count && heap[childIdx + 1].key < child.key) {
				childIdx++;
				child = heap[childIdx];
			}
			
			// Equal keys stop the descent, so re-setting an unchanged key leaves the entry in
			// place.
			if(e.key <= child.key) {
				break;
			}
			
			heap[pos] = child;
			child.index = pos;
			pos = childIdx;
			childIdx <<= 1;
			
			if(trace) {
				break;
			}
		} while(true);
		
		heap[pos] = e;
		e.index = pos;
		heap[count + 1] = null;
	}
	
}
