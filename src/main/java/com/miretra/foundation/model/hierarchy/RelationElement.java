package com.miretra.foundation.model.hierarchy;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;

/**
 * A model element standing for a dependency record of the model graph.
 */
public class RelationElement extends Assembly {

  /**
   * @param relation the key of the dependency, as the caller names it; the element does not keep it
   */
  public RelationElement(Node node, RelationKey relation) {
    super(node);
  }
}
