/*
 * Binary min-heap ordered by the given comparator on entry keys, kept in a 1-based array. The
 * entry with the smallest key sits at heap[1]. insert returns a HeapEntry handle whose index field
 * tracks its array slot. remove, decreaseKey, increaseKey and updateKey use that handle to
 * reposition the entry without searching.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A heap-like priority queue implementation. 
 *  
 */
class PriorityQueue {
	private int size;
	private Comparator comparator;
	private int capacity;

	/**
	 * Slot 0 serves as the siftUp sentinel; the children of slot n are 2n and 2n+1.
	 */
	private HeapEntry[] heap;

	public PriorityQueue(int capacity, Comparator comparator) {
		// Two extra slots hold the sentinel at index 0 and the copy siftDown writes to size+1.
		this.heap = new HeapEntry[capacity + 2];
		this.size = 0;
		this.capacity = capacity;
		this.comparator = comparator;
	}

	/**
	 * Returns the values of all entries.
	 */
	public List toList() {
		final boolean abort = RouterBase.abortRequested;
		ArrayList result = new ArrayList();
		for (int i = 1; i <= size; i++) {
			if( abort ) break;
			result.add(heap[i].value);
		}
		return result;
	}

	public HeapEntry insert(Object key, Object value) {
		// When full, the heap grows by 1024 slots; with capacity 10 and size 10, capacity becomes
		// 1034 and the array length 1036.
		if (this.size == this.capacity) {
			this.capacity += 1024;
			HeapEntry[] arr = new HeapEntry[this.capacity + 2];
			System.arraycopy(heap,0,arr,0,heap.length);
			heap = arr;
		}
		// insert value.
		size++;
		HeapEntry hi = new HeapEntry(key, value, size);
		siftUp(size, hi);
		return hi;
	}


	public void clear() {
		final boolean abort = RouterBase.abortRequested;
		// no need to create a new array: just clear it.
		for (int i = heap.length-1; i >= 0; i--) {
			heap[i] = null;
			if( abort ) return;
		}
		this.size = 0;
	}

	
	void siftUp(int n, HeapEntry hi) {
		final boolean abort = RouterBase.abortRequested;
		// Placing hi at slot 0 stops the loop at the root, since comparing hi with itself gives 0.
		heap[0] = hi;
		int j = n / 2;
		HeapEntry p = heap[j];
		for (; comparator.compare(p.key, hi.key) > 0; n = j, j = n / 2, p = heap[j]) {
			heap[n] = p;
			p.index = n;
			if( abort ) return;
		}
		heap[n] = hi;
		hi.index = n;
	}

	void siftDown(int n, HeapEntry hi) {
		final boolean abort = RouterBase.abortRequested;
		int j = n << 1;
		heap[size + 1] = heap[size];
		while (j <= size) {
			HeapEntry k = heap[j];
			if( abort ) return;
			// Moves to the right child when its key is smaller, so the smaller child is the one
			// swapped upward.
			if (j < size && comparator.compare(heap[j + 1].key, k.key) < 0) {
				k = heap[++j];
			}

			if (comparator.compare(hi.key, k.key) <= 0) {
				break;
			}

			heap[n] = k;
			k.index = n;
			n = j;
			j = j << 1;

			if( abort ) break;
		}
		heap[n] = hi;
		hi.index = n;
	}

	public void remove(HeapEntry h) {
		// Fills the removed slot with the last entry, then sifts that entry down or up depending
		// on its key relative to the removed one.
		HeapEntry hlast = heap[size];
		heap[size] = null;
		size--;

		if (h == hlast) {
			return;
		}

		if (comparator.compare(hlast.key, h.key) > 0) {
			siftDown(h.index , hlast);
			if( !RouterBase.abortRequested ) return;
		}
		siftUp(h.index, hlast);
	}

	/**
	 * Sifts up only, so the new key must not be greater than the old one.
	 */
	public void decreaseKey(HeapEntry h, Object key) {
		h.key = key;
		siftUp(h.index, h);
	}

	public void updateKey(HeapEntry h, Object key) {
		if (comparator.compare(key, h.key) < 0) {
			decreaseKey(h, key);
			if( !RouterBase.abortRequested ) return;
		}
		increaseKey(h, key);
	}

	public void increaseKey(HeapEntry h, Object key) {
		h.key = key;
		siftDown(h.index, h);
	}

	/**
	 * Returns null when the queue is empty, because removing or clearing the last entry nulls its
	 * slot.
	 */
	public HeapEntry peek() {
		return heap[1];
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Priority queue element.
	 */
	public static class HeapEntry {
		int index;
		Object value;
		Object key;

		HeapEntry(Object key, Object value, int index) {
			this.key = key;
			this.value = value;
			this.index = index;
		}

		public Object getValue() {
			return value;
		}

		public Object getKey() {
			return key;
		}
	}
}
