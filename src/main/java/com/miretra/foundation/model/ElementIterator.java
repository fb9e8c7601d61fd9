/*
 * Wraps a plain iterator so callers walk model elements without casting each item to Element2
 * themselves.
 */
package com.miretra.foundation.model;

import java.util.Collection;
import java.util.Iterator;

/**
 * An iterator across model elements.
 */
public class ElementIterator {

  private final Iterator iterator;

  public ElementIterator(Collection c) {
    this(c.iterator());
  }

  public ElementIterator(Iterator elements) {
    this.iterator = elements;
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public Element2 next() {
    // Any item in the wrapped collection that is not an Element2 throws ClassCastException here.
    return (Element2) iterator.next();
  }
}
