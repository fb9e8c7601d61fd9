package app.cursor.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import y.graph.DataMap;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * A queue of the nodes of a graph ordered by an integer priority, taken from a data map when the
 * queue is made and then raised or lowered one step at a time. Among nodes of equal priority the
 * one that got it first comes out first.
 */
public class NodePriorityQueue {
  private final Map priorities = new HashMap();
  private final TreeMap buckets = new TreeMap();

  /**
   * Holds every node of the graph with the priority the map gives it; priorities below
   * <code>minPriority</code> or above <code>maxPriority</code> are raised or lowered to them.
   */
  public NodePriorityQueue(Graph graph, DataMap priorityMap, int minPriority, int maxPriority) {
    this(graph, priorityMap, minPriority, maxPriority, null);
  }

  /**
   * Like the four-argument form, but holds only the nodes for which <code>filter</code> is true.
   */
  public NodePriorityQueue(Graph graph, DataMap priorityMap, int minPriority, int maxPriority,
      DataMap filter) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (filter == null || filter.getBoolean(v)) {
        int p = Math.max(minPriority, Math.min(maxPriority, priorityMap.getInt(v)));
        put(v, p);
      }
    }
  }

  private void put(Node v, int p) {
    priorities.put(v, Integer.valueOf(p));
    LinkedHashSet bucket = (LinkedHashSet) buckets.get(Integer.valueOf(p));
    if (bucket == null) {
      bucket = new LinkedHashSet();
      buckets.put(Integer.valueOf(p), bucket);
    }
    bucket.add(v);
  }

  private Integer take(Node v) {
    Integer p = (Integer) priorities.remove(v);
    if (p != null) {
      LinkedHashSet bucket = (LinkedHashSet) buckets.get(p);
      bucket.remove(v);
      if (bucket.isEmpty()) {
        buckets.remove(p);
      }
    }
    return p;
  }

  private Node pop(Integer p) {
    Iterator it = ((LinkedHashSet) buckets.get(p)).iterator();
    Node v = (Node) it.next();
    take(v);
    return v;
  }

  public boolean isEmpty() {
    return priorities.isEmpty();
  }

  public boolean contains(Node v) {
    return priorities.containsKey(v);
  }

  public int getPriority(Node v) {
    return ((Integer) priorities.get(v)).intValue();
  }

  /** Removes and returns a node of the smallest priority. */
  public Node popMinNode() {
    return pop((Integer) buckets.firstKey());
  }

  /** Removes and returns a node of the largest priority. */
  public Node popMaxNode() {
    return pop((Integer) buckets.lastKey());
  }

  /** Raises the priority of a node in the queue by one; other nodes are left alone. */
  public void increasePriority(Node v) {
    Integer p = take(v);
    if (p != null) {
      put(v, p.intValue() + 1);
    }
  }

  /** Lowers the priority of a node in the queue by one; other nodes are left alone. */
  public void decreasePriority(Node v) {
    Integer p = take(v);
    if (p != null) {
      put(v, p.intValue() - 1);
    }
  }

  /** Empties the queue. */
  public void dispose() {
    priorities.clear();
    buckets.clear();
  }
}
