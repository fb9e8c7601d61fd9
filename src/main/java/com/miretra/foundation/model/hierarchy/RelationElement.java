package com.miretra.foundation.model.hierarchy;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;

/**
 * A model element standing for a dependency record of the model graph.
 */
public class RelationElement extends Assembly {

  private final RelationKey relation;

  public RelationElement(Node node, RelationKey relation) {
    super(node);
    this.relation = relation;
  }
}
