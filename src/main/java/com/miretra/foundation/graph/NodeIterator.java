/*
 * Wraps a plain iterator and casts each element to Node, throwing ClassCastException at next() for
 * any other element.
 */
package com.miretra.foundation.graph;

import java.util.Collection;
import java.util.Iterator;

public class NodeIterator {

  private final Iterator iterator;

  public NodeIterator(Collection c) {
    this(c.iterator());
  }

  public NodeIterator(Iterator nodes) {
    this.iterator = nodes;
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public Node next() {
    return (Node) iterator.next();
  }
}
