package com.miretra.foundation.partition;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Element2;

/**
 * A node of a {@link PartitionTree}: a graph node, the copy of one inside a group, or a grouping
 * of several with its {@link PartitionGroup}.
 */
public class PartitionNode extends Element2 {

  private final Node node;

  private final PartitionNode source;

  private PartitionGroup group;

  /**
   * The node of the tree that stands for a graph node.
   */
  public PartitionNode(Node node) {
    super(node.getKey(), String.valueOf(node));
    this.node = node;
    this.source = null;
  }

  /**
   * A member of a group, copied from the node of the tree it stands for.
   */
  PartitionNode(PartitionNode source) {
    super(source.getKey(), source.getName());
    this.node = source.node;
    this.source = source;
  }

  /**
   * A node that groups the members of group.
   */
  PartitionNode(String name, PartitionGroup group) {
    super(name, name);
    this.node = null;
    this.source = null;
    this.group = group;
  }

  /**
   * The graph node; null for a grouping.
   */
  public Node getNode() {
    return node;
  }

  /**
   * The node of the tree this one was copied from; itself if it is no copy.
   */
  public PartitionNode getSource() {
    return source != null ? source : this;
  }

  /**
   * The members, for a grouping; null otherwise.
   */
  public PartitionGroup getGroup() {
    return group;
  }
}
