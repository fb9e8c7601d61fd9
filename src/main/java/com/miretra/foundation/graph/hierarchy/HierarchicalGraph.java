package com.miretra.foundation.graph.hierarchy;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.partition.ConeSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The nodes of a graph put on layers so that dependencies point down: layer 0 is the top, and the
 * nodes of a cycle share a layer.
 */
public class HierarchicalGraph {

  /**
   * A node on a layer; data is what the node stands for.
   */
  public static class Entry {

    public final Node node;

    public final Object data;

    Entry(Node node) {
      this.node = node;
      this.data = node.element;
    }
  }

  /**
   * The entries of one layer, in the order of the graph's nodes.
   */
  public static class Layer {

    private final List entries = new ArrayList();

    public int size() {
      return entries.size();
    }

    public Entry get(int i) {
      return (Entry) entries.get(i);
    }
  }

  private final List layers = new ArrayList();

  public HierarchicalGraph(Graph graph, HierarchyStrategy strategy) {
    ConeSet down = new ConeSet(graph, false), up = new ConeSet(graph, true);
    Map levels = new HashMap();
    int top = -1;
    for (Iterator i = graph.getNodes().iterator(); i.hasNext();) {
      Node n = (Node) i.next();
      int level = strategy.isFromBottom() ? height(n, down, levels) : height(n, up, levels);
      top = Math.max(top, level);
    }
    for (int l = 0; l <= top; l++)
      layers.add(new Layer());
    for (Iterator i = graph.getNodes().iterator(); i.hasNext();) {
      Node n = (Node) i.next();
      int level = ((Integer) levels.get(n)).intValue();
      // heights from the bottom are turned over so that layer 0 is the top
      Layer layer = (Layer) layers.get(strategy.isFromBottom() ? top - level : level);
      layer.entries.add(new Entry(n));
    }
  }

  /**
   * 0 for a node that reaches nothing outside its own cycle along the cones, else one more than
   * the highest node it reaches; the heights found are kept in levels.
   */
  public static int height(Node n, ConeSet cones, Map levels) {
    Integer level = (Integer) levels.get(n);
    if (level == null) {
      int h = 0;
      for (Iterator i = cones.getCone(n).iterator(); i.hasNext();) {
        Node m = (Node) i.next();
        if (m != n && !cones.isTangled(n, m))
          h = Math.max(h, height(m, cones, levels) + 1);
      }
      levels.put(n, level = Integer.valueOf(h));
    }
    return level.intValue();
  }

  public int getLayerCount() {
    return layers.size();
  }

  public Layer getLayer(int i) {
    return (Layer) layers.get(i);
  }
}
