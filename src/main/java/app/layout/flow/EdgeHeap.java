/*
 * Keeps HeapEntry objects in a binary min-heap, ordered by key, in a 1-based array. Each entry's
 * heapIndex always matches its slot, so remove and updateKey find it without searching.
 */
package app.layout.flow;

class EdgeHeap {
  private HeapEntry[] heapArray;
  private int size;

  
  public EdgeHeap(int size) {
    // Slot 0 serves as the sift-up sentinel and slot size + 1 is written by siftDown, so the heap
    // holds up to size entries.
    heapArray = new HeapEntry[size + 2];
    this.size = 0;
  }


  
  public void insertEntry(int key,HeapEntry o) {
    size++;
    o.key = key;
    o.heapIndex = size;
    siftUp(size, o);
  }


  public void clear() {
    for (int i = 1; i <= size; i++) {
      heapArray[i] = null;
    }

    size = 0;
  }


  
  public void siftUp(int heapIndex,HeapEntry o) {
		// With o in slot 0, the loop stops at the root at the latest, because o.key is never
		// greater than itself.
		heapArray[0] = o;
		
		int parent = heapIndex / 2;
		HeapEntry p = heapArray[parent];

		while (p.key > o.key) {
			heapArray[heapIndex] = p;
			p.heapIndex = heapIndex;

			heapIndex = parent;
			parent = parent >> 1;
			p = heapArray[parent];

		}

		heapArray[heapIndex] = o;
		o.heapIndex = heapIndex;
  }


  
  public void siftDown(int heapIndex,HeapEntry o) {
		int child = heapIndex << 1;

		heapArray[size + 1] = heapArray[size];

		while (child <= size) {
	    HeapEntry HeapEntry = heapArray[child];

	    if ((child < size) && (heapArray[child + 1].key < HeapEntry.key)) {
				HeapEntry = heapArray[++child];
	    }

	      if (o.key <= HeapEntry.key) { 
		break;
            }

	    heapArray[heapIndex] = HeapEntry;
			HeapEntry.heapIndex = heapIndex;

	    heapIndex = child;
	    child <<= 1;
		}

		heapArray[heapIndex] = o;
		o.heapIndex = heapIndex;
  }


  
  public void remove(HeapEntry e) {
		HeapEntry HeapEntry = heapArray[size];

		heapArray[size] = null;

		size--;

		if (e != HeapEntry) {
			if (HeapEntry.key > e.key) {
		    siftDown(e.heapIndex, HeapEntry);
		    return;
			}

			siftUp(e.heapIndex, HeapEntry);
		}
  }

  
  /**
   * This only sifts toward the root, so heap order holds only when the new key is not larger than
   * the old one.
   */
  public void updateKey(HeapEntry o, int newKey) {
    o.key = newKey;
    siftUp(o.heapIndex, o);
  }

  public HeapEntry getMin() {
    return heapArray[1];
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int getSize() {
    return size;
  }
}
