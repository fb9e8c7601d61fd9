package com.miretra.foundation.model;

import com.miretra.foundation.NodeResolver;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A synthetic edge between two elements of the model's hierarchy, such as two folders: it stands
 * for the dependencies from the assemblies at or below the one to those at or below the other.
 * {@link #refresh} takes its flags and weight from them again, after the model has changed.
 */
public class PriorityQueue extends Edge {

  public PriorityQueue(Node from, Node to) {
    super(from, to);
  }

  /**
   * Sets the flags to those of all the dependencies ORed together, and the weight to the sum of
   * their weights; both are 0 when an end stands for no element.
   */
  public void refresh() {
    int flags = 0, weight = 0;
    Element2 source = NodeResolver.resolve(from), target = NodeResolver.resolve(to);
    if (source != null && target != null) {
      Set targets = new HashSet();
      for (Iterator i = target.getContents().iterator(); i.hasNext();)
        targets.add(((Assembly) i.next()).getNode());
      for (Iterator i = source.getContents().iterator(); i.hasNext();)
        for (Iterator d = ((Assembly) i.next()).getNode().getEdges(START_SIDE).iterator(); d.hasNext();) {
          Edge e = (Edge) d.next();
          if (targets.contains(e.to)) {
            flags |= e.getFlags();
            weight += e.getWeight();
          }
        }
    }
    setFlags(flags);
    setWeight(weight);
  }
}
