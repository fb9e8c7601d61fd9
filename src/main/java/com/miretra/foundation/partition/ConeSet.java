package com.miretra.foundation.partition;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.ViewSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cone of each node of a graph: the nodes it reaches through its dependencies (or, upward,
 * the nodes that reach it), itself excluded unless it lies on a cycle.
 */
public class ConeSet {

  /**
   * The settings key that turns the cones upward when it reads "true".
   */
  public static final String UPWARD = "levelize-upward";

  private final Graph graph;

  private boolean upward;

  private final Map cones = new HashMap();

  public ConeSet(Graph graph, boolean upward) {
    this.graph = graph;
    this.upward = upward;
    build();
  }

  /**
   * Takes the direction from the settings, if they name one.
   */
  public void configure(ViewSettings settings) {
    if (settings != null && settings.getString(UPWARD) != null) {
      upward = Boolean.parseBoolean(settings.getString(UPWARD));
      build();
    }
  }

  private void build() {
    cones.clear();
    byte side = upward ? Edge.END_SIDE : Edge.START_SIDE;
    for (Iterator i = graph.getNodes().iterator(); i.hasNext();) {
      Node start = (Node) i.next();
      Set cone = new HashSet();
      List todo = new ArrayList();
      todo.add(start);
      while (!todo.isEmpty()) {
        Node n = (Node) todo.remove(todo.size() - 1);
        for (EdgeIterator e = n.edgeIterator(side); e.hasNext();) {
          Node next = e.next().oppositeNodeAt(side);
          if (cone.add(next))
            todo.add(next);
        }
      }
      cones.put(start, cone);
    }
  }

  public Graph getGraph() {
    return graph;
  }

  public List getNodes() {
    return graph.getNodes();
  }

  public Set getCone(Node n) {
    return (Set) cones.get(n);
  }

  /**
   * True when a and b lie on a common cycle.
   */
  public boolean isTangled(Node a, Node b) {
    return getCone(a).contains(b) && getCone(b).contains(a);
  }
}
