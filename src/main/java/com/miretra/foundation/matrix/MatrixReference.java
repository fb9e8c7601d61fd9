package com.miretra.foundation.matrix;

import com.miretra.foundation.ElementFactory;
import com.miretra.foundation.NodeResolver;
import com.miretra.foundation.model.Element2;
import com.miretra.util.keys.Keyed;

/**
 * A reference from a dependency matrix to the model element that a row, a column or an edge end
 * stands for: the element itself, or the graph node of it.
 */
public class MatrixReference {

  private final Keyed item;

  public MatrixReference(Keyed item) {
    this.item = item;
  }

  /**
   * The element referred to. A node that carries no element gives a new element for it when
   * create is set, and null otherwise.
   */
  public Element2 resolve(boolean create) {
    Element2 e = NodeResolver.resolve(item);
    return e == null && create ? ElementFactory.create(item) : e;
  }
}
