/*
 * Keeps nodes in a binary min-heap held in an array: add puts a node at the end and swaps it up
 * past larger parents, and removeMin moves the last node to the root and swaps it down toward the
 * lesser child. Priorities and insertion stamps sit in arrays indexed by node index and sized to
 * the node count at construction, so each node may be added at most once.
 */
package y.util.pq;

import y.graph.Graph;
import y.graph.Node;

/**
 * An {@link IntNodePQ} for the nodes of one graph: a binary heap over arrays indexed by the
 * node index, so that a node is at most once in the queue.
 */
public class ArrayIntNodePQ implements IntNodePQ {

  private final Node[] heap;
  private final int[] priorities;
  private final long[] order;
  private int size;
  private long added;

  public ArrayIntNodePQ(final Graph graph) {
    heap = new Node[graph.nodeCount()];
    priorities = new int[graph.nodeCount()];
    order = new long[graph.nodeCount()];
  }

  public void add(final Node node, final int priority) {
    priorities[node.index()] = priority;
    // The stamp breaks ties in less: two nodes added with priority 3 as stamps 0 and 1 come out
    // stamp 0 first, whatever their places in the heap.
    order[node.index()] = added++;
    int i = size++;
    heap[i] = node;
    while (i > 0 && less(heap[i], heap[(i - 1) / 2])) {
      swap(i, (i - 1) / 2);
      i = (i - 1) / 2;
    }
  }

  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * The queue must not be empty here, since size would drop to -1 and heap[-1] would throw.
   */
  public Node removeMin() {
    final Node min = heap[0];
    heap[0] = heap[--size];
    heap[size] = null;
    int i = 0;
    while (true) {
      final int l = 2 * i + 1, r = l + 1;
      int least = i;
      if (l < size && less(heap[l], heap[least])) least = l;
      if (r < size && less(heap[r], heap[least])) least = r;
      if (least == i) break;
      swap(i, least);
      i = least;
    }
    return min;
  }

  private boolean less(final Node a, final Node b) {
    final int pa = priorities[a.index()], pb = priorities[b.index()];
    return pa < pb || pa == pb && order[a.index()] < order[b.index()];
  }

  private void swap(final int i, final int j) {
    final Node t = heap[i];
    heap[i] = heap[j];
    heap[j] = t;
  }
}
