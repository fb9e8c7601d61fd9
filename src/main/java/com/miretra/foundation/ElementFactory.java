package com.miretra.foundation;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;

/**
 * Makes the model element that stands for an item of a graph or a matrix.
 */
public class ElementFactory {

  /**
   * The element for the item: an element as it is; for a graph node, the element it carries, or
   * else a new {@link Assembly} for the node; null for anything else.
   */
  public static Element2 create(Object item) {
    Element2 e = NodeResolver.resolve(item);
    if (e == null && item instanceof Node)
      e = new Assembly((Node) item);
    return e;
  }
}
