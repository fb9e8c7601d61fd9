/*
 * Wraps a plain iterator and casts each element it yields to Edge, so a collection holding
 * anything else fails with ClassCastException at next().
 */
package com.miretra.foundation.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * An iterator across edges.
 *
 * @see Edge
 * @see com.miretra.foundation.graph.EdgePath
 */

public class EdgeIterator {
  
  private final Iterator iterator;
  
  public EdgeIterator(Collection c) {
    this(c.iterator());
  }
  
  public EdgeIterator(Iterator edges) {
    this.iterator = edges;
  }
  
  public boolean hasNext() {
    return iterator.hasNext();
  }
  
  public Edge next() {
    return (Edge)iterator.next();
  }
}
