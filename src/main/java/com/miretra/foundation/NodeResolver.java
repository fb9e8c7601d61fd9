package com.miretra.foundation;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.partition.PartitionNode;

/**
 * Finds the model element that a graph node, or a node of a partition, stands for.
 */
public class NodeResolver {

  /**
   * The element, or null if the node stands for none.
   */
  public static Element2 resolve(Object o) {
    if (o instanceof PartitionNode)
      o = ((PartitionNode) o).getNode();
    if (o instanceof Node)
      o = ((Node) o).element;
    return o instanceof Element2 ? (Element2) o : null;
  }
}
