/*
 * Pairs an element with an index and a priority for sorting; the natural order is ascending
 * priority, with ties broken by descending index.
 */
package com.miretra.foundation.order;

import com.miretra.foundation.model.Element2;

public class RankedNode implements Comparable {
  public Element2 node; //toString
  public int index; // compareTo, constructor
  public int priority;  // compareTo
  public RankedNode(Element2 node, int index) {
    this.node = node;
    this.index = index;
  }
  public RankedNode(Element2 node, int index, int priority) {
    this.node = node;
    this.index = index;
    this.priority = priority;
  }


  @Override
  public String toString() {
    return node.toString();
  }

  /** Orders by ascending priority, then by descending index. */
  public int compareByPriority(RankedNode that) {
    // Example: two nodes with priority 2 and indexes 3 and 5 put the index-5 node first, while
    // priorities 1 and 2 put the priority-1 node first.
    if (this.priority == that.priority)
      // reverse ordering on ties
      return new Integer(that.index).compareTo(this.index);
    else
      return new Integer(this.priority).compareTo(that.priority);
  }

  public int compareTo(Object o) {
    // Throws ClassCastException unless the argument is a RankedNode.
    return compareByPriority((RankedNode)o);
  }
}
