/*
 * Heap element: key orders it, and heapIndex records its EdgeHeap slot.
 */
package app.layout.flow;

import y.graph.Node;

class HeapEntry {
  int key;
  Node edge;
  int tag;
  int heapIndex;

  HeapEntry(Node e, int tag) {
  	
    edge = e;
    this.tag = tag;
  }
  
}
